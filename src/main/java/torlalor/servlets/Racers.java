/*
 * Copies the race settings' choice lists and every runners table row into plain arrays inside one
 * event-thread call, so request threads can read and search the copy without touching Swing
 * models. Lookups go through get, which turns missing cells into empty text.
 */
package torlalor.servlets;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.swing.table.TableModel;

import torlalor.RaceSettings;
import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;

/** A copy of the runners table and the race's choice lists, taken on the event thread. */
final class Racers {
    String[] events;
    String[] teams;
    String[] shirts;
    boolean hasTeams;
    /** Every runner row in model order, each a copy of its cells. */
    final List<Object[]> rows = new ArrayList<Object[]>();

    private Racers() {
    }

    static Racers read(final TorlaLorView view) throws ServletException {
        return Edt.call(() -> {
            Racers r = new Racers();
            RaceSettings s = view.GetRaceSettings();
            r.events = strings(s.GetRaceTypes());
            r.teams = strings(s.GetTeamNames());
            r.shirts = strings(s.GetShirtSizes());
            r.hasTeams = WebUi.hasTeams(s);
            TableModel m = view.GetAllRunnersTableModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                Object[] row = new Object[m.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = m.getValueAt(i, c);
                }
                r.rows.add(row);
            }
            return r;
        });
    }

    /** The first row whose UUID is id, or null. */
    Object[] byUuid(String id) {
        for (Object[] row : rows) {
            // get never returns null, so a row with no UUID compares as "" and only matches an
            // empty id.
            if (get(row, ColumnIndex.UUID).equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static String[] strings(Object[] values) {
        // A null list gives an empty array, and a null element becomes the text "null" through
        // String.valueOf.
        String[] out = new String[values == null ? 0 : values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    /** The cell as text; "" for a null row or cell. */
    static String get(Object[] row, ColumnIndex column) {
        // A column index at or beyond the row's length also gives "", the same as a short row.
        Object v = row == null || column.ordinal() >= row.length ? null : row[column.ordinal()];
        return v == null ? "" : String.valueOf(v);
    }

    /** Paid and waiver cells hold a Boolean (desktop form) or the text "True"/"False". */
    static boolean isTrue(Object value) {
        // Text is trimmed and compared ignoring case: " TRUE " is true, while "yes", "1" or null
        // are false.
        return value instanceof Boolean b ? b : "true".equalsIgnoreCase(String.valueOf(value).trim());
    }
}
