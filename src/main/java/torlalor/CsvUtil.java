/*
 * Splits one CSV record from a reader, reading further lines while a quoted field is still open,
 * and turns single values back into fields with escape. Reading and writing share the same quoting
 * rule: a leading quote opens a field and a doubled quote stands for one quote.
 */
package torlalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading and writing comma separated values with quoted fields.
 */
public final class CsvUtil {

    private CsvUtil() {
    }

    /**
     * The next record, or null at the end. A field that starts with a quote may hold commas,
     * doubled quotes and line breaks (kept as "\n").
     */
    public static String[] readRecord(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) return null;
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Trace: the lines a,"b,""c and d" give two fields, a and then b,"c with a line break
        // before d.
        for (int i = 0; ; i++) {
            if (i == line.length()) {
                // An open quote at the end of input ends the record with the field as read so far.
                String next = quoted ? in.readLine() : null;
                if (next == null) break;
                field.append('\n');
                line = next;
                // Set to -1 because the loop's i++ runs before the next character is read, so
                // reading restarts at 0.
                i = -1;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line yields one empty field, which isBlank
        // reports as blank.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /** True when every field is empty or spaces. */
    public static boolean isBlank(String[] record) {
        for (String f : record) {
            if (!f.trim().isEmpty()) return false;
        }
        return true;
    }

    /** The value as one CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break. */
    public static String escape(Object value) {
        String s = value == null ? "" : value.toString();
        // A carriage return also triggers quoting, so such a value stays within one field.
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
