/*
 * Counts and lists the racers still expected to finish, reading a TableModel whose column
 * positions follow the ordinals of TorlaLorView.ColumnIndex. list() filters rows by bib, finish
 * state and sex, then sorts them by bib; counts() and Panel both build on it. Panel shows the two
 * counts and, on the first click of a header or count, creates one ListDialog per sex. refresh()
 * recounts and pushes new lists into any dialog that is visible. A hidden dialog is brought up to
 * date by showList when it is opened again.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The "racers remaining" counters: how many boys and how many girls are
 * registered yet have neither a finish time nor a DNS/DNF mark.
 */
public final class RemainingRacers {

	/** One racer still expected on the line. */
	public static final class Racer {
		/**
		 * When built by list(), all three values are non-null trimmed texts, which same() relies
		 * on when it calls equals.
		 */
		public final String bib;
		public final String name;
		public final String team;
		Racer(String bib, String name, String team) {
			this.bib = bib;
			this.name = name;
			this.team = team;
		}
	}

	/**
	 * Only static helpers and nested classes; no instances.
	 */
	private RemainingRacers() {}

	/** Text of one cell, empty for columns a model does not have. */
	static String text(TableModel model, int row, TorlaLorView.ColumnIndex column) {
		// Columns are addressed by enum ordinal, so a model with fewer columns yields "" for the
		// missing ones instead of an index error.
		if (column.ordinal() >= model.getColumnCount()) {
			return "";
		}
		Object value = model.getValueAt(row, column.ordinal());
		// Null cells, and cells whose trimmed text is the word null, both come back as "", so
		// callers only need to test isEmpty.
		String text = (value == null) ? "" : value.toString().trim();
		return text.equals("null") ? "" : text;
	}

	/**
	 * True/false for the sexes the program accepts, null for anything
	 * else.
	 */
	static Boolean isBoy(String sex) {
		// Ignores case but not spaces; list passes text()'s trimmed value. A null result keeps the
		// racer out of both the boys' and the girls' lists.
		if (sex.equalsIgnoreCase("Male") || sex.equalsIgnoreCase("M")) {
			return Boolean.TRUE;
		}
		if (sex.equalsIgnoreCase("Female") || sex.equalsIgnoreCase("F")) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * The runners of one sex still expected on the line, ordered by bib
	 * number; numeric bibs come before the others.
	 */
	public static List<Racer> list(TableModel model, boolean boys) {
		List<Racer> racers = new ArrayList<Racer>();
		if (model == null) {
			return racers;
		}
		// A row is kept only if it has a bib, FinishStatus says it has not finished, it is not
		// marked DNS or DNF, and its sex matches the requested side.
		for (int row = 0; row < model.getRowCount(); row++) {
			String bib = text(model, row, TorlaLorView.ColumnIndex.BIB_NUMBER);
			if (bib.isEmpty()) {
				continue;
			}
			// The time cell is passed raw, not through text(), so FinishStatus sees the cell's own
			// object.
			Object time = model.getValueAt(row, TorlaLorView.ColumnIndex.RACE_TIME.ordinal());
			if (!FinishStatus.notFinished(time)) {
				continue;
			}
			if (FinishStatus.isDns(time) || FinishStatus.isDnf(time)) {
				continue;
			}
			Boolean boy = isBoy(text(model, row, TorlaLorView.ColumnIndex.SEX));
			if (boy == null || boy.booleanValue() != boys) {
				continue;
			}
			String last = text(model, row, TorlaLorView.ColumnIndex.LASTNAME);
			String first = text(model, row, TorlaLorView.ColumnIndex.FIRSTNAME);
			String name;
			// The name is "Last, First", or whichever part is present alone; if both are empty,
			// the name is empty.
			if (last.isEmpty()) {
				name = first;
			} else if (first.isEmpty()) {
				name = last;
			} else {
				name = last + ", " + first;
			}
			racers.add(new Racer(bib, name, text(model, row, TorlaLorView.ColumnIndex.TEAM)));
		}
		// Numeric bibs compare by value, so 9 sorts before 10. Non-numeric bibs such as "A3" come
		// after all numeric ones, ordered ignoring case.
		Collections.sort(racers, (a, b) -> {
			Long x = number(a.bib);
			Long y = number(b.bib);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
			if (x == null && y == null) {
				return a.bib.compareToIgnoreCase(b.bib);
			}
			return (x != null) ? -1 : 1;
		});
		return racers;
	}

	/**
	 * Long.valueOf accepts an optional sign and leading zeros, so "007" and "7" compare as equal;
	 * decimals and any other text count as non-numeric.
	 */
	private static Long number(String bib) {
		try {
			return Long.valueOf(bib);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Counts of { boys, girls } still expected on the line. */
	public static int[] counts(TableModel model) {
		// Calls list twice, so the table is scanned once for each sex.
		return new int[] { list(model, true).size(), list(model, false).size() };
	}

	/**
	 * The "racers remaining" panel for the main window: two columns, the
	 * word boys and girls underlined like a link, each with its count. The
	 * panel is dark with green big counts.
	 */
	public static final class Panel extends JPanel {

		private static final Color GREEN = new Color(0x66, 0xFF, 0x00);
		private final TorlaLorView view;
		private final JLabel boysCount = big();
		private final JLabel girlsCount = big();
		/**
		 * Created on the first click for each sex and then reused; null until then.
		 */
		private ListDialog boysDialog;
		private ListDialog girlsDialog;

		public Panel(TorlaLorView view) {
			this.view = view;
			setName("racersRemainingPanel");
			setBackground(Color.BLACK);
			// Grid rows: title in row 0 across both columns, headers in row 1, counts in row 2.
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

			JLabel title = new JLabel("Racers Remaining", SwingConstants.CENTER);
			title.setFont(new Font("Dialog", Font.BOLD, 20));
			title.setForeground(Color.WHITE);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 4, 0);
			add(title, c);

			addColumn("Boys", boysCount, 0, true);
			addColumn("Girls", girlsCount, 1, false);
		}

		private static JLabel big() {
			JLabel l = new JLabel("0", SwingConstants.CENTER);
			l.setFont(new Font("Dialog", Font.BOLD, 48));
			l.setForeground(GREEN);
			return l;
		}

		private void addColumn(String gender, JLabel count, int column, boolean boys) {
			JLabel head = new JLabel("<html><u>" + gender + "</u></html>", SwingConstants.CENTER);
			head.setName(boys ? "boysRemainingHeader" : "girlsRemainingHeader");
			head.setFont(new Font("Dialog", Font.BOLD, 18));
			head.setForeground(Color.WHITE);
			count.setName(boys ? "boysRemainingCount" : "girlsRemainingCount");
			// One listener is shared by the header and the count, so clicking either opens the
			// same list.
			MouseAdapter open = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					showList(boys);
				}
			};
			for (JLabel label : new JLabel[] { head, count }) {
				label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				label.setToolTipText("Click to list the " + gender.toLowerCase() + " still to finish");
				label.addMouseListener(open);
			}
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column;
			c.gridy = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(head, c);
			// weighty on the count row makes it take any extra height.
			c.gridy = 2;
			c.weighty = 1;
			add(count, c);
		}

		/** Open (or raise) the list of boys or girls still to finish. */
		public void showList(boolean boys) {
			// The parent is the panel's window cast to JFrame, so the panel must sit inside a
			// JFrame when clicked. The list is recomputed on every call, so a dialog skipped by
			// refresh while hidden shows current data when raised.
			ListDialog dialog = boys ? boysDialog : girlsDialog;
			if (dialog == null) {
				JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
				dialog = new ListDialog(parent, boys);
				if (boys) {
					boysDialog = dialog;
				} else {
					girlsDialog = dialog;
				}
				dialog.setLocationRelativeTo(parent);
			}
			dialog.update(RemainingRacers.list(view.GetAllRunnersTableModel(), boys));
			dialog.setVisible(true);
			dialog.toFront();
		}

		/** Recount from the table and update any open lists. */
		public void refresh() {
			// Both lists are built once here and shared between the counts and any visible dialog;
			// hidden dialogs are skipped until showList opens them.
			UndoableTableModel model = view.GetAllRunnersTableModel();
			List<Racer> boys = RemainingRacers.list(model, true);
			List<Racer> girls = RemainingRacers.list(model, false);
			boysCount.setText(String.valueOf(boys.size()));
			girlsCount.setText(String.valueOf(girls.size()));
			if (boysDialog != null && boysDialog.isVisible()) {
				boysDialog.update(boys);
			}
			if (girlsDialog != null && girlsDialog.isVisible()) {
				girlsDialog.update(girls);
			}
		}
	}

	/**
	 * The non-modal window that lists the runners still to finish; it
	 * updates in place.
	 */
	static final class ListDialog extends JDialog {
		private final boolean boys;
		/**
		 * Read-only cells; the table only mirrors the last list passed to update.
		 */
		private final DefaultTableModel model = new DefaultTableModel(
			new Object[] { "Bib", "Name", "Team" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		/**
		 * Starts empty to match the empty model, so a first update with no racers leaves the rows
		 * alone.
		 */
		private List<Racer> shown = Collections.emptyList();

		ListDialog(JFrame parent, boolean boys) {
			// false makes the dialog non-modal, so the main window stays usable while it is open.
			super(parent, false);
			this.boys = boys;
			setName(boys ? "boysRemainingList" : "girlsRemainingList");
			JTable table = new JTable(model);
			table.setName("remainingTable");
			table.setFont(table.getFont().deriveFont(14f));
			table.setRowHeight(22);
			table.getColumnModel().getColumn(0).setPreferredWidth(60);
			table.getColumnModel().getColumn(1).setPreferredWidth(220);
			table.getColumnModel().getColumn(2).setPreferredWidth(120);
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			setSize(440, 480);
		}

		void update(List<Racer> racers) {
			// The title count changes on every call, even when the rows do not.
			setTitle((boys ? "Boys" : "Girls") + " Remaining: " + racers.size());
			// Skipping the rebuild when nothing changed leaves the table, and any selected row,
			// untouched on repeated refreshes.
			if (same(racers, shown)) {
				return;
			}
			shown = racers;
			// Otherwise all rows are cleared and added again in the list's order.
			model.setRowCount(0);
			for (Racer racer : racers) {
				model.addRow(new Object[] { racer.bib, racer.name, racer.team });
			}
		}

		/**
		 * Equal only when both lists have the same length and each position holds the same bib,
		 * name and team, so a change in order counts as a difference.
		 */
		private static boolean same(List<Racer> a, List<Racer> b) {
			if (a.size() != b.size()) {
				return false;
			}
			for (int i = 0; i < a.size(); i++) {
				Racer x = a.get(i);
				Racer y = b.get(i);
				if (!x.bib.equals(y.bib) || !x.name.equals(y.name) || !x.team.equals(y.team)) {
					return false;
				}
			}
			return true;
		}
	}
}
