/*
 * Records misses per stage (plus spare rounds for relay biathlon) and a time penalty, one racer at
 * a time. show builds a modal form whose bib field reruns a lookup on every edit. The lookup
 * locates the row with find, shows the racer, and loads the stored shooting and penalty cells into
 * the spinners and penalty field. Save checks the penalty, packs the spinner values into a
 * shooting string through RaceFormat, and passes both to set, which writes the cells, applies the
 * penalty, refreshes and marks the race unsaved. The relay teams dialog uses find for the same bib
 * lookup.
 */
package torlalor.multisport;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

import torlalor.TorlaLorView;

/**
 * The Shooting & Penalties dialog: type the bib, enter the misses per stage
 * and an optional time penalty. <b>Save</b> stores and moves on to the next
 * bib; the dialog stays open.
 */
public final class ShootingDialog
{
	private ShootingDialog()
	{
	}


	public static void show(TorlaLorView view)
	{
		JDialog dialog = new JDialog(view.getFrame(), "Shooting & Penalties", true);
		// Non-biathlon formats still show four stage spinners. Their values are kept only when at
		// least one is above zero.
		int stages = RaceFormat.isBiathlon()
			? RaceFormat.stages() : 4;
		boolean relayBiathlon = RaceFormat.isRelayBiathlon();

		JTextField bibField = new JTextField(6);
		bibField.setName("bib");
		JLabel nameLabel = new JLabel(" ");
		nameLabel.setName("who");
		// spareSpinners stays all null unless relayBiathlon is true. Later code uses null to
		// decide whether a stage has spares.
		JSpinner[] missSpinners = new JSpinner[stages];
		JSpinner[] spareSpinners = new JSpinner[stages];
		JTextField penaltyField = new JTextField(8);
		penaltyField.setName("penalty");
		JLabel statusLabel = new JLabel(" ");
		statusLabel.setName("status");

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel("Bib #"), c);
		c.gridx = 1;
		panel.add(bibField, c);
		c.gridx = 2;
		c.gridwidth = 3;
		panel.add(nameLabel, c);
		c.gridwidth = 1;

		c.gridy = 1;
		c.gridx = 0;
		panel.add(new JLabel(relayBiathlon ? "<html>Penalty loops<br>and spare rounds</html>"
			: "Misses"), c);
		JPanel missRow = new JPanel(new GridBagLayout());
		GridBagConstraints m = new GridBagConstraints();
		m.insets = new Insets(1, 3, 1, 3);
		for (int i = 0; i < stages; i++)
		{
			// Each stage allows 0 to 5 misses, and spares below allow 0 to 3.
			missSpinners[i] = new JSpinner(new SpinnerNumberModel(0, 0, 5, 1));
			missSpinners[i].setName("miss" + (i + 1));

			String stageType = RaceFormat.stageType(i);
			// In relay biathlon, two stages belong to each leg: i = 0 and 1 are labelled Leg 1,
			// and i = 2 and 3 are labelled Leg 2.
			String stageLabel = relayBiathlon
				? "Leg " + (i / 2 + 1) + " " + stageType
				: "Stage " + (i + 1)
					+ (stageType.isEmpty() ? "" : " " + stageType);
			// Stages sit four to a band, and each band uses two grid rows with the label above the
			// spinner. For example, i = 5 lands at column 2, with its label on row 2 and its
			// spinner on row 3.
			m.gridx = (i % 4) * 2;
			m.gridy = (i / 4) * 2;
			missRow.add(new JLabel(stageLabel), m);
			JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			cell.add(missSpinners[i]);

			if (relayBiathlon)
			{
				spareSpinners[i] = new JSpinner(new SpinnerNumberModel(0, 0, 3, 1));
				spareSpinners[i].setName("spare" + (i + 1));
				cell.add(new JLabel("spares"));
				cell.add(spareSpinners[i]);
			}

			m.gridy = (i / 4) * 2 + 1;
			missRow.add(cell, m);
		}
		c.gridx = 1;
		c.gridwidth = 4;
		panel.add(missRow, c);
		c.gridwidth = 1;

		c.gridy = 2;
		c.gridx = 0;
		panel.add(new JLabel("Time penalty"), c);
		c.gridx = 1;
		panel.add(penaltyField, c);
		c.gridx = 2;
		c.gridwidth = 3;
		// The hint mentions seconds per miss only when the format sets a positive value. It adds
		// the biathlon-only remark when the format isn't biathlon.
		panel.add(RaceFormatDialog.note("<html>m:ss added to the time (blank = none)."
			+ (RaceFormat.secondsPerMiss() > 0
				? "<br>Each miss also adds " + RaceFormat.secondsPerMiss()
					+ " s (" + RaceFormat.biathlon().code.replace('_', ' ') + ")." : "")
			+ (RaceFormat.isBiathlon() ? ""
				: "<br>Misses count only when Race Format has a biathlon format.")
			+ "</html>"), c);

		c.gridy = 3;
		c.gridx = 0;
		c.gridwidth = 5;
		panel.add(statusLabel, c);

		int[] selectedRow = {-1};

		Runnable lookup = () ->
		{
			// find gets the trimmed bib text, so surrounding spaces don't prevent a match.
			selectedRow[0] = find(view.GetAllRunnersTableModel(), bibField.getText().trim());
			TableModel model = view.GetAllRunnersTableModel();

			if (selectedRow[0] < 0)
			{
				// Unlike the relay dialog, a failed lookup leaves the spinners and penalty
				// untouched. Save is still refused because the row is -1.
				nameLabel.setText(bibField.getText().trim().isEmpty()
					? " " : "No racer with this bib.");
				return;
			}

			nameLabel.setText(model.getValueAt(selectedRow[0],
					(TorlaLorView.ColumnIndex.FIRSTNAME).ordinal()) + " "
					+ model.getValueAt(selectedRow[0],
					(TorlaLorView.ColumnIndex.LASTNAME).ordinal()) + "  ("
					+ model.getValueAt(selectedRow[0],
					(TorlaLorView.ColumnIndex.EVENT).ordinal()) + ")");

			// Both arrays are read from the same shooting cell. Either may be null or shorter than
			// stages, and any missing stage loads as 0.
			int[] existing = RaceFormat.shooting(model.getValueAt(selectedRow[0],
				(TorlaLorView.ColumnIndex.SHOOTING).ordinal()));
			int[] existingSpares = RaceFormat.spares(model.getValueAt(selectedRow[0],
				(TorlaLorView.ColumnIndex.SHOOTING).ordinal()));
			for (int i = 0; i < stages; i++)
			{
				// Stored misses above 5 are shown as 5, so the value stays within the spinner's
				// range.
				missSpinners[i].setValue(existing != null && i < existing.length
					? Math.min(5, existing[i]) : 0);
				if (spareSpinners[i] != null)
					spareSpinners[i].setValue(existingSpares != null && i < existingSpares.length
						? existingSpares[i] : 0);
			}

			Object penalty = model.getValueAt(selectedRow[0],
				(TorlaLorView.ColumnIndex.PENALTY).ordinal());
			// A null penalty cell shows as empty, so saving it unchanged writes an empty string.
			penaltyField.setText(penalty == null ? "" : String.valueOf(penalty));
		};

		bibField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { lookup.run(); }


			public void removeUpdate(DocumentEvent e) { lookup.run(); }


			public void changedUpdate(DocumentEvent e) { lookup.run(); }
		});

		JButton saveButton = new JButton("Save");
		saveButton.setName("save");
		saveButton.addActionListener((ActionEvent e) ->
		{
			if (selectedRow[0] < 0)
			{
				statusLabel.setText("Type the bib of a racer first.");
				return;
			}

			String penaltyText = penaltyField.getText().trim();
			// A blank penalty means none. Any other text must parse with RaceFormat.seconds (for
			// example 2:00 or 45), or the save is refused and nothing is written.
			if (!penaltyText.isEmpty() && RaceFormat.seconds(penaltyText) == null)
			{
				statusLabel.setText("The time penalty must look like 2:00 or 45 (seconds).");
				return;
			}

			int[] stageMisses = new int[stages];
			int[] stageSpares = new int[stages];
			boolean anyShooting = false;
			for (int i = 0; i < stages; i++)
			{
				// SpinnerNumberModel built with int arguments yields Integer values, so these
				// casts hold.
				stageMisses[i] = (Integer) missSpinners[i].getValue();
				stageSpares[i] = spareSpinners[i] == null ? 0
					: (Integer) spareSpinners[i].getValue();
				anyShooting |= stageMisses[i] > 0 || stageSpares[i] > 0;
			}

			// outside biathlon formats an all-zero shooting entry clears the cell
			String shooting = RaceFormat.isBiathlon() || anyShooting
				? RaceFormat.shootingText(stageMisses, stageSpares) : "";

			set(view, selectedRow[0], shooting, penaltyText);
			statusLabel.setText("Saved bib " + bibField.getText().trim()
				+ (shooting.isEmpty() ? "" : ": shooting " + shooting)
				+ (penaltyText.isEmpty() ? "" : ", penalty " + penaltyText)
				+ ". Type the next bib.");
			// Clearing the bib resets selectedRow to -1 through the listener. The spinners keep
			// the saved values until the next bib is found.
			bibField.setText("");
			bibField.requestFocusInWindow();
		});

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener((ActionEvent e) -> dialog.dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(closeButton);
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
	 * Write the two table cells, apply the penalty, refresh the views and
	 * mark the race unsaved.
	 */
	public static void set(TorlaLorView view, int row, String shooting, String penalty)
	{
		// Null arguments are written as empty strings. ApplyPenalty is called only after both
		// cells hold their new values.
		TableModel model = view.GetAllRunnersTableModel();
		model.setValueAt(shooting == null ? "" : shooting, row,
			(TorlaLorView.ColumnIndex.SHOOTING).ordinal());
		model.setValueAt(penalty == null ? "" : penalty, row,
			(TorlaLorView.ColumnIndex.PENALTY).ordinal());

		view.ApplyPenalty(row, true);
		view.RefreshFilterViews();
		view.MarkUnsaved();
	}


	/**
	 * Returns the first row whose bib cell, turned into text and trimmed, equals bib ignoring
	 * case, so the first of any duplicate bibs wins. It returns -1 for an empty bib or no match,
	 * and the caller must pass a non-null, trimmed bib.
	 */
	static int find(TableModel model, String bib)
	{
		if (bib.isEmpty())
			return -1;
		for (int row = 0; row < model.getRowCount(); row++)
		{
			if (bib.equalsIgnoreCase(String.valueOf(
				model.getValueAt(row, (TorlaLorView.ColumnIndex.BIB_NUMBER).ordinal())).trim()))
				return row;
		}
		return -1;
	}
}
