/*
 * Classifies a cell by trimming its text and comparing case-insensitively, so " dnf " counts as
 * DNF; any other non-blank text counts as finished.
 */
package torlalor;

/**
 * The finish status held in a RACE_TIME cell: a time, blank, "DNS" (did not start) or "DNF" (did
 * not finish).
 */
public final class FinishStatus {

    private FinishStatus() {
    }

    public static boolean isDns(Object cell) {
        return is(cell, "DNS");
    }

    public static boolean isDnf(Object cell) {
        return is(cell, "DNF");
    }

    /** True for null, blank, DNS and DNF. */
    public static boolean notFinished(Object cell) {
        return cell == null || cell.toString().trim().isEmpty() || isDns(cell) || isDnf(cell);
    }

    /**
     * A null cell matches no status.
     */
    private static boolean is(Object cell, String status) {
        return cell != null && status.equalsIgnoreCase(cell.toString().trim());
    }
}
