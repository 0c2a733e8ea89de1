/*
 * Small helpers: field visibility follows the current sport's hidden columns, and toInt parses
 * request numbers with a fallback.
 */
package torlalor.servlets;

import torlalor.Sport;
import torlalor.TorlaLorView.ColumnIndex;

/** Which racer fields the web forms show, following the columns the current sport shows. */
final class WebFields {
    private WebFields() {
    }

    static boolean shows(ColumnIndex column) {
        return !Sport.current().hides(column);
    }

    /** The trimmed number, or fallback when s is null or not a whole number. */
    static int toInt(String s, int fallback) {
        try {
            // " 7 " gives 7, while "7.5" or "" gives the fallback.
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
