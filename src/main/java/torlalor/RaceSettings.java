/*
 * Holds one race's settings and edits them in a Swing window. The stored values live in volatile
 * fields that the getters and setters read and replace directly; the window's text fields are only
 * a working copy, filled from those values each time the window opens (setVisible) and copied back
 * by Apply when OK is pressed. Cancel or closing only hides the window, so unsaved edits are lost
 * and reloaded on the next open. Every list setting goes through Clean and is kept as an
 * unmodifiable list of trimmed, non-blank entries. The team-scoring count is static and so shared
 * by every instance.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import torlalor.TorlaLorView.ColumnIndex;
import torlalor.multisport.RaceFormat;

/**
 * Race settings window (Edit menu): name, director, host, date and the race type, shirt size and
 * team lists. OK stores the fields; the view reads them back when the window hides.
 */
public class RaceSettings extends javax.swing.JFrame
{
    private static final int DEFAULT_SIGNIFICANT = 4;
    private static final int DEFAULT_MAX_COUNTERS = 6;
    /**
     * Shirt sizes a new race starts with, in the order shown in the list box.
     */
    private static final String[] DEFAULT_SHIRTS = {"YS", "YM", "YL", "S", "M", "L", "XL", "XXL"};

    /** Team scores add the best this many Counter places. */
    private static volatile int significant = DEFAULT_SIGNIFICANT;

    /**
     * Stored values read by the getters; volatile so a value replaced on one thread is seen by
     * readers on another.
     */
    private volatile String raceName, directorName, hostedBy, raceDate;
    private volatile int maxCounters;
    /**
     * Each list is replaced whole by a new unmodifiable list and never changed in place, so a
     * reader always holds a complete list.
     */
    private volatile List<String> raceTypes, shirtSizes, teamNames;

    private final JTextField nameField = new JTextField(24);
    private final JTextField directorField = new JTextField(24);
    private final JTextField hostedByField = new JTextField(24);
    private final JTextField dateField = new JTextField(10);
    private final JTextArea typesArea = new JTextArea(8, 12);
    private final JTextArea shirtsArea = new JTextArea(8, 12);
    private final JTextArea teamsArea = new JTextArea(8, 12);
    /**
     * Kept so SetSport can hide the whole shirt-size box, title included.
     */
    private final JScrollPane shirtsPanel;

    public RaceSettings()
    {
        // Sets the stored values before any field exists to show them; the fields are filled
        // later, when the window is first shown.
        Reinitialize();
        setTitle("Race Settings");
        setName("raceSettings");
        setIconImages(torlalor.theme.ThemeKit.appIcons());
        // Hiding instead of disposing keeps the window and its stored values for the next time it
        // opens.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        // Zero rows with two columns: the grid grows by one label/field row per pair added.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        String[] labels = {"Race Name", "Race Director", "Hosted By", "Race Date (M/D/YYYY)"};
        JTextField[] boxes = {nameField, directorField, hostedByField, dateField};
        String[] names = {"raceNameField", "raceDirectorField", "hostedByField", "raceDateField"};
        // The three arrays are parallel: entry i of labels, boxes and names belong to the same
        // row.
        for (int i = 0; i < boxes.length; i++)
        {
            fields.add(new JLabel(labels[i]));
            boxes[i].setName(names[i]);
            fields.add(boxes[i]);
        }
        javax.swing.Box lists = javax.swing.Box.createHorizontalBox();
        lists.add(ListBox("Race Types", typesArea, "raceTypes"));
        lists.add(shirtsPanel = ListBox("Shirt Sizes", shirtsArea, "shirtSizes"));
        lists.add(ListBox("Teams", teamsArea, "teams"));

        JButton ok = new JButton("OK");
        // The window stays open when Apply rejects the date, so the user can correct it.
        ok.addActionListener(e -> { if (Apply()) setVisible(false); });
        JButton cancel = new JButton("Cancel");
        // Cancel stores nothing; the next open reloads the stored values over the edited fields.
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(fields, BorderLayout.NORTH);
        root.add(lists, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(null);
    }

    /** Loads the stored settings into the fields each time the window opens. */
    @Override
    public void setVisible(boolean show)
    {
        // Only the change from hidden to shown reloads the fields, so showing an already open
        // window keeps what the user typed.
        if (show && !isVisible())
        {
            nameField.setText(raceName);
            directorField.setText(directorName);
            hostedByField.setText(hostedBy);
            dateField.setText(raceDate);
            // Lists are shown one entry per line, the same form Apply splits back apart.
            typesArea.setText(String.join("\n", raceTypes));
            shirtsArea.setText(String.join("\n", shirtSizes));
            teamsArea.setText(String.join("\n", teamNames));
        }
        super.setVisible(show);
    }

    /** Stores the fields; false (window stays open) when the date is not a real M/D/YYYY date. */
    private boolean Apply()
    {
        // The date is checked before anything is stored, so a rejected OK leaves every setting
        // unchanged.
        if (!IsDate(dateField.getText().trim()))
        {
            JOptionPane.showMessageDialog(this, "Enter the race date as month/day/year, e.g. 6/21/2025.",
                    "Race Date", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        raceName = nameField.getText().trim();
        directorName = directorField.getText().trim();
        hostedBy = hostedByField.getText().trim();
        raceDate = dateField.getText().trim();
        // Splitting on newlines can leave blank entries or a trailing carriage return; Clean trims
        // and drops them, so "5K\r\n\n10K" becomes [5K, 10K].
        SetRaceTypes(typesArea.getText().split("\n"));
        SetShirtSizes(shirtsArea.getText().split("\n"));
        SetTeamNames(teamsArea.getText().split("\n"));
        return true;
    }

    /** True for a real date written M/D/YYYY. */
    static boolean IsDate(String text)
    {
        // The pattern requires a one or two digit month and day and a four digit year, so
        // "6/21/25" fails here.
        if (!text.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) return false;
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy");
        // Non-lenient parsing rejects dates that fit the pattern but do not exist, such as
        // 2/30/2025 or 13/1/2025, instead of rolling them into a later month or year.
        f.setLenient(false);
        try { f.parse(text); return true; }
        catch (java.text.ParseException e) { return false; }
    }

    private static String Today()
    {
        // Uses the same M/d/yyyy form IsDate accepts, so a new race's default date passes the OK
        // check.
        return new SimpleDateFormat("M/d/yyyy").format(new Date());
    }

    /** A titled box holding one entry per line. */
    private static JScrollPane ListBox(String title, JTextArea area, String name)
    {
        area.setName(name);
        JScrollPane p = new JScrollPane(area);
        p.setBorder(BorderFactory.createTitledBorder(title + " (one per line)"));
        return p;
    }

    /** The non-blank entries, in order. */
    private static List<String> Clean(Object[] values)
    {
        List<String> out = new ArrayList<>();
        for (Object o : values)
        {
            // Null entries and entries empty after trimming are dropped; kept entries are stored
            // trimmed, in order, duplicates included.
            if (o != null && !String.valueOf(o).trim().isEmpty()) out.add(String.valueOf(o).trim());
        }
        // Unmodifiable, so a stored list can change only by being replaced through a setter.
        return Collections.unmodifiableList(out);
    }

    /** Settings of a new, empty race; the race format of the last race is dropped too. */
    public void Reinitialize()
    {
        raceName = "";
        directorName = "";
        hostedBy = "";
        // Today rather than blank, so a fresh race's date already passes IsDate.
        raceDate = Today();
        // Empty lists, not null, so setVisible and the getters can join and copy them without
        // checks.
        raceTypes = Clean(new Object[0]);
        teamNames = Clean(new Object[0]);
        shirtSizes = Clean(DEFAULT_SHIRTS);
        // Also resets the static significant count, which changes it for every instance.
        ResetScoringSettings();
        RaceFormat.reset();
    }

    public void ResetScoringSettings()
    {
        significant = DEFAULT_SIGNIFICANT;
        maxCounters = DEFAULT_MAX_COUNTERS;
    }

    /** Shows the shirt sizes only for sports that keep the shirt size column. */
    public void SetSport(Sport sport)
    {
        // Only the box is hidden; the stored shirt sizes are kept and show again when a sport
        // shows the column.
        shirtsPanel.setVisible(!sport.hides(ColumnIndex.SHIRT_SIZE));
    }

    public static int getSignificant() { return significant; }
    /**
     * Static: changes the count used by every RaceSettings, not only this one.
     */
    public static void setSignificant(int n) { significant = n; }
    public int GetMaxCounters() { return maxCounters; }
    public void SetMaxCounters(int n) { maxCounters = n; }

    public String GetRaceName() { return raceName; }
    public void SetRaceName(String s) { raceName = s; }
    public String GetRaceDirectorName() { return directorName; }
    public void SetRaceDirectorName(String s) { directorName = s; }
    public String GetHostedBy() { return hostedBy; }
    public void SetHostedBy(String s) { hostedBy = s; }
    /** "M/D/YYYY". */
    public String GetRaceDate() { return raceDate; }
    public void SetDate(String s) { raceDate = s; }

    public Object[] GetRaceTypes() { return raceTypes.toArray(); }
    public void SetRaceTypes(Object[] types) { raceTypes = Clean(types); }
    public Object[] GetShirtSizes() { return shirtSizes.toArray(); }
    public void SetShirtSizes(Object[] sizes) { shirtSizes = Clean(sizes); }
    public Object[] GetTeamNames() { return teamNames.toArray(); }
    public void SetTeamNames(Object[] teams) { teamNames = Clean(teams); }

    /** Adds a race type not yet listed; true when it was added. */
    public synchronized boolean AddRaceType(String type)
    {
        // The check uses String.equals, so it is exact and case-sensitive: "5k" is added even when
        // "5K" is listed.
        if (raceTypes.contains(type)) return false;
        // Builds a new list instead of adding in place, since the stored list is unmodifiable;
        // synchronized keeps two concurrent adds from both starting from the same old list and
        // losing one entry.
        raceTypes = Clean(Add(raceTypes, type));
        return true;
    }

    /**
     * Same rule as AddRaceType, for the team list.
     */
    public synchronized boolean AddTeam(String team)
    {
        if (teamNames.contains(team)) return false;
        teamNames = Clean(Add(teamNames, team));
        return true;
    }

    private static Object[] Add(List<String> list, String value)
    {
        // copyOf pads the extra slot with null and the value then fills it: [A, B] plus C gives
        // [A, B, C].
        Object[] out = Arrays.copyOf(list.toArray(), list.size() + 1);
        out[list.size()] = value;
        return out;
    }
}
