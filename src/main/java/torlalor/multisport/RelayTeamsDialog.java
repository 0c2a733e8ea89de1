/*
 * Lets an operator attach leg runners to a relay team's row. show refuses to open unless the race
 * format is a relay, then builds a modal dialog whose bib field runs a lookup on every edit. The
 * lookup finds the team row with ShootingDialog.find, shows the team's name, and fills the member
 * fields from the row's relay-members cell. Save gathers the fields and passes them to set, which
 * writes the cell back, refreshes the filtered views and marks the race unsaved. The selected row
 * index sits in a one-element array shared by the lambdas, so Save acts on the row the last lookup
 * found.
 */
package torlalor.multisport;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

import torlalor.TorlaLorView;

/**
 * The Relay Teams dialog: type the team bib, then the leg runners.
 */
public final class RelayTeamsDialog
{
	private RelayTeamsDialog()
	{
	}


	public static void show(TorlaLorView view)
	{
		// Leg labels come from the race format, and their count sets one member field per leg
		// unless the format is Single Mixed.
		List<String> legs = RaceFormat.legs();

		// Non-relay races get an explanation instead of the dialog, so no lookup or save can run
		// for them.
		if (!RaceFormat.isRelay())
		{
			JOptionPane.showMessageDialog(view.getFrame(),
				"This race isn't a relay yet. In Tools → Race Format pick relay legs (e.g. "
					+ "\"Relay, 4 legs\") and tick Relay first.",
				"Relay Teams", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The dialog is modal, so setVisible at the end blocks the caller until the dialog closes.
		JDialog dialog = new JDialog(view.getFrame(), "Relay Teams", true);

		JTextField bibField = new JTextField(6);
		bibField.setName("bib");
		JLabel teamLabel = new JLabel(" ");

		// Single Mixed Relay: two racers alternate across the four legs,
		// otherwise one field per leg.
		boolean singleMixed = RaceFormat.isSingleMixed();
		// For example, a four-leg relay gives four fields, while Single Mixed gives two (racer A
		// and racer B) even though it has four legs.
		JTextField[] memberFields = new JTextField[singleMixed ? 2 : legs.size()];

		JLabel statusLabel = new JLabel(" ");

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 4, 4, 4);
		constraints.anchor = GridBagConstraints.WEST;
		int row = 0;

		constraints.gridx = 0;
		constraints.gridy = row;
		panel.add(new JLabel("Team bib #"), constraints);
		constraints.gridx = 1;
		panel.add(bibField, constraints);
		constraints.gridx = 2;
		panel.add(teamLabel, constraints);

		for (int i = 0; i < memberFields.length; i++)
		{
			// Each member field gets its own row below the bib row. gridwidth is widened to 2 for
			// the text field and then reset, so the next label keeps one column.
			constraints.gridy = ++row;
			constraints.gridx = 0;
			panel.add(new JLabel(
				singleMixed ? (i == 0 ? "Racer A (legs 1, 3)" : "Racer B (legs 2, 4)")
					: legs.get(i)), constraints);
			memberFields[i] = new JTextField(24);
			memberFields[i].setName("member" + (i + 1));
			constraints.gridx = 1;
			constraints.gridwidth = 2;
			panel.add(memberFields[i], constraints);
			constraints.gridwidth = 1;
		}

		constraints.gridy = ++row;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		panel.add(RaceFormatDialog.note(singleMixed
			? "<html>Single Mixed Relay (IBU): a woman and a man alternate, 4 legs in "
				+ "all.</html>"
			: "<html>Mixed relay (IBU): women run legs 1-2, men legs 3-4 (or the "
				+ "other way round).</html>"), constraints);
		constraints.gridy = ++row;
		panel.add(statusLabel, constraints);

		// The one-element array lets the lambdas below update it. A value of -1 means no team
		// matched the typed bib.
		int[] selectedRow = {-1};

		Runnable lookup = () ->
		{
			TableModel model = view.GetAllRunnersTableModel();
			selectedRow[0] = ShootingDialog.find(model, bibField.getText().trim());

			if (selectedRow[0] < 0)
			{
				// An empty bib leaves the label blank instead of showing an error. In both cases
				// the member fields are cleared, so a previous team's names don't linger.
				teamLabel.setText(bibField.getText().trim().isEmpty()
					? " " : "No team with this bib.");
				for (JTextField field : memberFields)
					field.setText("");
				return;
			}

			teamLabel.setText(((
				model.getValueAt(selectedRow[0], (TorlaLorView.ColumnIndex.LASTNAME).ordinal()) + " "
					+ model.getValueAt(selectedRow[0], (TorlaLorView.ColumnIndex.FIRSTNAME).ordinal())).trim()
				+ "  (" + model.getValueAt(selectedRow[0],
					(TorlaLorView.ColumnIndex.TEAM).ordinal()) + ")"));

			// Stored names fill the fields in order. Fields past the end of the stored list are
			// blanked, and stored names beyond the field count are not shown.
			List<String> members = RaceFormat.members(model.getValueAt(selectedRow[0],
				(TorlaLorView.ColumnIndex.RELAY_MEMBERS).ordinal()));
			for (int i = 0; i < memberFields.length; i++)
				memberFields[i].setText(i < members.size() ? members.get(i) : "");
		};

		// Every insert, removal or attribute change in the bib text reruns the lookup, so the team
		// shown updates as each character is typed.
		bibField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				lookup.run();
			}


			public void removeUpdate(DocumentEvent e)
			{
				lookup.run();
			}


			public void changedUpdate(DocumentEvent e)
			{
				lookup.run();
			}
		});

		JButton saveButton = new JButton("Save");
		saveButton.setName("save");
		saveButton.addActionListener((ActionEvent e) ->
		{
			if (selectedRow[0] < 0)
			{
				statusLabel.setText("Type a team's bib first.");
				return;
			}

			List<String> names = new ArrayList<String>();
			// Field text is taken untrimmed and blank fields are kept, so each list position stays
			// aligned with its leg or racer.
			for (JTextField field : memberFields)
				names.add(field.getText());

			set(view, selectedRow[0], names);
			statusLabel.setText("Saved bib " + bibField.getText().trim()
				+ ". Type the next team's bib.");
			// Clearing the bib fires the listener, which resets selectedRow to -1 and blanks the
			// member fields, ready for the next team.
			bibField.setText("");
			bibField.requestFocusInWindow();
		});

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener((ActionEvent e) -> dialog.dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(closeButton);
		// Pressing Enter in any field triggers Save, so entry can repeat bib, names, Enter.
		dialog.getRootPane().setDefaultButton(saveButton);

		JPanel root = new JPanel(new BorderLayout(0, 8));
		root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		root.add(panel, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.pack();
		dialog.setLocationRelativeTo(view.getFrame());
		dialog.setVisible(true);
	}


	/**
	 * Store a relay team's members in the team's row.
	 */
	public static void set(TorlaLorView view, int row, List<String> members)
	{
		TableModel model = view.GetAllRunnersTableModel();
		// RaceFormat.membersText joins the members into a single cell value. row indexes the
		// all-runners model, not a filtered view.
		model.setValueAt(RaceFormat.membersText(members), row,
			(TorlaLorView.ColumnIndex.RELAY_MEMBERS).ordinal());

		view.RefreshFilterViews();
		view.MarkUnsaved();
	}
}
