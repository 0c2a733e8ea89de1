/*
 * Gives every column the same comparator. It walks both strings together, comparing runs of ASCII
 * digits by value and other characters one at a time in lower case.
 */
package torlalor;

import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts every column in natural order: numbers inside the text by value, so "2" comes before
 * "10"; letters ignore case.
 */
public class NaturalRowSorter<M extends TableModel> extends TableRowSorter<M> {

    public static final Comparator<String> NATURAL = NaturalRowSorter::compareNatural;

    public NaturalRowSorter(M model) {
        super(model);
    }

    /** Cells reach the comparator as their strings, since the model's columns are of class Object. */
    @Override
    public Comparator<?> getComparator(int column) {
        return NATURAL;
    }

    private static int compareNatural(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            // Example: a2 against a10 compares 2 with 10, so a2 comes first.
            if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
                int si = i, sj = j;
                while (i < a.length() && isDigit(a.charAt(i))) i++;
                while (j < b.length() && isDigit(b.charAt(j))) j++;
                // Strips leading zeros but keeps the last digit, so 007 becomes 7 and 000 becomes
                // 0; digit runs of any length compare as text, so nothing overflows.
                String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                // Without leading zeros the longer run of digits is the bigger number.
                int c = na.length() != nb.length() ? Integer.compare(na.length(), nb.length()) : na.compareTo(nb);
                if (c != 0) return c;
            } else {
                int c = Character.compare(Character.toLowerCase(a.charAt(i)), Character.toLowerCase(b.charAt(j)));
                if (c != 0) return c;
                i++;
                j++;
            }
        }
        // Once no difference is found, the shorter remainder sorts first (ab before abc); a full
        // tie falls back to plain string order, so 07 sorts before 7 and A before a.
        int c = Integer.compare(a.length() - i, b.length() - j);
        return c != 0 ? c : a.compareTo(b);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
