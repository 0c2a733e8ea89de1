package torlalor.multisport;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.table.TableModel;

import torlalor.TorlaLorView;

/**
 * Two small conveniences for setting up race records:
 *
 * <ul>
 *   <li>add result tabs - for each event race you actually use, a
 *       "14 &amp; Under", "15-19", ... "90+" tab per sex for every age
 *       group that has records, with no hand-built age numbers;</li>
 *   <li>calculate each racers age from a Birthday column, using the
 *       races date - off the race date's year or the exact-birth-date
 *       version.</li>
 * </ul>
 */
public final class AgeGroups {

    private AgeGroups() {}

    /** The standard five-year age bands as {firstAge, lastAge, display}. */
    public static List<Object[]> groups() {
        // Seventeen bands: 0-14, then fifteen five-year bands from 15-19 to 85-89, then 90-110.
        List<Object[]> out = new ArrayList<>();
        out.add(new Object[] {0, 14, "14 & Under"});
        for (int start = 15; start < 90; start += 5) {
            out.add(new Object[] {start, start + 4, start + "-" + (start + 4)});
        }
        // Ages above 110 fall in no band and get no tab.
        out.add(new Object[] {90, 110, "90+"});
        return out;
    }

    /**
     * Add an event tab per race-type event and age band in use. Bands
     * that no racers fall into are skipped; tabs with an existing name
     * are left as they are. Returns the number of tabs added.
     */
    public static int addTabs(TorlaLorView view) {
        TableModel m = view.GetAllRunnersTableModel();
        List<String> existing = view.DivisionTabNames();
        int added = 0;
        for (Object o : view.GetRaceSettings().GetRaceTypes()) {
            String event = String.valueOf(o).trim();
            if (event.isEmpty()) {
                continue;
            }
            for (String sex : new String[] {"Female", "Male"}) {
                // A sorted set lets each band be tested with a single range query.
                TreeSet<Integer> ages = new TreeSet<>();
                for (int r = 0; r < m.getRowCount(); r++) {
                    if (!event.equalsIgnoreCase(String.valueOf(m.getValueAt(r,
                            TorlaLorView.ColumnIndex.EVENT.ordinal())).trim())
                            || !sex.equalsIgnoreCase(String.valueOf(m.getValueAt(r,
                            TorlaLorView.ColumnIndex.SEX.ordinal())).trim())) {
                        continue;
                    }
                    // Blank or non-numeric ages are skipped, not treated as zero.
                    try {
                        ages.add(Integer.parseInt(String.valueOf(m.getValueAt(r,
                                TorlaLorView.ColumnIndex.AGE.ordinal())).trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                for (Object[] g : groups()) {
                    int from = (int) g[0];
                    int to = (int) g[1];
                    // Both ends are inclusive: an age of 19 counts for 15-19, and an age of 20
                    // counts for 20-24.
                    if (ages.subSet(from, true, to, true).isEmpty()) {
                        continue;
                    }
                    // An event "Sprint" with female racers aged 17 yields the tab "Sprint Women
                    // 15-19".
                    String name = event + " "
                            + ("Female".equals(sex) ? "Women" : "Men") + " " + g[2];
                    // The name check is exact, while event and sex matching above ignore case.
                    if (existing.contains(name)) {
                        continue;
                    }
                    view.AddDivisionTab(name, "Male".equals(sex),
                            "Female".equals(sex), from, to,
                            new String[] {event});
                    // Adding the new name lets a repeated event in the race types skip the tabs it
                    // already produced.
                    existing.add(name);
                    added++;
                }
            }
        }
        return added;
    }

    /**
     * Put each racers age (re)calculated from the Birthday column and
     * the races date - yearOnly for the "race year minus birth year"
     * rule, otherwise the exact-birth-date age. Rows without a usable
     * birthday are left as they are. Refreshes the views and marks the
     * race unsaved when anything changed. Returns the number of rows
     * changed.
     */
    public static int setAgesFromBirthdays(TorlaLorView view, boolean yearOnly) {
        // The race date must split into three parts on "/" (MM/DD/YYYY); otherwise no row is
        // touched.
        String[] race = view.GetRaceSettings().GetRaceDate().split("/");
        if (race.length != 3) {
            return 0;
        }
        int changed = 0;
        TableModel m = view.GetAllRunnersTableModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            Integer age = age(String.valueOf(m.getValueAt(r,
                    TorlaLorView.ColumnIndex.BIRTHDAY.ordinal())), race, yearOnly);
            if (age == null) {
                continue;
            }
            String current = String.valueOf(m.getValueAt(r,
                    TorlaLorView.ColumnIndex.AGE.ordinal())).trim();
            // Only differing values are written, so the count, the refresh and the unsaved mark
            // reflect real changes.
            if (!String.valueOf(age).equals(current)) {
                m.setValueAt(String.valueOf(age), r,
                        TorlaLorView.ColumnIndex.AGE.ordinal());
                changed++;
            }
        }
        if (changed > 0) {
            view.RefreshFilterViews();
            view.MarkUnsaved();
        }
        return changed;
    }

    /**
     * An age from a MM/DD/YYYY birthday and the races MM/DD/YYYY date
     * ({month, day, year} arrays), or null when the birthday is
     * missing or not a date. yearOnly counts race year minus birth
     * year; otherwise the birthday must already have been reached in
     * the race year.
     */
    public static Integer age(String birthday, String[] race, boolean yearOnly) {
        String[] d = birthday == null ? new String[0] : birthday.trim().split("/");
        if (d.length != 3) {
            return null;
        }
        try {
            int byear = Integer.parseInt(d[2].trim());
            int bmonth = Integer.parseInt(d[0].trim());
            int bday = Integer.parseInt(d[1].trim());
            // A malformed race date also lands in the catch and returns null for every row.
            int ryear = Integer.parseInt(race[2].trim());
            int rmonth = Integer.parseInt(race[0].trim());
            int rday = Integer.parseInt(race[1].trim());
            // The day is checked only against 1-31, not against the month. A birth year after the
            // race year is rejected.
            if (byear < 1900 || byear > ryear || bmonth < 1 || bmonth > 12
                    || bday < 1 || bday > 31) {
                return null;
            }
            if (yearOnly) {
                return ryear - byear;
            }
            // Birth month 6, day 15, race month 6, day 14, 20 years apart: 19 here, 20 with
            // yearOnly.
            boolean beforeBirthday = rmonth < bmonth
                    || (rmonth == bmonth && rday < bday);
            return ryear - byear - (beforeBirthday ? 1 : 0);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
