/*
 * Works between the racer table model and the website's DNS list, reading cells by ColumnIndex
 * ordinal. apply compares the website's DNS racer ids with each row's time cell, writes DNS into
 * empty time cells and reports the rows that disagree. The caller can then pass appOnlyRows to
 * clearDns. uuids and racers only read the table, giving the ids and the roster sent to the
 * website.
 */
package torlalor.web;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

import torlalor.FinishStatus;
import torlalor.TorlaLorView.ColumnIndex;

/** The table side of the website sync: racer ids, the website's DNS marks and the roster sent. */
public final class WebDnsSync {

    private WebDnsSync() {}

    /**
     * Model column of the race time, where a DNS mark lives; cell with RACE_TIME reads this same
     * column.
     */
    static final int TIME = ColumnIndex.RACE_TIME.ordinal();

    /** What apply found; names read "First Last (#bib)". */
    public static final class Result {
        /** Marked DNS here because the website has them DNS. */
        public final List<String> marked = new ArrayList<>();
        /** DNS on the website but with a time (or DNF) here; left as is. */
        public final List<String> haveTime = new ArrayList<>();
        /** DNS here but not on the website, and their model rows. */
        public final List<String> appOnly = new ArrayList<>();
        /**
         * Row indexes that match the appOnly entries one for one; they are model rows, so they
         * hold only while the table's rows stay as they were.
         */
        public final List<Integer> appOnlyRows = new ArrayList<>();

        public boolean anything() {
            return !marked.isEmpty() || !haveTime.isEmpty() || !appOnly.isEmpty();
        }
    }

    static String cell(TableModel m, int row, ColumnIndex c) {
        Object v = m.getValueAt(row, c.ordinal());
        // Null becomes empty and other values become trimmed text, so a cell of spaces counts as
        // empty.
        return v == null ? "" : String.valueOf(v).trim();
    }

    static String uuid(TableModel m, int row) {
        String id = cell(m, row, ColumnIndex.UUID);
        // A cell holding the text null counts as no id, just like an empty one.
        return id.equals("null") ? "" : id;
    }

    static String name(TableModel m, int row) {
        String bib = cell(m, row, ColumnIndex.BIB_NUMBER);
        // First and last names are trimmed together, so a missing name leaves no stray space:
        // "Ann", "" and bib 12 give "Ann (#12)". With no names but a bib, the result is still not
        // empty.
        return (cell(m, row, ColumnIndex.FIRSTNAME) + " " + cell(m, row, ColumnIndex.LASTNAME)).trim()
                + (bib.isEmpty() ? "" : " (#" + bib + ")");
    }

    /** The racer ids in the table, in row order; rows without one are left out. */
    public static List<String> uuids(TableModel m) {
        List<String> out = new ArrayList<>();
        for (int row = 0; row < m.getRowCount(); row++) {
            if (!uuid(m, row).isEmpty()) out.add(uuid(m, row));
        }
        return out;
    }

    /** Marks DNS the racers the website has DNS and who have no result here. */
    public static Result apply(TableModel m, List<String> dnsUuids) {
        // The set gives constant-time lookups and folds any duplicate ids from the website.
        Set<String> web = new HashSet<>(dnsUuids);
        Result r = new Result();
        for (int row = 0; row < m.getRowCount(); row++) {
            String id = uuid(m, row);
            if (id.isEmpty()) continue;
            boolean dns = FinishStatus.isDns(m.getValueAt(row, TIME));
            if (web.contains(id) && !dns) {
                // A row already holding a time or a DNF keeps it and is only reported; a DNS mark
                // is written only into an empty time cell.
                if (cell(m, row, ColumnIndex.RACE_TIME).isEmpty()) {
                    m.setValueAt("DNS", row, TIME);
                    r.marked.add(name(m, row));
                } else {
                    r.haveTime.add(name(m, row));
                }
            } else if (!web.contains(id) && dns) {
                r.appOnly.add(name(m, row));
                r.appOnlyRows.add(row);
            }
        }
        return r;
    }

    /** Clears the DNS mark of these model rows. */
    public static void clearDns(TableModel m, List<Integer> rows) {
        // Writing empty text removes the mark; the rows must still be the ones apply reported.
        for (int row : rows) m.setValueAt("", row, TIME);
    }

    /** The roster as the website takes it: one map per named racer. */
    public static List<Map<String, Object>> racers(TableModel m) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int row = 0; row < m.getRowCount(); row++) {
            // Rows with neither a name nor a bib are skipped; a named row without an id is still
            // sent, with an empty uuid.
            if (name(m, row).isEmpty()) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("uuid", uuid(m, row));
            r.put("first", cell(m, row, ColumnIndex.FIRSTNAME));
            r.put("last", cell(m, row, ColumnIndex.LASTNAME));
            r.put("sex", cell(m, row, ColumnIndex.SEX));
            r.put("age", cell(m, row, ColumnIndex.AGE));
            r.put("birthday", cell(m, row, ColumnIndex.BIRTHDAY));
            r.put("team", cell(m, row, ColumnIndex.TEAM));
            r.put("bib", cell(m, row, ColumnIndex.BIB_NUMBER));
            r.put("event", cell(m, row, ColumnIndex.EVENT));
            r.put("dns", FinishStatus.isDns(m.getValueAt(row, TIME)));
            out.add(r);
        }
        return out;
    }
}
