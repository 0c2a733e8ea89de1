/*
 * Collects what a new race needs in a modal four-page dialog and hands it back as a map. Each
 * field is named with setName, and the answer keys are those same names, so callers and tests find
 * both by one string. Pages switch through a CardLayout driven by the step counter, and Next
 * leaves the first page only with a valid date. Finish checks the date again before filling
 * result. show blocks until the dialog closes and returns result, which stays null when Finish
 * never succeeded.
 */
package torlalor.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import torlalor.TorlaLorView;

/**
 * New race wizard: race name, director and date, then teams, race types and shirt sizes.
 * show() returns the answers (lists "~"-joined) or null when cancelled.
 */
public class NewRaceWizard
{
    private static final String[] STEPS = {"Race", "Teams", "Race Types", "Shirt Sizes"};

    private final JTextField raceName = new JTextField(24);
    private final JTextField director = new JTextField(24);
    /**
     * Starts filled with today's date, in the same M/d/yyyy pattern that DateOk accepts.
     */
    private final JTextField date = new JTextField(new SimpleDateFormat("M/d/yyyy").format(new java.util.Date()), 10);
    private final JTextArea teams = new JTextArea(10, 24);
    private final JTextArea raceTypes = new JTextArea(10, 24);
    /**
     * Default sizes, one per line, as Joined reads them.
     */
    private final JTextArea shirtSizes = new JTextArea("YS\nYM\nYL\nS\nM\nL\nXL\nXXL", 10, 24);
    /**
     * Set only by Finish; Cancel and the window's close button dispose the dialog and leave it
     * null.
     */
    private Map<String, Object> result;
    /**
     * Index into STEPS of the page shown; Back and Next keep it in range because update disables
     * them at either end.
     */
    private int step;

    public Map show()
    {
        java.awt.Frame owner = TorlaLorView.GetCurrent() == null ? null : TorlaLorView.GetCurrent().getFrame();
        JDialog dialog = new JDialog(owner, "New Race Wizard", true);
        dialog.setName("newRaceWizard");
        raceName.setName("raceNameTextField");
        director.setName("raceDirectorText");
        date.setName("dateText");
        teams.setName("settingsBox");
        raceTypes.setName("racetypes-list");
        shirtSizes.setName("shirtsizes-list");

        JPanel race = new JPanel(new GridLayout(0, 2, 6, 6));
        race.add(new JLabel("Race Name"));
        race.add(raceName);
        race.add(new JLabel("Race Director"));
        race.add(director);
        race.add(new JLabel("Race Date (M/D/YYYY)"));
        race.add(date);
        JPanel racePage = new JPanel(new BorderLayout());
        racePage.add(race, BorderLayout.NORTH);

        CardLayout cards = new CardLayout();
        JPanel pages = new JPanel(cards);
        pages.add(racePage, STEPS[0]);
        pages.add(ListPage("Teams taking part, one per line (may be left empty).", teams), STEPS[1]);
        pages.add(ListPage("Race types (events), one per line, e.g. 5K.", raceTypes), STEPS[2]);
        pages.add(ListPage("Shirt sizes, one per line.", shirtSizes), STEPS[3]);

        JLabel title = new JLabel();
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD, 16f));
        JButton back = new JButton("< Back"), next = new JButton("Next >"), finish = new JButton("Finish"), cancel = new JButton("Cancel");
        // Runs after every step change and once before the dialog shows, keeping the card, heading
        // and button states in line with the counter.
        Runnable update = () -> {
            cards.show(pages, STEPS[step]);
            title.setText("Step " + (step + 1) + " of " + STEPS.length + ": " + STEPS[step]);
            back.setEnabled(step > 0);
            next.setEnabled(step < STEPS.length - 1);
        };
        back.addActionListener(e -> { step--; update.run(); });
        // Only the first page holds the date, so only leaving it checks the date; later pages move
        // on freely.
        next.addActionListener(e -> { if (step > 0 || DateOk(dialog)) { step++; update.run(); } });
        finish.addActionListener(e -> {
            // Finish is enabled on every page, so a bad date sends the user back to the first
            // page, with the warning already shown.
            if (!DateOk(dialog)) { step = 0; update.run(); return; }
            result = new HashMap<>();
            result.put("raceNameTextField", raceName.getText().trim());
            result.put("raceDirectorText", director.getText().trim());
            result.put("dateText", date.getText().trim());
            result.put("settingsBox", Joined(teams));
            result.put("racetypes-list", Joined(raceTypes));
            // No sizes left: the race keeps the standard sizes.
            if (!Joined(shirtSizes).isEmpty()) result.put("shirtsizes-list", Joined(shirtSizes));
            // Disposing ends the modal setVisible call in show, which then returns result.
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : new JButton[]{back, next, finish, cancel}) buttons.add(b);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(title, BorderLayout.NORTH);
        root.add(pages, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.setIconImages(torlalor.theme.ThemeKit.appIcons());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        update.run();
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        return result;
    }

    private static JPanel ListPage(String help, JTextArea area)
    {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(new JLabel(help), BorderLayout.NORTH);
        p.add(new JScrollPane(area), BorderLayout.CENTER);
        return p;
    }

    /** The non-blank lines, trimmed and joined with "~". */
    private static String Joined(JTextArea area)
    {
        List<String> out = new ArrayList<>();
        for (String line : area.getText().split("\n"))
        {
            // Trimming also drops a trailing carriage return, and a ~ inside a line becomes a
            // space so it can't split the entry: " 5K \n\n10K~Walk" gives "5K~10K Walk".
            if (!line.trim().isEmpty()) out.add(line.trim().replace('~', ' '));
        }
        return String.join("~", out);
    }

    /** The race date must be a real M/D/YYYY date: ages and exports read it that way. */
    private boolean DateOk(JDialog dialog)
    {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy");
        f.setLenient(false);
        String text = date.getText().trim();
        try
        {
            // The pattern rejects two-digit years and trailing text, which parse alone would
            // accept by stopping where the date ends; strict parsing then rejects dates such as
            // 2/30/2025.
            if (text.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) { f.parse(text); return true; }
        }
        catch (java.text.ParseException e) { }
        JOptionPane.showMessageDialog(dialog, "Enter the race date as month/day/year, e.g. 6/21/2025.",
                "Race Date", JOptionPane.WARNING_MESSAGE);
        return false;
    }
}
