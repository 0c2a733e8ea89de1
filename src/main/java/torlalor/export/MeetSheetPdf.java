/*
 * Builds a printable meet sheet as raw PDF bytes without any PDF library. bytes walks each
 * division, and division lays out a title block, an optional status caption and a yellow-headed
 * ten-column roster, then hands off to details for the per-skier extra table. Every drawing call
 * appends PDF operators to the current page of a shared Pdf buffer, and only layout code adds
 * pages. Footers carrying "Page n of m" are stamped in a second pass once the page count is known.
 * Pdf.output then wraps the fonts, info and compressed page streams into numbered objects with a
 * byte-offset cross-reference table.
 */
package torlalor.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Renders a {@link MeetSheetExporter.Meet} as a self-contained PDF sheet — one page per division
 * (continued onto further pages as needed), with a yellow table header, skier rows and, for results,
 * a shooting/penalty or leg-time table. Text uses the built-in Helvetica family (WinAnsi), and page
 * streams are FlateDecode-compressed, so output is small. No PDF library dependency.
 */
public final class MeetSheetPdf {

    // Page and table geometry (points; origin top-left, y grows down).
    static final float W = 612, H = 792, LEFT = 36, RIGHT = 576, TOP = 40, BOTTOM = 746;
    /**
     * Height of a body row; the yellow header rows use a fixed 18 instead.
     */
    static final float ROW = 15f;
    static final float FONT = 9.5f;
    /**
     * Colours are PDF RGB operand strings, written directly before an rg operator.
     */
    static final String BLACK = "0 0 0";
    static final String GREY = "0.4 0.4 0.4";

    /**
     * Static utility; never instantiated.
     */
    private MeetSheetPdf() { }

    /**
     * The document is fully rendered in memory by bytes and written in one call;
     * try-with-resources closes the stream even if the write fails.
     */
    public static void write(File file, MeetSheetExporter.Meet meet) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes(meet));
        }
    }

    public static byte[] bytes(MeetSheetExporter.Meet meet) {
        Pdf pdf = new Pdf();
        List<MeetSheetExporter.Division> divisions = meet.divisions;
        // With no divisions, one empty placeholder named "Results" is rendered, so the layout loop
        // still runs once and the document gets a page.
        if (divisions.isEmpty()) {
            MeetSheetExporter.Division division = new MeetSheetExporter.Division();
            division.name = "Results";
            divisions = new ArrayList<>();
            divisions.add(division);
        }
        for (MeetSheetExporter.Division division : divisions) {
            division(pdf, meet, division);
        }
        // Falls back to the current time when generatedAt is null, matching the fallback used for
        // the provisional caption.
        String stamp = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
                .format(meet.generatedAt != null ? meet.generatedAt : new Date());
        // The second pass switches pdf.page back to each earlier page so footers land on every
        // page; this has to run after all divisions, because the total in "of m" is only known
        // then. Baseline 766 sits below BOTTOM (746), clear of table rows.
        for (int p = 0; p < pdf.pages.size(); p++) {
            pdf.page = p;
            pdf.text(LEFT, 766, "Acme Chrono · " + stamp, 7.5f, Font.REGULAR, 'L', GREY);
            pdf.text(RIGHT, 766, "Page " + (p + 1) + " of " + pdf.pages.size(), 7.5f, Font.REGULAR, 'R', GREY);
        }
        return pdf.output(title(meet));
    }

    static String title(MeetSheetExporter.Meet meet) {
        // For example, a null raceName in FINAL mode gives " Final Results", which trim reduces to
        // "Final Results".
        String kind = meet.mode == MeetSheetExporter.Mode.START ? "Start Sheet"
                : meet.mode == MeetSheetExporter.Mode.PROVISIONAL ? "Provisional Results" : "Final Results";
        return ((meet.raceName == null ? "" : meet.raceName) + " " + kind).trim();
    }

    // ---- Column geometry ---------------------------------------------------
    /** Proportional x-boundaries for the {@code MeetSheetExporter.WIDTHS}, starting at the left margin. */
    static float[] colX() {
        double sum = 0;
        for (double w : MeetSheetExporter.WIDTHS) sum += w;
        float[] x = new float[MeetSheetExporter.WIDTHS.length + 1];
        x[0] = LEFT;
        for (int i = 0; i < MeetSheetExporter.WIDTHS.length; i++) {
            // Each boundary adds the column's share of the 540pt usable width; for example, widths
            // {1, 3} give 36, 171, 576. The table code reads x[0]..x[10], so it needs at least ten
            // widths.
            x[i + 1] = x[i] + (float) (MeetSheetExporter.WIDTHS[i] / sum * (RIGHT - LEFT));
        }
        return x;
    }

    // ---- One division ------------------------------------------------------
    static void division(Pdf pdf, MeetSheetExporter.Meet meet, MeetSheetExporter.Division division) {
        float[] x = colX();
        String title = (division.name + " " + (meet.raceName == null ? "" : meet.raceName)).trim();
        // Each division starts on a fresh page, and every later draw call goes there until another
        // addPage.
        pdf.addPage();

        // Event name and HOSTED BY line in italics.
        pdf.text(LEFT, rowBase(1), title, 13, Font.ITALIC, 'L', BLACK);
        if (meet.hostedBy != null && !meet.hostedBy.trim().isEmpty()) {
            pdf.text(LEFT, rowBase(2), "HOSTED BY " + meet.hostedBy.trim().toUpperCase(Locale.ROOT),
                    13, Font.ITALIC, 'L', BLACK);
        }
        // Team lines start at row 3, under the title (row 1) and the HOSTED BY line (row 2), one
        // row per team; a team's total is centred between x[3] and x[4] when results are shown.
        int row = 3;
        for (MeetSheetExporter.TeamLine line : division.teams) {
            pdf.text(x[2], rowBase(row), line.team, 11, Font.REGULAR, 'L', BLACK);
            if (meet.mode != MeetSheetExporter.Mode.START && line.total != null) {
                pdf.text((x[3] + x[4]) / 2f, rowBase(row), String.valueOf(line.total), 11, Font.REGULAR, 'C', BLACK);
            }
            row++;
        }
        if (meet.raceDate != null) {
            pdf.text(LEFT, rowBase(5), new SimpleDateFormat("d-MMM-yy", Locale.US).format(meet.raceDate),
                    10.5f, Font.BOLD, 'L', BLACK);
        }
        // The table starts at row 11 or later, or two rows after the last team line if that is
        // lower. For example, 8 teams give max(11, 13) = 13. The status caption sits one row above
        // it.
        int headerRow = Math.max(11, 3 + division.teams.size() + 2);
        // FINAL mode yields an empty caption, so no line is drawn above the table.
        String caption = meet.mode == MeetSheetExporter.Mode.START ? "START LIST"
                : meet.mode == MeetSheetExporter.Mode.PROVISIONAL
                ? "PROVISIONAL RESULTS as of "
                + new SimpleDateFormat("h:mm a", Locale.US).format(meet.generatedAt != null ? meet.generatedAt : new Date())
                + " (not final)" : "";
        if (!caption.isEmpty()) {
            pdf.text(LEFT, rowBase(headerRow - 1), caption, 10.5f, Font.BOLD, 'L', BLACK);
        }

        // Table header.
        float y = rowTop(headerRow);
        header(pdf, x, y);

        // Skips the 18pt header row so the first body row sits directly beneath it.
        y += 18;
        List<MeetSheetExporter.SkierRow> rows = MeetSheetExporter.ordered(division.skiers, meet.mode);
        for (int i = 0; i < rows.size(); i++) {
            // Breaks when the row would end past BOTTOM; a row at y = 731 ends exactly at 746 and
            // still fits, while one at 732 moves to a new page.
            if (y + ROW > BOTTOM) {
                pdf.addPage();
                pdf.text(LEFT, TOP + 12, title + " (continued)", 12, Font.ITALIC, 'L', BLACK);
                // The continuation heading's baseline is at 52, and the repeated header starts at
                // 64.
                y = TOP + 24;
                header(pdf, x, y);
                y += 18;
            }
            String[] cells = cells(meet, rows.get(i));
            // Exactly ten columns, matching both the cells array and the header() loop; empty
            // cells still get their border.
            for (int c = 0; c < 10; c++) {
                pdf.rect(x[c], y, x[c + 1] - x[c], ROW);
                if (cells[c].isEmpty()) continue;
                // Leaves 2pt of padding on each side of the text.
                float cw = x[c + 1] - x[c] - 4f;
                String text = pdf.fit(cells[c], FONT, cw, Font.REGULAR);
                if (c == 0 || c == 1) { // name and counter columns: left aligned
                    pdf.text(x[c] + 2, y + ROW - 4.2f, text, FONT, Font.REGULAR, 'L', BLACK);
                } else {
                    pdf.text((x[c] + x[c + 1]) / 2f, y + ROW - 4.2f, text, FONT, Font.REGULAR, 'C', BLACK);
                }
            }
            // The thicker 0.6pt rule is drawn 1.5pt below the last row's border, so it marks the
            // end of the table.
            if (i == rows.size() - 1) { // heavier bottom rule at the end of the table
                pdf.line(x[0], y + ROW + 1.5f, x[10], y + ROW + 1.5f, 0.6f);
            }
            y += ROW;
        }
        // The detail table starts 14pt below the roster and reuses the title for its own
        // continuation headings.
        details(pdf, meet, rows, title, y + 14);
    }

    /**
     * Per-skier detail table under the roster: leg times when the meet has leg names, otherwise
     * shooting and penalties. Omitted on start sheets or when there are no extra columns or no rows.
     */
    static void details(Pdf pdf, MeetSheetExporter.Meet meet, List<MeetSheetExporter.SkierRow> rows,
                        String title, float y) {
        // Start sheets never get a detail table, whatever extraHeaders would return.
        List<String> extra = meet.mode == MeetSheetExporter.Mode.START ? new ArrayList<String>()
                : meet.extraHeaders();
        if (extra.isEmpty() || rows.isEmpty()) return;
        // Column order is Name, Bib #, each extra header, then Total.
        String[] heads = new String[extra.size() + 3];
        heads[0] = "Name";
        heads[1] = "Bib #";
        for (int i = 0; i < extra.size(); i++) heads[2 + i] = extra.get(i);
        heads[heads.length - 1] = "Total";
        float[] x = new float[heads.length + 1];
        final float nameW = 140.4f; // wider name column
        x[0] = LEFT;
        // The name column is fixed, and the rest share the remainder equally; with two extras
        // (five columns), each gets (540 − 140.4) / 4 = 99.9pt.
        float colWidth = (RIGHT - LEFT - nameW) / (heads.length - 1);
        x[1] = LEFT + nameW;
        for (int c = 2; c <= heads.length; c++) x[c] = x[c - 1] + colWidth;
        // Needs about 30pt for the caption and header; otherwise the table starts on a new page.
        if (y + 30 > BOTTOM) {
            pdf.addPage();
            pdf.text(LEFT, TOP + 12, title + " (continued)", 12, Font.ITALIC, 'L', BLACK);
            y = TOP + 24;
        }
        pdf.text(LEFT, y - 3, meet.legNames.isEmpty() ? "Shooting and penalties" : "Leg times",
                10.5f, Font.BOLD, 'L', BLACK);
        // The header is drawn 2pt below y, and the first row starts at y + 20 (18pt header plus
        // that 2pt).
        detailHeader(pdf, x, heads, y + 2);
        y += 20;
        for (MeetSheetExporter.SkierRow r : rows) {
            if (y + ROW > BOTTOM) {
                pdf.addPage();
                pdf.text(LEFT, TOP + 12, title + " (continued)", 12, Font.ITALIC, 'L', BLACK);
                y = TOP + 24;
                detailHeader(pdf, x, heads, y);
                y += 18;
            }
            List<Object> values = meet.extraCells(r);
            String[] cells = new String[heads.length];
            cells[0] = r.name;
            cells[1] = r.bib == null ? "" : r.bib;
            for (int i = 0; i < values.size(); i++) {
                Object v = values.get(i);
                // Double values are shown as times with tenths, null as blank, and anything else
                // by String.valueOf. Slots beyond values.size() stay null, which the null check
                // below skips.
                cells[2 + i] = v instanceof Double ? hms((Double) v, true) : v == null ? "" : String.valueOf(v);
            }
            // A formatted total appears only for placed skiers with a total; otherwise the cell
            // shows DNF, then DNS, or stays blank.
            cells[heads.length - 1] = r.place != null && r.total != null ? hms(r.total.doubleValue(), true)
                    : r.dnf ? "DNF" : r.dns ? "DNS" : "";
            for (int c = 0; c < heads.length; c++) {
                pdf.rect(x[c], y, x[c + 1] - x[c], ROW);
                if (cells[c] == null || cells[c].isEmpty()) continue;
                String text = pdf.fit(cells[c], FONT, x[c + 1] - x[c] - 4f, Font.REGULAR);
                if (c == 0) pdf.text(x[c] + 2, y + ROW - 4.2f, text, FONT, Font.REGULAR, 'L', BLACK);
                else pdf.text((x[c] + x[c + 1]) / 2f, y + ROW - 4.2f, text, FONT, Font.REGULAR, 'C', BLACK);
            }
            y += ROW;
        }
    }

    static void detailHeader(Pdf pdf, float[] x, String[] heads, float y) {
        // The yellow fill is painted first, so the borders and bold text drawn afterwards appear
        // on top of it.
        pdf.fill(x[0], y, x[heads.length] - x[0], 18, "1 1 0");
        for (int c = 0; c < heads.length; c++) {
            pdf.rect(x[c], y, x[c + 1] - x[c], 18);
            // Baseline at y + 12.5, inside the 18pt header row.
            pdf.text((x[c] + x[c + 1]) / 2f, y + ROW - 2.5f,
                    pdf.fit(heads[c], FONT, x[c + 1] - x[c] - 2f, Font.BOLD), FONT, Font.BOLD, 'C', BLACK);
        }
    }

    static void header(Pdf pdf, float[] x, float y) {
        // Same fill-then-border order as detailHeader, over the fixed ten roster columns.
        pdf.fill(x[0], y, x[10] - x[0], 18, "1 1 0");
        for (int c = 0; c < 10; c++) {
            pdf.rect(x[c], y, x[c + 1] - x[c], 18);
            String head = MeetSheetExporter.HEADERS[c];
            // A blank heading still gets its border but no text.
            if (!head.isEmpty()) {
                pdf.text((x[c] + x[c + 1]) / 2f, y + ROW - 2.5f,
                        pdf.fit(head, FONT, x[c + 1] - x[c] - 2f, Font.BOLD), FONT, Font.BOLD, 'C', BLACK);
            }
        }
    }

    // ---- Text/row helpers --------------------------------------------------
    static float rowTop(int row) { return TOP + (row - 1) * 13.5f; } // leading 13.5pt

    /**
     * For example, row 1 has its top at 40 and its baseline at 51.
     */
    static float rowBase(int row) { return rowTop(row) + 11; } // baseline sits ~11pt into the row

    /** One table row's ten display cells. */
    static String[] cells(MeetSheetExporter.Meet meet, MeetSheetExporter.SkierRow r) {
        String[] c = new String[10];
        Arrays.fill(c, "");
        // A skier counts as finished exactly when a place is set.
        boolean finished = r.place != null;
        c[0] = r.name;
        c[1] = r.counter ? "x" : "";
        c[2] = r.team;
        Integer bib = MeetSheetExporter.parseInt(r.bib == null ? "" : r.bib);
        // Shows parseInt's numeric form when it yields one, and the raw bib text otherwise.
        c[3] = bib != null ? String.valueOf(bib) : (r.bib == null ? "" : r.bib);
        c[4] = r.timeOut == null ? "" : hms(r.timeOut.doubleValue(), false);
        // DNS takes precedence and applies in every mode, including start sheets, unless the skier
        // has a place.
        if (r.dns && !finished) {
            c[6] = "DNS";
        } else if (meet.mode != MeetSheetExporter.Mode.START) {
            if (r.dnf && !finished) {
                c[6] = "DNF";
            } else if (finished) {
                // Result columns 5, 6, 8 and 9 are filled only for placed skiers outside START
                // mode; column 7 is always blank here.
                c[5] = r.timeIn == null ? "" : hms(r.timeIn.doubleValue(), true);
                c[6] = r.total == null ? "" : hms(r.total.doubleValue(), true);
                c[8] = String.valueOf(r.place);
                c[9] = r.counterPlace == null ? "" : String.valueOf(r.counterPlace);
            } else if (meet.mode == MeetSheetExporter.Mode.FINAL) {
                c[6] = "DNS";
            }
        }
        return c;
    }

    /** Formats a duration in seconds as {@code h:MM:SS} (rounded to whole seconds) or {@code h:MM:SS.t}. */
    public static String hms(double seconds, boolean tenths) {
        if (tenths) {
            // Works in tenths to avoid rounding twice; 3725.44 s gives t = 37254, which formats as
            // 1:02:05.4, and without tenths as 1:02:05. Hours are not wrapped.
            long t = Math.round(seconds * 10);
            return t / 36000 + ":" + two(t / 600 % 60) + ":" + two(t / 10 % 60) + "." + (t % 10);
        }
        long s = Math.round(seconds);
        return s / 3600 + ":" + two(s / 60 % 60) + ":" + two(s % 60);
    }

    /**
     * Zero-pads values 0–9 to two digits for minutes and seconds.
     */
    static String two(long n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /** The three Helvetica styles used. */
    enum Font {
        /**
         * These refs must match the /F1, /F2 and /F3 keys in each page's font resources written by
         * output.
         */
        REGULAR("F1"), BOLD("F2"), ITALIC("F3");

        final String ref;

        Font(String ref) { this.ref = ref; }
    }

    /**
     * Minimal single-file PDF writer with the three standard Helvetica fonts, WinAnsi encoding, and
     * FlateDecode-compressed page streams. All drawing coordinates are top-left-origin points; they are
     * flipped on output (PDF's origin is bottom-left).
     */
    static final class Pdf {
        // Helvetica widths for ASCII 32..126, in 1/1000 em.
        static final int[] HELV = {
                278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
                556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
                1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
                667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
                333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
                556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
        /**
         * Bold widths use the same indexing as HELV (character code minus 32).
         */
        static final int[] HELVB = {
                278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278, 278,
                556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611,
                975, 722, 722, 722, 722, 667, 611, 778, 722, 278, 556, 722, 611, 833, 722, 778,
                667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278, 333, 584, 556,
                333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611,
                611, 611, 389, 556, 333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584};

        /**
         * Used by escape to turn text into the single-byte codes that WinAnsiEncoding fonts
         * expect.
         */
        static final Charset WIN = Charset.forName("windows-1252");

        final List<StringBuilder> pages = new ArrayList<>();
        /**
         * Page size; ph is also used to flip top-down y values into PDF's bottom-up space.
         */
        float pw = W, ph = H;
        /**
         * Stays -1 until the first addPage, so a draw call needs a page to exist first.
         */
        int page = -1;

        void addPage() {
            pages.add(new StringBuilder());
            page = pages.size() - 1;
        }

        /**
         * Uses a fixed two decimals and Locale.ROOT so the decimal separator is always '.',
         * whatever the default locale.
         */
        static String num(float v) { return String.format(Locale.ROOT, "%.2f", v); }

        float width(String s, float size, Font font) {
            int[] widths = font == Font.BOLD ? HELVB : HELV;
            float w = 0;
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // Characters outside 32..126 are counted at 556 units. Italic text is measured
                // with the regular table, since only BOLD selects HELVB.
                w += ch >= 32 && ch <= 126 ? widths[ch - 32] : 556;
            }
            // Converts 1/1000-em units to points; for example, five unmapped characters at 10pt
            // measure 5 × 556 × 10 / 1000 = 27.8pt.
            return w * size / 1000f;
        }

        /** Truncates {@code s} with an ellipsis so it fits {@code maxW} points. */
        String fit(String s, float size, float maxW, Font font) {
            // Drops one character at a time until the text plus "..." fits. If nothing fits, the
            // result is "..." alone, which can still overflow maxW.
            if (width(s, size, font) <= maxW) return s;
            while (!s.isEmpty() && width(s + "...", size, font) > maxW) s = s.substring(0, s.length() - 1);
            // trim removes a space left dangling before the ellipsis.
            return s.trim() + "...";
        }

        /** Draws text at top-left (x, y) baseline, aligned L/C/R about x. */
        void text(float x, float yTop, String s, float size, Font font, char align, String color) {
            // For 'R' the text ends at x, for 'C' it is centred on x, and any other value starts
            // it at x.
            if (align != 'L') {
                float w = width(s, size, font);
                x -= align == 'R' ? w : w / 2f;
            }
            // Each call is its own BT/ET block that sets its colour and font again, so calls do
            // not depend on each other's state.
            pages.get(page).append("BT ").append(color).append(" rg /").append(font.ref).append(' ')
                    .append(num(size)).append(" Tf ").append(num(x)).append(' ').append(num(ph - yTop))
                    .append(" Td (").append(escape(s)).append(") Tj ET\n");
        }

        void rect(float x, float yTop, float w, float h) {
            // A 0.5pt black stroked border. The re operator takes the lower-left corner, hence ph
            // − yTop − h.
            pages.get(page).append("0 0 0 RG 0.5 w ").append(num(x)).append(' ').append(num(ph - yTop - h))
                    .append(' ').append(num(w)).append(' ').append(num(h)).append(" re S\n");
        }

        void fill(float x, float yTop, float w, float h, String rgb) {
            // A filled rectangle with no stroke, in the given RGB colour.
            pages.get(page).append(rgb).append(" rg ").append(num(x)).append(' ').append(num(ph - yTop - h))
                    .append(' ').append(num(w)).append(' ').append(num(h)).append(" re f\n");
        }

        void line(float x1, float y1, float x2, float y2, float width) {
            pages.get(page).append("0 0 0 RG ").append(num(width)).append(" w ").append(num(x1)).append(' ')
                    .append(num(ph - y1)).append(" m ").append(num(x2)).append(' ').append(num(ph - y2))
                    .append(" l S\n");
        }

        static String escape(String s) {
            // Line breaks become spaces so the text stays on one line inside the literal string.
            byte[] b = s.replace('\r', ' ').replace('\n', ' ').getBytes(WIN);
            StringBuilder out = new StringBuilder(b.length + 8);
            for (byte cb : b) {
                // Each byte maps to a char in 0..255, which latin() writes back as the same byte.
                char ch = (char) (cb & 0xff);
                // Backslash and parentheses are escaped so they cannot end or break the (...)
                // string literal.
                if (ch == '\\' || ch == '(' || ch == ')') out.append('\\');
                out.append(ch);
            }
            return out.toString();
        }

        byte[] output(String title) {
            // Object numbering: 1 catalog, 2 pages, 3..5 fonts, 6 info, then per page (stream, page).
            List<byte[]> objects = new ArrayList<>();
            objects.add(null); // #0 placeholder (objects are numbered from 1)
            objects.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
            objects.add(null); // #2 pages tree, filled below once kids are known
            objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
            objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
            objects.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Oblique /Encoding /WinAnsiEncoding >>"));
            // Info object 6, referenced from the trailer.
            objects.add(latin("<< /Title (" + escape(title) + ") /Producer (Acme Chrono) >>"));

            StringBuilder kids = new StringBuilder();
            for (StringBuilder content : pages) {
                // /Length must be the compressed byte count, since that is what sits between
                // stream and endstream.
                byte[] stream = deflate(latin(content.toString()));
                // Each page takes two objects, its content stream and then its page dictionary;
                // for the first page these are 7 and 8, for the second 9 and 10.
                int streamNum = objects.size();
                ByteArrayOutputStream streamObj = new ByteArrayOutputStream();
                write(streamObj, latin("<< /Length " + stream.length + " /Filter /FlateDecode >>\nstream\n"));
                write(streamObj, stream);
                write(streamObj, latin("\nendstream"));
                objects.add(streamObj.toByteArray());
                objects.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(pw) + " " + num(ph)
                        + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R /F3 5 0 R >> >> /Contents "
                        + streamNum + " 0 R >>"));
                // Kids reference the page dictionary, which is always the stream number plus one.
                kids.append((streamNum + 1)).append(" 0 R ");
            }
            // The placeholder at index 2 is filled only now, because the kids list and page count
            // are known only after the loop.
            objects.set(2, latin("<< /Type /Pages /Kids [" + kids.toString().trim() + "] "
                    + "/Count " + pages.size() + " >>"));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(out, latin("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
            int[] offsets = new int[objects.size()];
            for (int i = 1; i < objects.size(); i++) {
                // Records the byte offset of each "n 0 obj" line; the xref table must point at
                // these exact positions.
                offsets[i] = out.size();
                write(out, latin(i + " 0 obj\n"));
                write(out, objects.get(i));
                write(out, latin("\nendobj\n"));
            }
            int xref = out.size();
            // Entry 0 is the standard free-list head. Every entry is exactly 20 bytes, as the
            // format requires.
            StringBuilder table = new StringBuilder("xref\n0 " + objects.size() + "\n0000000000 65535 f \n");
            for (int i = 1; i < objects.size(); i++) {
                table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
            }
            // /Size counts object 0 as well, and startxref gives the byte offset of the xref
            // keyword.
            table.append("trailer\n<< /Size ").append(objects.size()).append(" /Root 1 0 R /Info 6 0 R >>\n")
                    .append("startxref\n").append(xref).append("\n%%EOF\n");
            write(out, latin(table.toString()));
            return out.toByteArray();
        }

        /**
         * ISO-8859-1 maps chars 0–255 one-to-one to bytes, so content built from escape output
         * keeps its windows-1252 bytes.
         */
        static byte[] latin(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

        static void write(ByteArrayOutputStream out, byte[] b) { out.write(b, 0, b.length); }

        static byte[] deflate(byte[] raw) {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) compressed.write(buf, 0, deflater.deflate(buf));
            // Frees the Deflater's native memory right away instead of waiting for garbage
            // collection.
            deflater.end();
            return compressed.toByteArray();
        }
    }
}
