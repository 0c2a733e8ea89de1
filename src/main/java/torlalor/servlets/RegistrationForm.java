/*
 * Builds the HTML field set that both creates and edits a racer, and writes a posted form back
 * into a racer's row of the all-runners table model. fields renders inputs prefilled from a row
 * array, and a null row gives an empty form. save and birthdayParam read the same parameter names
 * that fields emits: firstname, lastname, bib, event, team, shirt, email, month/day/year or age,
 * sex, counter, paid and waiver. Each optional input is emitted or written only when
 * WebFields.shows reports its column, so a hidden column is neither rendered nor overwritten.
 */
package torlalor.servlets;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;
import torlalor.UndoableTableModel;
import torlalor.scoring.TeamScorer;

/** Shared field set for the registration forms. */
final class RegistrationForm {
    private RegistrationForm() {
    }

    /**
     * Birthday and age share one slot. If the birthday column is shown it wins and the age input
     * is never emitted. Sex and the check boxes are placed outside the grid div.
     */
    static String fields(Racers r, Object[] row) {
        StringBuilder s = new StringBuilder();
        s.append("<div class=\"form-grid\">");
        text(s, "First name", "firstname", Racers.get(row, ColumnIndex.FIRSTNAME), 40, true);
        text(s, "Last name", "lastname", Racers.get(row, ColumnIndex.LASTNAME), 40, true);
        // The bib is the only text input without the required attribute. Its maxlength of 9 caps
        // what the browser will post.
        text(s, "Bib", "bib", Racers.get(row, ColumnIndex.BIB_NUMBER), 9, false);
        select(s, "Event", "event", r.events, Racers.get(row, ColumnIndex.EVENT));
        if (r.hasTeams) {
            select(s, "Team", "team", r.teams, Racers.get(row, ColumnIndex.TEAM));
        }
        // A configured shirt column with an empty list of sizes still gets no select, because it
        // would have no options to offer.
        if (WebFields.shows(ColumnIndex.SHIRT_SIZE) && r.shirts.length > 0) {
            select(s, "Shirt size", "shirt", r.shirts, Racers.get(row, ColumnIndex.SHIRT_SIZE));
        }
        if (WebFields.shows(ColumnIndex.EMAIL)) {
            s.append("<label class=\"field\"><span class=\"field-label\">E-mail</span>"
                + "<input type=\"email\" name=\"email\" maxlength=\"80\" value=\"")
                .append(WebUi.esc(Racers.get(row, ColumnIndex.EMAIL))).append("\"></label>");
        }
        if (WebFields.shows(ColumnIndex.BIRTHDAY)) {
            birthday(s, Racers.get(row, ColumnIndex.BIRTHDAY));
        } else if (WebFields.shows(ColumnIndex.AGE)) {
            s.append("<label class=\"field\"><span class=\"field-label\">Age</span>"
                + "<input type=\"number\" name=\"age\" min=\"0\" max=\"120\" value=\"")
                .append(WebUi.esc(Racers.get(row, ColumnIndex.AGE))).append("\"></label>");
        }
        s.append("</div>");
        // Matching is case-insensitive, so a stored "MALE" still checks the Male button. Any other
        // value leaves both buttons unchecked.
        boolean male = "male".equalsIgnoreCase(Racers.get(row, ColumnIndex.SEX));
        boolean female = "female".equalsIgnoreCase(Racers.get(row, ColumnIndex.SEX));
        // Putting required on one radio of the group makes the whole group required in HTML, so
        // the browser blocks submission until a sex is picked.
        s.append("<div class=\"field\"><span class=\"field-label\">Sex</span><div class=\"radio-row\">")
            .append("<label><input type=\"radio\" name=\"sex\" value=\"Female\"")
            .append(female ? " checked" : "").append(" required> Female</label>")
            .append("<label><input type=\"radio\" name=\"sex\" value=\"Male\"")
            .append(male ? " checked" : "").append("> Male</label>")
            .append("</div></div>");
        s.append("<div class=\"check-row\">");
        if (WebFields.shows(ColumnIndex.COUNTER)) {
            // The guard on row != null is what lets the new-registration page pass a null row and
            // get unchecked boxes.
            check(s, "counter", "X", "Counter", row != null && TeamScorer.isCounterValue(
                row[ColumnIndex.COUNTER.ordinal()]));
        }
        if (WebFields.shows(ColumnIndex.PAID)) {
            check(s, "paid", "True", "Paid", row != null && Racers.isTrue(row[ColumnIndex.PAID.ordinal()]));
        }
        if (WebFields.shows(ColumnIndex.WAIVER)) {
            check(s, "waiver", "True", "Waiver signed",
                row != null && Racers.isTrue(row[ColumnIndex.WAIVER.ordinal()]));
        }
        s.append("</div>");
        return s.toString();
    }

    private static void text(StringBuilder s, String label, String name, String value, int max,
                             boolean required) {
        s.append("<label class=\"field\"><span class=\"field-label\">").append(label).append("</span>"
            + "<input type=\"text\" name=\"").append(name).append("\" maxlength=\"").append(max)
            .append("\" value=\"").append(WebUi.esc(value)).append("\"")
            .append(required ? " required" : "").append("></label>");
    }

    /**
     * Options are matched to the stored value without regard to case, so "m" selects "M".
     */
    private static void select(StringBuilder s, String label, String name, String[] options,
                               String selected) {
        s.append("<label class=\"field\"><span class=\"field-label\">").append(label).append("</span>"
            + "<select name=\"").append(name).append("\">");
        boolean matched = false;
        for (String option : options) {
            boolean sel = option.equalsIgnoreCase(selected);
            matched |= sel;
            s.append("<option").append(sel ? " selected" : "").append(">")
                .append(WebUi.esc(option)).append("</option>");
        }
        // A stored value that is not in the option list gets an extra selected option. For
        // example, team "Old Team" missing from r.teams still appears and is posted back unchanged
        // instead of being replaced by the first option.
        if (!matched && !selected.isEmpty()) {
            s.append("<option selected>").append(WebUi.esc(selected)).append("</option>");
        }
        s.append("</select></label>");
    }

    /**
     * The browser posts value only when the box is ticked. save relies on this and treats a
     * missing parameter as unchecked.
     */
    private static void check(StringBuilder s, String name, String value, String label,
                              boolean on) {
        s.append("<label><input type=\"checkbox\" name=\"").append(name).append("\" value=\"")
            .append(value).append("\"").append(on ? " checked" : "").append("> ").append(label)
            .append("</label>");
    }

    /**
     * Indexed by month minus one, so month 3 shows "Mar".
     */
    private static final String[] MONTHS = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Expects month/day/year. "3/14/1980" preselects Mar, 14 and 1980. Any value that does not
     * split into exactly three parts, such as "1980-03-14", leaves all three at zero, so nothing
     * is preselected. Each select keeps an empty-valued placeholder first.
     */
    private static void birthday(StringBuilder s, String value) {
        String[] p = value.split("/");
        int month = 0;
        int day = 0;
        int year = 0;
        if (p.length == 3) {
            month = WebFields.toInt(p[0], 0);
            day = WebFields.toInt(p[1], 0);
            year = WebFields.toInt(p[2], 0);
        }
        s.append("<div class=\"field\"><span class=\"field-label\">Birthday</span>"
            + "<div class=\"birthday\"><select name=\"month\"><option value=\"\">Month</option>");
        for (int m = 1; m <= 12; m++) {
            s.append("<option value=\"").append(m).append("\"")
                .append(month == m ? " selected" : "").append(">")
                .append(MONTHS[m - 1]).append("</option>");
        }
        s.append("</select><select name=\"day\"><option value=\"\">Day</option>");
        for (int d = 1; d <= 31; d++) {
            s.append("<option").append(day == d ? " selected" : "").append(">").append(d)
                .append("</option>");
        }
        s.append("</select><select name=\"year\"><option value=\"\">Year</option>");
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Lists 111 years, newest first, from the current year back 110 years. A stored year
        // outside that span cannot be preselected.
        for (int y = thisYear; y >= thisYear - 110; y--) {
            s.append("<option").append(year == y ? " selected" : "").append(">").append(y)
                .append("</option>");
        }
        s.append("</select></div></div>");
    }

    /**
     * Returns {month, day, year}, or null when any part is missing, unparsable or out of range,
     * since a failed parse yields 0 and fails the check. Only ranges are tested. For example,
     * month=3, day=14, year=1980 gives {3, 14, 1980}, while year=1899 gives null.
     */
    static int[] birthdayParam(HttpServletRequest request) {
        int m = WebFields.toInt(request.getParameter("month"), 0);
        int d = WebFields.toInt(request.getParameter("day"), 0);
        int y = WebFields.toInt(request.getParameter("year"), 0);
        if (m < 1 || m > 12 || d < 1 || d > 31 || y < 1900) {
            return null;
        }
        return new int[] { m, d, y };
    }

    /** Writes the posted fields into the model row. */
    static void save(TorlaLorView rtv, int modelRow, HttpServletRequest request) {
        // Each text field passes through set, so a parameter absent from the post leaves its cell
        // as it was. The blocks that follow handle age, birthday and the check boxes, which need
        // their own rules.
        UndoableTableModel model = rtv.GetAllRunnersTableModel();
        set(model, request.getParameter("lastname"), modelRow, ColumnIndex.LASTNAME);
        set(model, request.getParameter("firstname"), modelRow, ColumnIndex.FIRSTNAME);
        set(model, request.getParameter("event"), modelRow, ColumnIndex.EVENT);
        set(model, request.getParameter("email"), modelRow, ColumnIndex.EMAIL);
        set(model, request.getParameter("sex"), modelRow, ColumnIndex.SEX);
        set(model, request.getParameter("bib"), modelRow, ColumnIndex.BIB_NUMBER);
        set(model, request.getParameter("shirt"), modelRow, ColumnIndex.SHIRT_SIZE);
        set(model, request.getParameter("team"), modelRow, ColumnIndex.TEAM);
        // A typed age is written only when the form showed the age input, which happens only when
        // the birthday is hidden. Anything other than blank or one to three digits, such as "12a",
        // is ignored and the old age is kept.
        if (!WebFields.shows(ColumnIndex.BIRTHDAY) && WebFields.shows(ColumnIndex.AGE)
            && request.getParameter("age") != null) {
            String raw = request.getParameter("age").trim();
            if (raw.isEmpty() || raw.matches("[0-9]{1,3}")) {
                model.setValueAt(raw, modelRow, ColumnIndex.AGE.ordinal());
            }
        }
        // An incomplete or out-of-range birthday makes birthdayParam return null, so the stored
        // birthday and age are left untouched.
        int[] birthday = birthdayParam(request);
        if (WebFields.shows(ColumnIndex.BIRTHDAY) && birthday != null) {
            // Stored without zero padding, for example "3/14/1980", which is the month/day/year
            // form that birthday parses when the form is shown again.
            model.setValueAt(birthday[0] + "/" + birthday[1] + "/" + birthday[2], modelRow,
                ColumnIndex.BIRTHDAY.ordinal());
            if (WebFields.shows(ColumnIndex.AGE)) {
                try {
                    // The race date is read as month/day/year. GregorianCalendar months are
                    // zero-based, hence the minus one on both dates. A malformed date throws
                    // NumberFormatException or ArrayIndexOutOfBoundsException, and the catch below
                    // absorbs either one.
                    String[] date = rtv.GetRaceSettings().GetRaceDate().split("/");
                    String age = String.valueOf(TorlaLorView.dateDifference(
                        new GregorianCalendar(Integer.valueOf(date[2]), Integer.valueOf(date[0]) - 1,
                            Integer.valueOf(date[1])).getTime(),
                        new GregorianCalendar(birthday[2], birthday[0] - 1, birthday[1]).getTime()));
                    model.setValueAt(age, modelRow, ColumnIndex.AGE.ordinal());
                } catch (RuntimeException ignored) {
                    // Unparsable race date: keep the birthday without deriving an age.
                }
            }
        }
        // An unticked box is absent from the post, so absence writes "False" rather than leaving
        // the old value in place.
        if (WebFields.shows(ColumnIndex.PAID)) {
            model.setValueAt(request.getParameter("paid") != null ? "True" : "False", modelRow,
                ColumnIndex.PAID.ordinal());
        }
        if (WebFields.shows(ColumnIndex.WAIVER)) {
            model.setValueAt(request.getParameter("waiver") != null ? "True" : "False", modelRow,
                ColumnIndex.WAIVER.ordinal());
        }
        if (WebFields.shows(ColumnIndex.COUNTER)) {
            // Any counter value other than exactly "X" clears the cell.
            model.setValueAt("X".equals(request.getParameter("counter")) ? "X" : "",
                modelRow, ColumnIndex.COUNTER.ordinal());
        }
    }

    /**
     * Skips null values and hidden columns, and trims the text before storing it.
     */
    private static void set(UndoableTableModel model, String value, int row, ColumnIndex col) {
        if (value != null && WebFields.shows(col)) {
            model.setValueAt(value.trim(), row, col.ordinal());
        }
    }
}
