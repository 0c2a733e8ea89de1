package torlalor.scoring;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import torlalor.RaceSettings;

/** Team scoring settings: how many counter places score, and how many counters a team may have. */
public class TeamScoringSettingsDialog extends JDialog
{
	private final RaceSettings settings;
	private final JSpinner places;
	private final JSpinner counters;
	private boolean changed;

	public TeamScoringSettingsDialog(JFrame owner, RaceSettings settings)
	{
		super(owner, "Team Scoring Settings", true);
		this.settings = settings;
		places = new JSpinner(new SpinnerNumberModel(Math.max(1, RaceSettings.getSignificant()), 1, 99, 1));
		places.setName("scoringPlaces");
		counters = new JSpinner(new SpinnerNumberModel(Math.max(1, settings.GetMaxCounters()), 1, 99, 1));
		counters.setName("maxCounters");

		JPanel form = new JPanel(new GridLayout(2, 2, 8, 8));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		form.add(new JLabel("Scoring places (best counter places that add up):"));
		form.add(places);
		form.add(new JLabel("Counters per team:"));
		form.add(counters);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> save());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the dialog until it is closed; true when OK changed a setting. */
	public boolean showDialog()
	{
		setVisible(true);
		return changed;
	}

	private void save()
	{
		int p = (Integer) places.getValue();
		int c = (Integer) counters.getValue();
		changed = p != RaceSettings.getSignificant() || c != settings.GetMaxCounters();
		RaceSettings.setSignificant(p);
		settings.SetMaxCounters(c);
		dispose();
	}
}
