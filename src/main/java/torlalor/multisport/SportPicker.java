/*
 * Asks which sport a new race uses, within what the license covers. allowed treats a missing
 * license as allowing every sport. ask collects the allowed sports other than FULL, lets preselect
 * choose a default, and builds one radio button per sport in a snow-sports or other-sports group.
 * It repeats the confirm dialog until a sport is picked or the user cancels. preselect keeps the
 * default rule separate from any UI.
 */
package torlalor.multisport;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import torlalor.TorlaLorView;
import torlalor.Sport;
import torlalor.license.LicenseManager;

/**
 * The sport picker: a radio list of the sports, with those the license
 * doesn't cover greyed out.
 */
public final class SportPicker
{
	private SportPicker()
	{
	}


	/** True when there is no license or the license allows this sport. */
	public static boolean allowed(Sport sport)
	{
		LicenseManager.Status license = LicenseManager.status();
		// With no license there is no restriction. With a license, the decision depends on the
		// sport's code.
		return !license.isLicensed() || license.allowsSport(sport.getCode());
	}


	/**
	 * Pure decision used by preselection: one allowed sport selects itself,
	 * otherwise only a remembered sport that is allowed is preselected,
	 * nothing else selects anything.
	 */
	public static Sport preselect(List<Sport> allowedSports, Sport remembered)
	{
		// For example, allowed [A] with remembered B returns A, and allowed [A, B] with remembered
		// B returns B. With remembered C or null the result is null, so no button starts selected.
		if (allowedSports.size() == 1)
			return allowedSports.get(0);
		return allowedSports.contains(remembered) ? remembered : null;
	}


	/**
	 * Show the picker. Returns the chosen sport, or null when cancelled.
	 */
	public static Sport ask(TorlaLorView view)
	{
		// Each column grid holds three buttons per row and adds rows as needed.
		JPanel snowColumn = new JPanel(new GridLayout(0, 3, 12, 2));
		JPanel otherColumn = new JPanel(new GridLayout(0, 3, 12, 2));
		ButtonGroup group = new ButtonGroup();
		Map<JRadioButton, Sport> buttons = new LinkedHashMap<>();

		boolean anyLocked = false;
		List<Sport> allowedSports = new ArrayList<>();
		// FULL is never offered; it is skipped here and again when the buttons are built.
		for (Sport sport : Sport.values())
			if (sport != Sport.FULL && allowed(sport))
				allowedSports.add(sport);
		Sport preselected = preselect(allowedSports, Sport.current());

		for (Sport sport : Sport.values())
		{
			if (sport == Sport.FULL)
				continue;

			boolean license = allowed(sport);
			anyLocked |= !license;

			JRadioButton button = new JRadioButton(sport.getLabel()
				+ (license ? "" : "  (not on your license)"));
			button.setName("sportPick_" + sport.name());
			button.setEnabled(license);

			// Locked sports are disabled and get a tooltip. A locked sport can never equal
			// preselected, because preselect picks only from the allowed list.
			if (!license)
				button.setToolTipText("Your license doesn't cover " + sport.getLabel()
					+ ". Add it in the Acme Race Clock store.");
			else if (sport == preselected)
				button.setSelected(true);

			// One ButtonGroup spans both columns, so only one sport can be selected overall.
			group.add(button);
			buttons.put(button, sport);

			(sport.isSnowSchool() ? snowColumn : otherColumn).add(button);
		}

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel("<html><b>Which sport is this race?</b><br>"
			+ "It sets the racer fields, the scoring and the race formats on offer.</html>"),
			BorderLayout.NORTH);
		JPanel columns = new JPanel(new BorderLayout(0, 8));
		snowColumn.setBorder(BorderFactory.createTitledBorder("Snow sports (Counters and team scoring)"));
		otherColumn.setBorder(BorderFactory.createTitledBorder("Other sports"));
		columns.add(snowColumn, BorderLayout.NORTH);
		columns.add(otherColumn, BorderLayout.CENTER);
		panel.add(columns, BorderLayout.CENTER);
		// The license note appears only when at least one sport is locked.
		if (anyLocked)
			panel.add(RaceFormatDialog.note("<html>Greyed-out sports aren't on your license: "
				+ "add them in the Acme Race Clock store.</html>"), BorderLayout.SOUTH);

		// Pressing OK with nothing selected shows a reminder and reopens the same panel with its
		// buttons intact. Cancel or closing the dialog ends the loop and returns null.
		while (JOptionPane.showConfirmDialog(view.getFrame(), panel, "New Race: Sport",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// Because of the ButtonGroup, at most one entry is selected, and it is returned.
			for (Map.Entry<JRadioButton, Sport> entry : buttons.entrySet())
				if (entry.getKey().isSelected())
					return entry.getValue();

			JOptionPane.showMessageDialog(view.getFrame(),
				"Pick the race's sport.", "New Race", JOptionPane.INFORMATION_MESSAGE);
		}

		return null; // cancelled
	}
}
