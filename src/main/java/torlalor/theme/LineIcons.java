/*
 * Paints one vector glyph per Kind into whatever Graphics Swing passes in. paintIcon works on a
 * private copy of that context: it turns on antialiasing and pure stroke control, moves the origin
 * to (x, y), scales by size/24, and sets the colour and a round-capped stroke. It then hands off
 * to draw, which switches on kind. The person, cloud and sheet helpers supply outlines that
 * several kinds share, and they draw into the context that is already scaled. Only cloud changes
 * more state than the path it draws: it narrows the clip for its outline and then puts the
 * caller's clip back.
 */
package torlalor.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Line icons drawn with Java2D, tinted to any colour. All icons are traced in
 * a 24-unit design grid and scaled to the target size.
 */
public final class LineIcons implements Icon {

    /**
     * Each constant selects one branch of draw's switch statement, so a new constant also needs a
     * new branch there, or its icon paints nothing.
     */
    public enum Kind {
        SAVE, PERSON_ADD, PERSON_REMOVE, PERSON_EDIT,
        DIVISION_ADD,
        WEB_DOWNLOAD, WEB_UPLOAD,
        STOPWATCH, TROPHY,
        START_SHEET, RESULTS_SHEET,
        SEARCH
    }

    private final Kind kind;
    /**
     * Serves as both the width and the height in pixels, and as the numerator of the grid scale,
     * so 26 gives a factor of about 1.083.
     */
    private final int size;
    private final Color color;

    public LineIcons(Kind kind, int size, Color color) {
        this.kind = kind;
        this.size = size;
        this.color = color;
    }

    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the translate, scale, hints, colour and stroke set below never reach
        // the caller's Graphics; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.translate(x, y);
        // For example, with size 20 the factor is about 0.833, so grid point (12, 12) lands 10
        // pixels right and 10 pixels down from (x, y).
        double s = size / 24.0;
        g2.scale(s, s);
        Color col = color;
        // A null component always gets the full colour; a disabled one keeps its RGB but its alpha
        // is replaced with 100, so the header's alpha-220 label tint also drops to 100.
        if (c != null && !c.isEnabled()) {
            col = new Color(col.getRed(), col.getGreen(), col.getBlue(), 100);
        }
        g2.setColor(col);
        // The width is in grid units and is scaled with the glyph, so it comes to 1.5 pixels at
        // size 20.
        g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        draw(g2);
        g2.dispose();
    }

    private void draw(Graphics2D g) {
        switch (kind) {
            case SAVE -> {
                // Rounded body with a 1.5-unit corner on three corners and a diagonal cut from
                // (16.5, 3.5) to (20.5, 7.5) at the top right.
                Path2D body = new Path2D.Double();
                body.moveTo(5, 3.5); body.lineTo(16.5, 3.5); body.lineTo(20.5, 7.5);
                body.lineTo(20.5, 19); body.quadTo(20.5, 20.5, 19, 20.5); body.lineTo(5, 20.5);
                body.quadTo(3.5, 20.5, 3.5, 19); body.lineTo(3.5, 5); body.quadTo(3.5, 3.5, 5, 3.5);
                body.closePath();
                g.draw(body);
                g.draw(new Line2D.Double(8, 3.5, 8, 8.5));            // shutter
                g.draw(new Line2D.Double(8, 8.5, 15, 8.5));
                g.draw(new Line2D.Double(15, 8.5, 15, 3.5));
                g.draw(new RoundRectangle2D.Double(7.5, 13, 9, 7.5, 1.5, 1.5)); // label
            }
            case PERSON_ADD -> {
                person(g);
                // The plus is centred at (19.5, 10) with 3-unit arms, to the right of the person
                // outline; the minus for PERSON_REMOVE reuses the same horizontal stroke, so the
                // two icons line up.
                g.draw(new Line2D.Double(19.5, 7, 19.5, 13));   // plus
                g.draw(new Line2D.Double(16.5, 10, 22.5, 10));
            }
            case PERSON_REMOVE -> {
                person(g);
                g.draw(new Line2D.Double(16.5, 10, 22.5, 10));  // minus
            }
            case PERSON_EDIT -> {
                person(g);
                Path2D pencil = new Path2D.Double();
                // Closed five-point outline running from the tip at the bottom left up to the end
                // at the top right, drawn in the space that person leaves clear.
                pencil.moveTo(14.5, 21); pencil.lineTo(15, 18.2); pencil.lineTo(20.5, 12.7);
                pencil.lineTo(22.8, 15); pencil.lineTo(17.3, 20.5); pencil.closePath();
                g.draw(pencil);
            }
            case DIVISION_ADD -> {
                // three stacked category bars
                g.draw(new RoundRectangle2D.Double(3.5, 4, 12, 4, 2, 2));
                g.draw(new RoundRectangle2D.Double(3.5, 10, 12, 4, 2, 2));
                g.draw(new RoundRectangle2D.Double(3.5, 16, 8, 4, 2, 2));
                // This plus is centred at (18, 17.5), beside the shorter third bar, which ends at
                // x 11.5.
                g.draw(new Line2D.Double(18, 14, 18, 21));
                g.draw(new Line2D.Double(14.5, 17.5, 21.5, 17.5));
            }
            // The shaft runs from y 10 to 20.5 through the gap that cloud leaves in its lower
            // edge; each head arm is offset 3.2 units on both axes, giving a 45 degree head at the
            // tip (12, 20.5).
            case WEB_DOWNLOAD -> { cloud(g); g.draw(new Line2D.Double(12, 10, 12, 20.5));
                                   g.draw(new Line2D.Double(8.8, 17.3, 12, 20.5));
                                   g.draw(new Line2D.Double(15.2, 17.3, 12, 20.5)); }
            // The same shaft with the head turned to point at the top end (12, 10), which lies
            // inside the cloud outline.
            case WEB_UPLOAD -> { cloud(g); g.draw(new Line2D.Double(12, 10, 12, 20.5));
                                 g.draw(new Line2D.Double(8.8, 13.2, 12, 10));
                                 g.draw(new Line2D.Double(15.2, 13.2, 12, 10)); }
            case STOPWATCH -> {
                // The dial is centred at (12, 13.5) with radius 7.5; the crown stem meets its top
                // at y 6, and the hand starts at its centre.
                g.draw(new Ellipse2D.Double(4.5, 6, 15, 15));
                g.draw(new Line2D.Double(9.5, 2.5, 14.5, 2.5));       // crown
                g.draw(new Line2D.Double(12, 2.5, 12, 6));
                g.draw(new Line2D.Double(12, 13.5, 15, 10.5));        // hand
                g.draw(new Line2D.Double(18.5, 6.5, 20, 5));          // start pin
            }
            case TROPHY -> {
                Path2D cup = new Path2D.Double();
                cup.moveTo(7, 3.5); cup.lineTo(17, 3.5); cup.lineTo(17, 9);
                cup.curveTo(17, 12.5, 14.8, 14.5, 12, 14.5);
                cup.curveTo(9.2, 14.5, 7, 12.5, 7, 9); cup.closePath();
                g.draw(cup);
                // A start of 90 degrees with extent +180 sweeps counter-clockwise through the left
                // side, and extent -180 sweeps clockwise through the right, giving handles that
                // mirror each other.
                g.draw(new Arc2D.Double(3, 5, 5.5, 6, 90, 180, Arc2D.OPEN));   // handles
                g.draw(new Arc2D.Double(15.5, 5, 5.5, 6, 90, -180, Arc2D.OPEN));
                g.draw(new Line2D.Double(12, 14.5, 12, 17.5));
                g.draw(new RoundRectangle2D.Double(8, 17.5, 8, 3.5, 1.5, 1.5));
            }
            case START_SHEET -> {
                sheet(g);
                Path2D flag = new Path2D.Double();                     // flag on a pole
                // Left open on purpose: the pole rises from the base to y 10, the pennant runs to
                // the tip (15.5, 12) and back to the pole at y 14, and no line returns to the
                // base.
                flag.moveTo(9.5, 18.5); flag.lineTo(9.5, 10); flag.lineTo(15.5, 12); flag.lineTo(9.5, 14);
                g.draw(flag);
            }
            case RESULTS_SHEET -> {
                sheet(g);
                // The bars share the baseline y 18 and have heights 3, 7 and 4.5.
                g.draw(new Line2D.Double(9, 18, 9, 15));              // bars
                g.draw(new Line2D.Double(12, 18, 12, 11));
                g.draw(new Line2D.Double(15, 18, 15, 13.5));
            }
            case SEARCH -> {
                // The lens is centred at (10, 10) with radius 6; the handle starts at (14.5,
                // 14.5), just past the circle's edge, and runs out to (20, 20).
                g.draw(new Ellipse2D.Double(4, 4, 12, 12));
                g.draw(new Line2D.Double(14.5, 14.5, 20, 20));
            }
        }
    }

    /**
     * Head plus a one-sided shoulder curve that ends at (13.8, 15.4), leaving the lower right free
     * for the plus, minus or pencil that callers draw over it.
     */
    private static void person(Graphics2D g) {
        g.draw(new Ellipse2D.Double(5.5, 3.5, 7, 7));                 // head
        Path2D shoulders = new Path2D.Double();
        shoulders.moveTo(2.5, 20.5);
        shoulders.curveTo(2.5, 16.0, 5.5, 13.5, 9.0, 13.5);
        shoulders.curveTo(11.0, 13.5, 12.6, 14.2, 13.8, 15.4);
        g.draw(shoulders);
    }

    private static void cloud(Graphics2D g) {
        // Merging the three lobes and the base rectangle into one Area means draw traces only the
        // outer silhouette, not the arcs where the shapes overlap.
        Area a = new Area(new Ellipse2D.Double(2.5, 7.5, 8, 7));
        a.add(new Area(new Ellipse2D.Double(6.5, 3, 10, 10)));
        a.add(new Area(new Ellipse2D.Double(13, 6.5, 8.5, 8)));
        a.add(new Area(new Rectangle2D.Double(6.5, 10.5, 11, 4)));
        // leave a gap in the outline where the arrow shaft passes
        Shape clip = g.getClip();
        // The large rectangle covers the whole grid, and the removed hole spans x 9.6 to 14.4 and
        // y 12 to 16, which cuts the cloud's bottom edge at y 14.5 around the shaft at x 12;
        // g.clip intersects this with any clip already set.
        Area shape = new Area(new Rectangle2D.Double(-2, -2, 28, 28));
        shape.subtract(new Area(new Rectangle2D.Double(9.6, 12, 4.8, 4)));
        g.clip(shape);
        g.draw(a);
        g.setClip(clip);
    }

    private static void sheet(Graphics2D g) {
        // Page outline with a diagonal cut from (14, 2.5) to (19, 7.5) and rounded lower corners;
        // the two lines below fold that cut into a dog-ear.
        Path2D page = new Path2D.Double();
        page.moveTo(6, 2.5); page.lineTo(14, 2.5); page.lineTo(19, 7.5);
        page.lineTo(19, 20); page.quadTo(19, 21.5, 17.5, 21.5); page.lineTo(6.5, 21.5);
        page.quadTo(5, 21.5, 5, 20); page.lineTo(5, 4); page.quadTo(5, 2.5, 6.5, 2.5);
        page.closePath();
        g.draw(page);
        g.draw(new Line2D.Double(14, 2.5, 14, 7.5));  // dog-ear
        g.draw(new Line2D.Double(14, 7.5, 19, 7.5));
    }
}
