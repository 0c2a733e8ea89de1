// Stand-in for the MaiArch PrintPreview helper: pages a component, scaled to the page width, for printing.
package MaiArch.Infrastructure;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class PrintPreview {
    private final Component comp;

    public PrintPreview(Component comp) {
        this.comp = comp;
    }

    public int print(Graphics g, PageFormat pf, int pi) {
        Dimension d = comp.getHeight() > 0 ? comp.getSize() : comp.getPreferredSize();
        double scale = Math.min(1.0, pf.getImageableWidth() / Math.max(1, d.width));
        double pageH = pf.getImageableHeight() / scale;
        if (pi * pageH >= d.height) return Printable.NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.scale(scale, scale);
        g2.translate(0, -pi * pageH);
        g2.clip(new java.awt.geom.Rectangle2D.Double(0, pi * pageH, d.width, pageH));
        comp.printAll(g2);
        g2.dispose();
        return Printable.PAGE_EXISTS;
    }
}
