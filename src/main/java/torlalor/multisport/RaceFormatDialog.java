/*
 * Shows a modal Race Format dialog whose combo box offers the race types that fit the current
 * sport, with the type matching the current RaceFormat settings preselected. A refresh runnable
 * rebuilds the extra-field panel and the description each time the type, a spinner or the
 * lap-times box changes. On OK, result() turns the chosen type and field values into legs,
 * biathlon kind, stages, seconds per miss and a relay flag. apply() then writes these and the
 * race-age choice into RaceFormat and asks the view to rebuild times. The two age-group buttons
 * act at once through AgeGroups, whether or not the dialog later ends with OK.
 */
package torlalor.multisport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import torlalor.TorlaLorView;
import torlalor.Sport;
import torlalor.multisport.RaceFormat.Biathlon;

/**
 * Dialog for choosing how the race is timed: one finish time, laps, relay,
 * custom legs, a triathlon/duathlon preset or a biathlon format, together
 * with the age-group settings (race ages, ages from birthdays, age-group tabs).
 */
public final class RaceFormatDialog {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RaceFormatDialog() {}

    /** The race types offered under the current sport. */
    enum Type {
        SINGLE("One finish time per racer", null),
        LAPS("Laps (time each lap)", null),
        RELAY("Relay (one bib per team)", null),
        CUSTOM("Custom legs (name each leg)", null),
        TRIATHLON("Triathlon: Swim, T1, Bike, T2, Run", null),
        TRIATHLON_NO_T("Triathlon, transitions not timed: Swim, Bike, Run", null),
        DUATHLON("Duathlon: Run 1, T1, Bike, T2, Run 2", null),
        DUATHLON_NO_T("Duathlon, transitions not timed: Run 1, Bike, Run 2", null),
        B_SPRINT("Sprint", Biathlon.SPRINT),
        B_PURSUIT("Pursuit", Biathlon.PURSUIT),
        B_MASS("Mass Start", Biathlon.MASS_START),
        B_INDIVIDUAL("Individual", Biathlon.INDIVIDUAL),
        B_SHORT("Short Individual", Biathlon.SHORT_INDIVIDUAL),
        B_RELAY("Relay", Biathlon.RELAY),
        B_SMR("Single Mixed Relay", Biathlon.SINGLE_MIXED_RELAY),
        B_CUSTOM("Custom biathlon", Biathlon.CUSTOM);

        /**
         * Combo-box text; toString adds a prefix to it when needed.
         */
        final String label;
        /**
         * Null for every non-biathlon type; current() and refresh test this to tell biathlon types
         * apart.
         */
        final Biathlon biathlon;
        /**
         * Mutable flag on the shared enum constants, set by show() on each call; with it, B_SPRINT
         * under FULL reads "Biathlon: Sprint".
         */
        boolean prefixed;

        Type(String label, Biathlon biathlon) {
            this.label = label;
            this.biathlon = biathlon;
        }

        @Override
        public String toString() {
            return (prefixed && biathlon != null ? "Biathlon: " : "") + label;
        }
    }

    /** Only the formats that make sense for the current discipline. */
    static List<Type> typesFor(Sport sport) {
        // Each branch builds a new mutable list through list(), because show() may prepend the
        // current type to it; FULL offers every type in declaration order.
        switch (sport) {
            case TRIATHLON: return list(Type.TRIATHLON, Type.TRIATHLON_NO_T, Type.CUSTOM, Type.SINGLE);
            case DUATHLON: return list(Type.DUATHLON, Type.DUATHLON_NO_T, Type.CUSTOM, Type.SINGLE);
            case BIATHLON: return list(Type.B_SPRINT, Type.B_PURSUIT, Type.B_MASS, Type.B_INDIVIDUAL, Type.B_SHORT,
                    Type.B_RELAY, Type.B_SMR, Type.B_CUSTOM);
            case FULL: return list(Type.values());
            default: return list(Type.SINGLE, Type.LAPS, Type.RELAY, Type.CUSTOM);
        }
    }

    /** The type the current settings correspond to. */
    static Type current() {
        // The checks run in a set order: biathlon first, then relay, because relay legs "Leg
        // 1".."Leg n" would otherwise fall through to CUSTOM. A biathlon with timed laps is still
        // reported as its biathlon type, not LAPS.
        List<String> legs = RaceFormat.legs();
        if (RaceFormat.isBiathlon()) {
            for (Type t : Type.values()) {
                if (t.biathlon == RaceFormat.biathlon()) return t;
            }
        }
        if (RaceFormat.isRelay()) return Type.RELAY;
        if (legs.equals(RaceFormat.LegPreset.TRIATHLON.legs)) return Type.TRIATHLON;
        if (legs.equals(RaceFormat.LegPreset.TRIATHLON_NO_T.legs)) return Type.TRIATHLON_NO_T;
        if (legs.equals(RaceFormat.LegPreset.DUATHLON.legs)) return Type.DUATHLON;
        if (legs.equals(RaceFormat.LegPreset.DUATHLON_NO_T.legs)) return Type.DUATHLON_NO_T;
        // Empty legs mean SINGLE; otherwise ["Lap 1","Lap 2"] gives LAPS, while ["Lap 2"] or
        // ["Swim"] gives CUSTOM.
        if (legs.isEmpty()) return Type.SINGLE;
        return isLaps(legs) ? Type.LAPS : Type.CUSTOM;
    }

    /**
     * True only for a non-empty list whose element i is exactly "Lap i+1"; an empty list skips the
     * loop and returns false.
     */
    static boolean isLaps(List<String> legs) {
        for (int i = 0; i < legs.size(); i++) {
            if (!legs.get(i).equals("Lap " + (i + 1))) return false;
        }
        return !legs.isEmpty();
    }

    /**
     * numbered("Lap", 3) gives [Lap 1, Lap 2, Lap 3]; n of 0 or less gives an empty list.
     */
    static List<String> numbered(String word, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) l.add(word + " " + i);
        return l;
    }

    /** Lap count a choice implies: sprint = 3 laps, all others = 5. */
    static int biathlonLaps(Biathlon b) {
        return b == Biathlon.SPRINT ? 3 : 5;
    }

    public static void show(TorlaLorView view) {
        Sport sport = Sport.current();
        List<Type> types = typesFor(sport);
        Type cur = current();
        // Under triathlon or duathlon, empty legs are treated as not yet set, so the first preset
        // is preselected instead of SINGLE.
        if (cur == Type.SINGLE && (sport == Sport.TRIATHLON || sport == Sport.DUATHLON)) cur = types.get(0);
        // A current type the sport doesn't offer (say LAPS while the sport is TRIATHLON) is put
        // first so the setting in effect still shows; SINGLE under biathlon instead falls back to
        // the first listed type.
        if (!types.contains(cur)) {
            if (cur == Type.SINGLE) cur = types.get(0);
            else types.add(0, cur);
        }
        // Only the listed types are updated, so the "Biathlon: " prefix appears just when every
        // type is offered together under FULL.
        for (Type t : types) t.prefixed = sport == Sport.FULL;
        JComboBox<Type> raceType = new JComboBox<>(types.toArray(new Type[0]));
        raceType.setName("raceType");
        raceType.setSelectedItem(cur);

        List<String> legs = RaceFormat.legs();
        // Starts at the current lap count when the legs are laps, otherwise 3, within 2..30.
        JSpinner laps = new JSpinner(new SpinnerNumberModel(isLaps(legs) ? legs.size() : 3, 2, 30, 1));
        laps.setName("laps");
        // Starts at the current leg count for a relay, otherwise 4, within 2..8.
        JSpinner relayLegs = new JSpinner(new SpinnerNumberModel(RaceFormat.isRelay() ? legs.size() : 4, 2, 8, 1));
        relayLegs.setName("relayLegs");
        // Prefilled with the legs joined by ", ", which parseLegs splits back into the same names.
        JTextField customLegs = new JTextField(String.join(", ", legs), 34);
        customLegs.setName("legsField");
        JCheckBox lapTimes = new JCheckBox("Time each lap (a timing crossing at the end of every lap)",
                RaceFormat.isBiathlon() && !RaceFormat.isRelay() && isLaps(legs));
        lapTimes.setName("lapTimes");
        JSpinner stages = new JSpinner(new SpinnerNumberModel(
                RaceFormat.isBiathlon() ? Math.max(1, RaceFormat.stages()) : 2, 1, 16, 1));
        stages.setName("stages");
        // 0..600 seconds in steps of 5.
        JSpinner perMiss = new JSpinner(new SpinnerNumberModel(RaceFormat.secondsPerMiss(), 0, 600, 5));
        perMiss.setName("secondsPerMiss");
        JCheckBox raceAge = new JCheckBox("Ages are race ages: age on Dec 31 of the race year (USA Triathlon)",
                RaceFormat.raceAge());
        raceAge.setName("raceAge");
        // For a triathlon or duathlon with no legs yet, race ages are checked by default.
        if (RaceFormat.legs().isEmpty() && (sport == Sport.TRIATHLON || sport == Sport.DUATHLON)) raceAge.setSelected(true);

        JPanel extra = new JPanel(new GridBagLayout());
        JLabel desc = new JLabel();
        desc.setName("raceTypeAbout");

        // The same field components are re-added on every run, so removeAll comes first to keep
        // them from stacking up in the panel.
        Runnable refresh = () -> {
            Type t = (Type) raceType.getSelectedItem();
            extra.removeAll();
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 0, 3, 8);
            c.gridy = 0;
            // SINGLE, the four presets and B_SMR add no fields and leave the panel empty.
            if (t == Type.LAPS) add(extra, c, "Number of laps", laps);
            else if (t == Type.RELAY || t == Type.B_RELAY) add(extra, c, "Legs per team", relayLegs);
            else if (t == Type.CUSTOM) add(extra, c, "Leg names (commas)", customLegs);
            else if (t.biathlon != null && t != Type.B_SMR) {
                // The lap-times box spans both columns on its own row; gridy is then advanced so
                // the custom stage fields land below it.
                c.gridx = 0;
                c.gridwidth = 2;
                extra.add(lapTimes, c);
                c.gridwidth = 1;
                c.gridy++;
                if (t == Type.B_CUSTOM) {
                    add(extra, c, "Shooting stages", stages);
                    add(extra, c, "Seconds added per miss (0 = penalty loop)", perMiss);
                }
            }
            // The HTML width wraps long descriptions. This is also why describe() writes &amp; for
            // &.
            desc.setText("<html><div style='width:430px'>" + describe(t,
                    (Integer) laps.getValue(), (Integer) relayLegs.getValue(), lapTimes.isSelected(),
                    (Integer) stages.getValue(), (Integer) perMiss.getValue()) + "</div></html>");
            // The panel's children changed after layout, so it must be laid out and painted again.
            extra.revalidate();
            extra.repaint();
            // On the first run the panel has no window yet and pack is skipped; later runs resize
            // the open dialog to the new fields.
            Window w = SwingUtilities.getWindowAncestor(extra);
            if (w != null) w.pack();
        };
        raceType.addActionListener(e -> refresh.run());
        // The custom-legs field has no listener, since the CUSTOM description doesn't use its
        // text.
        for (JSpinner s : new JSpinner[] {laps, relayLegs, stages, perMiss}) s.addChangeListener(e -> refresh.run());
        lapTimes.addActionListener(e -> refresh.run());

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints fc = new GridBagConstraints();
        fc.anchor = GridBagConstraints.WEST;
        fc.fill = GridBagConstraints.HORIZONTAL;
        fc.insets = new Insets(4, 4, 4, 4);
        fc.gridx = 0;
        fc.gridy = 0;
        form.add(new JLabel("Race type"), fc);
        fc.gridx = 1;
        fc.weightx = 1;
        form.add(raceType, fc);
        fc.gridy = 1;
        form.add(extra, fc);
        fc.gridy = 2;
        form.add(desc, fc);

        JPanel timing = new JPanel(new BorderLayout());
        timing.setBorder(BorderFactory.createTitledBorder(
                sport == Sport.FULL ? "How the race is timed" : sport.getLabel() + ": how the race is timed"));
        timing.add(form, BorderLayout.CENTER);

        JPanel ageBox = new JPanel(new BorderLayout(0, 4));
        ageBox.setBorder(BorderFactory.createTitledBorder("Age groups"));
        ageBox.add(raceAge, BorderLayout.NORTH);
        JButton recalc = new JButton("Set Ages From Birthdays Now");
        recalc.setName("recalcAges");
        // Runs at once with the checkbox's current state; a later Cancel does not undo the ages
        // set here.
        recalc.addActionListener(e -> JOptionPane.showMessageDialog(ageBox,
                AgeGroups.setAgesFromBirthdays(view, raceAge.isSelected()) + " racers' ages were set from their birthdays"
                        + (raceAge.isSelected() ? " (age on Dec 31)." : ".")));
        JButton tabs = new JButton("Add 5-Year Age Group Tabs");
        tabs.setName("ageGroupTabs");
        tabs.addActionListener(e -> {
            int count = AgeGroups.addTabs(view);
            // A count of 0 gets its own message instead of "0 ... were added".
            JOptionPane.showMessageDialog(ageBox, count == 0
                    ? "No new age-group tabs: every group with racers already has a tab (or no racer has an age)."
                    : count + " age-group division tabs were added (event, women/men, 5-year groups with racers).");
        });
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.add(recalc);
        row.add(Box.createHorizontalStrut(8));
        row.add(tabs);
        ageBox.add(row, BorderLayout.CENTER);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panel.add(timing, BorderLayout.CENTER);
        panel.add(ageBox, BorderLayout.SOUTH);

        // Fills the panel and description before the dialog opens.
        refresh.run();
        // Cancel or closing the dialog leaves RaceFormat untouched.
        if (JOptionPane.showConfirmDialog(view.getFrame(), panel, "Race Format",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Every field value is passed in; result() reads only those the chosen type uses.
        Result r = result((Type) raceType.getSelectedItem(), (Integer) laps.getValue(),
                (Integer) relayLegs.getValue(), parseLegs(customLegs.getText()), lapTimes.isSelected(),
                (Integer) stages.getValue(), (Integer) perMiss.getValue());
        apply(view, r.legs, r.biathlon, r.stages, r.perMiss, raceAge.isSelected(), r.relay);
    }

    /**
     * Puts the label in column 0 and the field in column 1, then moves c to the next row, so
     * back-to-back calls stack rows.
     */
    static void add(JPanel p, GridBagConstraints c, String label, Component field) {
        c.gridx = 0;
        c.gridwidth = 1;
        p.add(new JLabel(label), c);
        c.gridx = 1;
        p.add(field, c);
        c.gridy++;
    }

    /** What OK produces. */
    static final class Result {
        /**
         * The defaults (no legs, Biathlon.NONE, 0 stages, 0 per miss, not a relay) are exactly
         * what SINGLE returns.
         */
        List<String> legs = new ArrayList<>();
        Biathlon biathlon = Biathlon.NONE;
        int stages;
        int perMiss;
        boolean relay;
    }

    static Result result(Type t, int lapCount, int relayLegCount, List<String> custom, boolean timedLaps,
            int customStages, int customPerMiss) {
        Result r = new Result();
        // The non-biathlon cases set only legs and possibly relay; default covers every biathlon
        // type.
        switch (t) {
            case SINGLE: break;
            case LAPS:
                r.legs = numbered("Lap", lapCount);
                break;
            case RELAY:
                r.legs = numbered("Leg", relayLegCount);
                r.relay = true;
                break;
            case CUSTOM:
                // An empty custom list is stored as is; current() will then read it back as
                // SINGLE.
                r.legs = custom;
                break;
            case TRIATHLON:
                r.legs = RaceFormat.LegPreset.TRIATHLON.legs;
                break;
            case TRIATHLON_NO_T:
                r.legs = RaceFormat.LegPreset.TRIATHLON_NO_T.legs;
                break;
            case DUATHLON:
                r.legs = RaceFormat.LegPreset.DUATHLON.legs;
                break;
            case DUATHLON_NO_T:
                r.legs = RaceFormat.LegPreset.DUATHLON_NO_T.legs;
                break;
            default:
                r.biathlon = t.biathlon;
                if (t == Type.B_RELAY || t == Type.B_SMR) {
                    // Single Mixed Relay is fixed at 4 legs; B_RELAY uses the spinner. Stages are
                    // 2 per leg, capped at 16: 4 legs give 8, and the spinner's maximum of 8 legs
                    // gives 16.
                    int n = t == Type.B_SMR ? 4 : relayLegCount;
                    r.legs = numbered("Leg", n);
                    r.relay = true;
                    // Relays shoot twice per leg (prone, standing); misses cost
                    // penalty loops, not added seconds.
                    r.stages = Math.min(16, 2 * n);
                    r.perMiss = 0;
                } else {
                    // Non-relay biathlons take stages and seconds per miss from their Biathlon
                    // constant, or from the spinners for B_CUSTOM. Legs stay empty unless laps are
                    // timed, giving Lap 1..3 for sprint and Lap 1..5 otherwise.
                    r.stages = t == Type.B_CUSTOM ? customStages : t.biathlon.stages;
                    r.perMiss = t == Type.B_CUSTOM ? customPerMiss : t.biathlon.secondsPerMiss;
                    if (timedLaps) r.legs = numbered("Lap", biathlonLaps(t.biathlon));
                }
        }
        return r;
    }

    /** The plain facts of a choice. */
    static String describe(Type t, int lapCount, int relayLegCount, boolean timedLaps, int customStages,
            int customPerMiss) {
        // The text goes inside HTML, so & is written as &amp;.
        switch (t) {
            case SINGLE: return "Each racer is timed once, at the finish.";
            case LAPS: return "Each racer crosses the timing line " + lapCount + " times; each crossing ends a lap"
                    + " and the last one is the finish. Lap times show on the sheets and reports.";
            case RELAY: return "Each team is one bib. Its " + relayLegCount + " members run in turn; each crossing"
                    + " ends a leg and the last is the team's finish. Enter the members in Tools → Relay Teams.";
            case CUSTOM: return "Each crossing ends the next leg; the last leg's crossing is the finish.";
            case TRIATHLON: case DUATHLON: return "Each racer crosses the timing line 5 times; each crossing ends a"
                    + " leg (transitions included) and the 5th is the finish. The result is the total time."
                    + " Officials' penalties go in Tools → Shooting &amp; Penalties.";
            case TRIATHLON_NO_T: case DUATHLON_NO_T: return "Each racer crosses the timing line 3 times; transition"
                    + " time counts in the next leg. The 3rd crossing is the finish.";
            case B_RELAY: return "Each team is one bib; " + relayLegCount + " legs, each with prone then standing"
                    + " shooting. 3 spare rounds per stage, then a 150 m penalty loop for each target still"
                    + " standing. Members in Tools → Relay Teams, shooting in Tools → Shooting &amp; Penalties.";
            case B_SMR: return "A woman and a man alternate over 4 legs (A, B, A, B), prone then standing each leg."
                    + " 3 spare rounds, then a 75 m penalty loop per target.";
            // For example, 4 stages and 60 s give "4 shooting stages; each miss adds 60 s to the
            // time."; 0 s names a penalty loop instead.
            case B_CUSTOM: return customStages + " shooting stages; " + (customPerMiss > 0
                    ? "each miss adds " + customPerMiss + " s to the time." : "a penalty loop per miss (already in the ski time).")
                    + (timedLaps ? " Each lap is timed." : "");
            default:
                Biathlon b = t.biathlon;
                StringBuilder bd = new StringBuilder();
                bd.append(b.stages).append(" shooting stages (").append(order(b)).append("); ");
                // 60 s prints as "1:00"; any other value is written after "0:", so 45 prints as
                // "0:45".
                bd.append(b.secondsPerMiss > 0
                        ? "each miss adds " + (b.secondsPerMiss == 60 ? "1:00" : "0:" + b.secondsPerMiss) + " to the time."
                        : "a 150 m penalty loop per miss (already in the ski time).");
                bd.append(b == Biathlon.PURSUIT ? " Starts come from the sprint: Tools → Pursuit Starts From Sprint Results."
                        : b == Biathlon.MASS_START ? " Everyone starts together." : " Interval start.");
                // Uses the same lap count as result(), so the text matches the legs that OK
                // creates.
                bd.append(timedLaps ? " Each of the " + biathlonLaps(b) + " laps is timed." : " One finish time per racer.");
                return bd.toString();
        }
    }

    /**
     * Sprint has two stages; pursuit and mass start shoot prone twice before standing; the default
     * alternates prone and standing.
     */
    static String order(Biathlon b) {
        switch (b) {
            case SPRINT: return "prone, standing";
            case PURSUIT: case MASS_START: return "prone, prone, standing, standing";
            default: return "prone, standing, prone, standing";
        }
    }

    public static void apply(TorlaLorView view, List<String> legs, Biathlon b, int stages, int perMiss, boolean raceAge) {
        // Callers without a relay flag get a non-relay format.
        apply(view, legs, b, stages, perMiss, raceAge, false);
    }

    public static void apply(TorlaLorView view, List<String> legs, Biathlon b, int stages, int perMiss,
            boolean raceAge, boolean relay) {
        // Writes each setting into RaceFormat, then has the view rebuild its times from the new
        // format.
        RaceFormat.setLegs(legs);
        RaceFormat.setBiathlon(b, stages, perMiss);
        RaceFormat.setRaceAge(raceAge);
        RaceFormat.setRelay(relay);
        view.RebuildTimes();
    }

    /**
     * "Swim, , Bike," gives [Swim, Bike]: blank pieces are dropped and names trimmed; empty text
     * gives an empty list.
     */
    static List<String> parseLegs(String text) {
        List<String> out = new ArrayList<>();
        for (String leg : text.split(",")) {
            if (!leg.trim().isEmpty()) out.add(leg.trim());
        }
        return out;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Mutable: call sites append/prepend to the returned list.
        return new ArrayList<>(Arrays.asList(items));
    }

    static JLabel note(String text) {
        // Returns a label one point smaller than the default font, in a grey-blue color.
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(l.getFont().getSize2D() - 1f));
        l.setForeground(new Color(85, 95, 109));
        return l;
    }
}
