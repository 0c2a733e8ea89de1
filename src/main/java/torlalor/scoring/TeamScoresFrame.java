package torlalor.scoring;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import torlalor.RaceSettings;
import torlalor.TorlaLorView;
import torlalor.export.MeetSheetBuilder;

/**
 * The Team Scores window: each division's teams, best total first. It follows
 * the racers table while shown, so scores change as results come in.
 */
public class TeamScoresFrame extends JFrame
{
	private final TorlaLorView view;
	private final DefaultTableModel scores = new DefaultTableModel(
		new Object[] {"Division", "Place", "Team", "Total", "Counter places"}, 0)
	{
		@Override
		public boolean isCellEditable(int row, int column) { return false; }
	};
	private final JLabel note = new JLabel(" ");
	// Gathers a burst of table changes (a load, a re-time) into one refresh.
	private final Timer pending = new Timer(300, e -> refresh());
	private boolean refreshing;

	public TeamScoresFrame(TorlaLorView view)
	{
		super("Team Scores");
		this.view = view;
		pending.setRepeats(false);
		JTable table = new JTable(scores);
		table.setName("teamScoresTable");
		add(new JScrollPane(table), BorderLayout.CENTER);
		note.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		add(note, BorderLayout.SOUTH);
		// Changes made by the refresh itself (division tabs being rebuilt) are not followed.
		view.GetAllRunnersTableModel().addTableModelListener(e -> {
			if (!refreshing && isVisible()) pending.restart();
		});
		setSize(620, 420);
		setLocationRelativeTo(view.getFrame());
	}

	public void showScores()
	{
		refresh();
		setVisible(true);
		toFront();
	}

	/** Recomputes every division's team scores. */
	public void refresh()
	{
		refreshing = true;
		try
		{
			scores.setRowCount(0);
			int significant = RaceSettings.getSignificant();
			int maxCounters = view.GetRaceSettings().GetMaxCounters();
			List<String> warnings = new ArrayList<>();
			for (MeetSheetBuilder.DivisionTab tab : MeetSheetBuilder.divisions(view))
			{
				TeamScorer.Result result = DivisionScoring.score(tab.model, significant, maxCounters);
				TeamScorer.TeamResult previous = null;
				int place = 0;
				for (int i = 0; i < result.teams.size(); i++)
				{
					TeamScorer.TeamResult t = result.teams.get(i);
					// Equal totals from as many counters share a place: 40, 52, 52, 60 give 1, 2, 2, 4.
					if (previous == null || previous.total != t.total || previous.places.size() != t.places.size())
						place = i + 1;
					previous = t;
					boolean scored = !t.places.isEmpty();
					scores.addRow(new Object[] {tab.name, scored ? place : "", t.team, scored ? t.total : "",
						scored ? t.places.toString().replaceAll("[\\[\\]]", "").replace(", ", " + ") : ""});
				}
				for (String w : result.warnings) warnings.add(tab.name + ": " + w);
			}
			StringBuilder text = new StringBuilder("<html>Lowest total wins. Each team's best " + significant
				+ " counter places score; up to " + maxCounters + " counters per team count.");
			for (String w : warnings) text.append("<br>").append(w.replace("&", "&amp;").replace("<", "&lt;"));
			note.setText(text.append("</html>").toString());
		}
		finally
		{
			refreshing = false;
		}
	}
}
