package torlalor.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A multi-section table report: a title, a subtitle, and any number of titled sections (optional
 * notes plus a header row and body rows). It renders to PDF through {@link MeetSheetPdf} and to a
 * workbook through {@link XlsxWriter}. PDF pages turn landscape when any section has more than
 * eight columns; each workbook sheet does so for its own section.
 */
public final class Report {

    /** One titled block of the report. */
    public static final class Section {
        /** The section heading. */
        public String name = "";
        /** Lines printed under the heading before the table. May be empty. */
        public final List<String> notes = new ArrayList<String>();
        /** Column headers — empty for a freeform section that is notes only. */
        public String[] headers = new String[0];
        /** Body rows; missing or null cells print as blanks. */
        public final List<String[]> rows = new ArrayList<String[]>();
        /** Indices of rows to bold and shade. */
        public final List<Integer> boldRows = new ArrayList<Integer>();
        /** Columns (0-based) to left-align; everything else is centered. */
        public final List<Integer> leftColumns = new ArrayList<Integer>();
    }

    public String title = "";
    public String subtitle = "";
    public final List<Section> sections = new ArrayList<Section>();
    /** Shown in the footer of every page. */
    public Date generatedAt = new Date();

    /** True when the report has no table rows in any section (nothing to print). */
    public boolean isEmpty() {
        // Sections with only notes still count as empty.
        for (Section s : sections) if (!s.rows.isEmpty()) return false;
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PDF — MeetSheetPdf primitives, auto-orientation, repeated column headers
    // ─────────────────────────────────────────────────────────────────────────

    static final float ROW = 14, FONT = 8.5f;

    public byte[] pdf() {
        MeetSheetPdf.Pdf pdf = new MeetSheetPdf.Pdf();
        int maxCols = 0;
        for (Section s : sections) maxCols = Math.max(maxCols, s.headers.length);
        // Orientation is chosen once for the whole document, so one wide section turns every page
        // landscape.
        boolean landscape = maxCols > 8;                       // wide grid → landscape
        pdf.pw = landscape ? MeetSheetPdf.H : MeetSheetPdf.W;
        pdf.ph = landscape ? MeetSheetPdf.W : MeetSheetPdf.H;
        // In landscape this puts the right edge at 762 and the floor at 572.
        float margin = 30, right = pdf.pw - margin, bottom = pdf.ph - 40;   // body floor above the footer
        pdf.addPage();

        float y = 46;
        pdf.text(margin, y, title, 15, MeetSheetPdf.Font.BOLD, 'L', "0 0 0");
        y += 16;
        if (!subtitle.isEmpty()) {
            pdf.text(margin, y, subtitle, 10, MeetSheetPdf.Font.ITALIC, 'L', "0.4 0.4 0.4");
            y += 14;
        }

        for (Section s : sections) {
            float[] cols = columns(pdf, s, margin, right);
            /* Keep a section's heading + column header together with its first rows rather than
             * stranding them at the foot of a page; the body then flows page to page below. */
            int firstRows = Math.min(4, s.rows.size()) + 3 + s.notes.size();
            if (y + firstRows * ROW > bottom) { pdf.addPage(); y = 46; }
            y += 10;
            pdf.text(margin, y, s.name, 12, MeetSheetPdf.Font.BOLD, 'L', "0 0 0");
            y += 6;
            for (String note : s.notes) {
                y += 12;
                pdf.text(margin, y, pdf.fit(note, 9, right - margin, MeetSheetPdf.Font.REGULAR),
                         9, MeetSheetPdf.Font.REGULAR, 'L', "0 0 0");
            }
            y += 6;
            if (s.headers.length == 0) continue;          // notes-only section

            header(pdf, s, cols, y);
            y += ROW + 2;
            for (int r = 0; r < s.rows.size(); r++) {
                if (y + ROW > bottom) {                   // repeat section header atop a new page
                    pdf.addPage();
                    y = 46;
                    // Sits 8pt above the repeated column header, in the space above the table.
                    pdf.text(margin, y - 8, s.name + " (continued)", 10, MeetSheetPdf.Font.ITALIC, 'L', "0 0 0");
                    header(pdf, s, cols, y);
                    y += ROW + 2;
                }
                String[] row = s.rows.get(r);
                // boldRows holds indices into s.rows, not positions on the page.
                boolean bold = s.boldRows.contains(r);
                // The shading is filled before the cell borders and text so they draw on top of
                // it.
                if (bold) pdf.fill(cols[0], y, cols[cols.length - 1] - cols[0], ROW, "0.93 0.95 0.99");
                // Cells beyond the header count are ignored, and short rows print blanks.
                for (int c = 0; c < s.headers.length; c++) {
                    pdf.rect(cols[c], y, cols[c + 1] - cols[c], ROW);
                    String text = (c < row.length && row[c] != null) ? row[c] : "";
                    if (!text.isEmpty()) {
                        MeetSheetPdf.Font font = bold ? MeetSheetPdf.Font.BOLD : MeetSheetPdf.Font.REGULAR;
                        // Leaves 2pt of padding on each side of the cell.
                        String fitted = pdf.fit(text, FONT, cols[c + 1] - cols[c] - 4, font);
                        if (s.leftColumns.contains(c))
                            pdf.text(cols[c] + 2, y + ROW - 4, fitted, FONT, font, 'L', "0 0 0");
                        else
                            pdf.text((cols[c] + cols[c + 1]) / 2, y + ROW - 4, fitted, FONT, font, 'C', "0 0 0");
                    }
                }
                y += ROW;
            }
            y += 8;
        }

        // Footer on every page.
        String stamp = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(generatedAt);
        // Footers are drawn after all content, because "Page p of N" needs the final page count.
        // Setting pdf.page moves drawing back onto earlier pages.
        for (int p = 0; p < pdf.pages.size(); p++) {
            pdf.page = p;
            pdf.text(margin, pdf.ph - 22, "Riverbend Scoring · " + title + " · " + stamp, 7.5f, MeetSheetPdf.Font.REGULAR, 'L', "0.4 0.4 0.4");
            pdf.text(right, pdf.ph - 22, "Page " + (p + 1) + " of " + pdf.pages.size(), 7.5f, MeetSheetPdf.Font.REGULAR, 'R', "0.4 0.4 0.4");
        }
        return pdf.output(title);
    }

    /** Column boundary x-positions from the left edge: content-sized, scaled up to 1.6x and never past the body width. */
    static float[] columns(MeetSheetPdf.Pdf pdf, Section s, float left, float right) {
        int n = s.headers.length;
        float[] w = new float[n];
        for (int c = 0; c < n; c++) {
            w[c] = pdf.width(s.headers[c], FONT, MeetSheetPdf.Font.BOLD) + 8;
            for (String[] row : s.rows)
                if (c < row.length && row[c] != null)
                    w[c] = Math.max(w[c], Math.min(220f, pdf.width(row[c], FONT, MeetSheetPdf.Font.REGULAR) + 8));
        }
        float total = 0; for (float x : w) total += x;
        // Shrinks a grid wider than the body and widens a narrow one by at most 1.6x. A 552pt
        // portrait body with 300pt of content gets scale 1.6, giving 480pt. A total of zero only
        // happens when there are no headers.
        float scale = total > 0 ? Math.min(1.6f, (right - left) / total) : 1;
        if (total * scale > right - left) scale = (right - left) / total;   // never overflow the body
        float[] cols = new float[n + 1];
        cols[0] = left;
        for (int c = 0; c < n; c++) cols[c + 1] = cols[c] + w[c] * scale;
        return cols;
    }

    static void header(MeetSheetPdf.Pdf pdf, Section s, float[] cols, float y) {
        // The header band is 2pt taller than a body row.
        pdf.fill(cols[0], y, cols[cols.length - 1] - cols[0], ROW + 2, "1 1 0");          // yellow
        for (int c = 0; c < s.headers.length; c++) {
            pdf.rect(cols[c], y, cols[c + 1] - cols[c], ROW + 2);
            pdf.text((cols[c] + cols[c + 1]) / 2, y + ROW - 2.5f,
                     pdf.fit(s.headers[c], FONT, cols[c + 1] - cols[c] - 2, MeetSheetPdf.Font.BOLD),
                     FONT, MeetSheetPdf.Font.BOLD, 'C', "0 0 0");
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // XLSX — one sheet per section (or one for the whole report)
    // ─────────────────────────────────────────────────────────────────────────

    public byte[] xlsx() throws IOException {
        XlsxWriter wb = new XlsxWriter();
        int tS = wb.style(new XlsxWriter.Style().font("Arial", 14.0).bold());
        int subS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).italic());
        int hS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).bold().fill("FFFF00").align(XlsxWriter.HAlign.CENTER).box());
        int cS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).align(XlsxWriter.HAlign.CENTER).box());
        int lS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).align(XlsxWriter.HAlign.LEFT).box());
        int cBS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).bold().fill("EDF2FC").align(XlsxWriter.HAlign.CENTER).box());
        int lBS = wb.style(new XlsxWriter.Style().font("Arial", 10.0).bold().fill("EDF2FC").align(XlsxWriter.HAlign.LEFT).box());

        List<String> usedNames = new ArrayList<String>();
        for (Section s : sections) {
            // A section with no name takes the report title as its sheet name.
            XlsxWriter.Sheet ws = wb.addSheet(sheetName(s.name.isEmpty() ? title : s.name, usedNames));
            ws.landscape = s.headers.length > 8;
            ws.fitToOnePageWide();
            // Sheet rows and columns are 1-based.
            int r = 1;
            ws.text(r++, 1, title + (s.name.isEmpty() ? "" : " - " + s.name), tS);
            if (!subtitle.isEmpty()) ws.text(r++, 1, subtitle, subS);
            for (String note : s.notes) ws.text(r++, 1, note, subS);
            r++; // breathing room before the table
            for (int c = 0; c < s.headers.length; c++) {
                ws.text(r, c + 1, s.headers[c], hS);
                // Excel column widths are in characters. Body content counts for at most 40, and
                // the final width has at least 6. For example, "Time" with a longest value of 10
                // characters gives 12.
                int w = s.headers[c].length();
                for (String[] row : s.rows)
                    w = Math.max(w, (c < row.length && row[c] != null) ? Math.min(40, row[c].length()) : 0);
                ws.colWidth(c + 1, Math.max(6, w + 2));
            }
            r++;
            for (int br = 0; br < s.rows.size(); br++, r++) {
                String[] row = s.rows.get(br);
                boolean bold = s.boldRows.contains(br);
                for (int cc = 0; cc < s.headers.length; cc++) {
                    String text = (cc < row.length && row[cc] != null) ? row[cc] : "";
                    boolean left = s.leftColumns.contains(cc);
                    ws.text(r, cc + 1, text, bold ? (left ? lBS : cBS) : (left ? lS : cS));
                }
            }
        }
        // A workbook needs at least one sheet, so an empty report still gets one carrying the
        // title.
        if (sections.isEmpty()) wb.addSheet("Report").text(1, 1, title, tS);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    static String sheetName(String s, List<String> used) {
        // Replaces the characters Excel rejects in sheet names with spaces before trimming.
        String base = s.replaceAll("[\\[\\]:*?/\\\\]", " ").trim();
        // Cuts to 28 characters so a suffix like " 2" still fits within Excel's 31-character
        // sheet-name limit.
        if (base.length() > 28) base = base.substring(0, 28);
        if (base.isEmpty()) base = "Report";
        String name = base; int n = 2;
        while (used.contains(name.toLowerCase(Locale.ROOT))) name = base + " " + (n++);
        used.add(name.toLowerCase(Locale.ROOT));
        return name;
    }

    /** Write the report to {@code file} — PDF unless the name ends in .xlsx. */
    public void write(File file) throws IOException {
        // The extension check ignores case. Every other name produces a PDF.
        boolean xlsx = file.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx");
        byte[] bytes = xlsx ? xlsx() : pdf();
        // The bytes are rendered before the file is opened, so a rendering failure leaves an
        // existing file untouched.
        try (OutputStream out = new FileOutputStream(file)) { out.write(bytes); }
    }
}
