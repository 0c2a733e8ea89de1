/*
 * Builds the app's blue-and-white visuals on plain Java2D and Swing. appIcons paints the same
 * stopwatch tile, on a 32-unit grid, into transparent images at nine pixel sizes. GradientBar
 * fills its whole area with a horizontal gradient between the two shared colours. styleHeaderBar
 * pads a panel and makes it opaque, then styleChildren walks its components. There, iconFor maps
 * each component name to a LineIcons kind; the walk turns named labels and buttons into glyphs,
 * makes every button a translucent FlatLaf toolbar button, gives text fields a placeholder, and
 * recurses into nested panels.
 */
package torlalor.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Theme extras beyond FlatLaf: the app's window icons, the blue gradient
 * banner, and header-bar styling with line icons and a search field placeholder.
 */
public final class ThemeKit {

    /**
     * The app-icon tile uses these two colours diagonally and GradientBar uses them horizontally,
     * so the icon and the banner match.
     */
    public static final Color SKY1 = new Color(0x0f3a78);  // gradient: deep blue
    public static final Color SKY2 = new Color(0x2b7bd8);  // gradient: sky blue

    private ThemeKit() {}

    // =====================================================================
    // App window icon
    // =====================================================================

    /** Stopwatch-on-a-blue-tile icon rendered at several sizes. */
    public static List<Image> appIcons() {
        List<Image> out = new ArrayList<>();
        int[] sizes = {16, 20, 24, 32, 40, 48, 64, 128, 256};
        for (int sz : sizes) {
            // Design grid of 32 units; k maps it onto the target size, for example 0.5 at 16
            // pixels and 8 at 256.
            int s = 32;
            BufferedImage bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            double k = sz / (double) s;
            g2.scale(k, k);

            // The diagonal runs from SKY1 at the top-left corner to SKY2 at the bottom-right of
            // the 32-unit tile, which has 9-unit rounded corners.
            g2.setPaint(new GradientPaint(0, 0, SKY1, s, s, SKY2));
            g2.fill(new RoundRectangle2D.Double(0, 0, s, s, 9, 9));

            g2.setColor(Color.WHITE);
            // The 2.6-unit stroke scales with k, so it is 1.3 pixels wide at size 16.
            g2.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The dial is centred at (16, 18.5), the point where the hand starts and the hub is
            // centred.
            g2.draw(new Ellipse2D.Double(7, 9.5, 18, 18));          // dial
            g2.fill(new RoundRectangle2D.Double(13.5, 4, 5, 3.4, 1.5, 1.5)); // crown
            g2.draw(new Line2D.Double(16, 18.5, 20, 14));           // hand
            g2.fill(new Ellipse2D.Double(14.4, 16.9, 3.2, 3.2));    // hub
            g2.draw(new Line2D.Double(24, 9, 26, 7));               // start pin

            g2.dispose();
            out.add(bi);
        }
        return out;
    }

    // =====================================================================
    // The banner strip - a horizontal blue gradient
    // =====================================================================

    public static class GradientBar extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            // The end point is read from the current width on each paint, so the gradient
            // stretches with the panel; fillRect covers the whole area, so no background from the
            // superclass needs to show.
            g2.setPaint(new GradientPaint(0, 0, SKY1, getWidth(), 0, SKY2));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }
    }

    /**
     * Styles a header band: padding, opaque background, buttons rendered as
     * line icons, and a search field with a placeholder.
     */
    public static void styleHeaderBar(JPanel bar) {
        // Insets are 2 at the top, 6 at the left, 2 at the bottom and 10 at the right.
        bar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 10));
        bar.setOpaque(true);
        styleChildren(bar);
    }

    // =====================================================================
    // Shared child styling
    // =====================================================================

    /** Line-icon kind for a component name, or null if there is none. */
    private static LineIcons.Kind iconFor(String name) {
        // Switching on a null String throws NullPointerException, and unnamed components have a
        // null name, so null is handled before the switch.
        if (name == null) return null;
        return switch (name) {
            case "saveButton" -> LineIcons.Kind.SAVE;
            case "addRunnerButton" -> LineIcons.Kind.PERSON_ADD;
            case "deleteRunnerButton" -> LineIcons.Kind.PERSON_REMOVE;
            case "editButton" -> LineIcons.Kind.PERSON_EDIT;
            case "createRaceGroup" -> LineIcons.Kind.DIVISION_ADD;
            case "webImportButton" -> LineIcons.Kind.WEB_DOWNLOAD;
            case "webResultsButton" -> LineIcons.Kind.WEB_UPLOAD;
            case "startRaceButton" -> LineIcons.Kind.STOPWATCH;
            case "resultsButton" -> LineIcons.Kind.TROPHY;
            case "startSheetButton" -> LineIcons.Kind.START_SHEET;
            case "resultsSheetButton" -> LineIcons.Kind.RESULTS_SHEET;
            case "searchLabel" -> LineIcons.Kind.SEARCH;
            default -> null;
        };
    }

    /**
     * Each call looks only at the direct children of c; deeper levels are reached only through the
     * JPanel branch below.
     */
    private static void styleChildren(Container c) {
        for (Component comp : c.getComponents()) {
            // Named labels get a line-icon glyph.
            LineIcons.Kind glyph = iconFor(comp.getName());
            if (glyph != null && comp instanceof JLabel lb) {
                // Labels keep their text and get a 20-pixel glyph in slightly translucent white.
                lb.setIcon(new LineIcons(glyph, 20, new Color(255, 255, 255, 220)));
            }
            if (comp instanceof AbstractButton b) {
                // Buttons with no name, or a name iconFor does not map, keep their text but still
                // get the toolbar styling below.
                if (glyph != null) {
                    b.setIcon(new LineIcons(glyph, 26, Color.WHITE));
                    b.setText("");
                }
                b.putClientProperty("JButton.buttonType", "toolBarButton");
                // The hover, selected and pressed backgrounds are white with rising alpha (33, 44,
                // 55 in hex), so each state brightens the blue behind the button a little more.
                b.putClientProperty("FlatLaf.style",
                        "toolbar.hoverBackground: #ffffff33; toolbar.pressedBackground: #ffffff55;"
                        + " toolbar.selectedBackground: #ffffff44; foreground: #ffffff");
                // Clicking a non-focusable button leaves keyboard focus where it was, for example
                // in the search field.
                b.setFocusable(false);
            } else if (comp instanceof JTextField tf) {
                // Every text field in the bar gets this same placeholder, whatever its name.
                tf.putClientProperty("JTextField.placeholderText", "Search racers");
                tf.putClientProperty("JComponent.roundRect", Boolean.TRUE);
            } else if (comp instanceof JPanel inner) {
                // Nested panels are made transparent so the bar's opaque background shows through,
                // then they are styled the same way.
                inner.setOpaque(false);
                styleChildren(inner);
            }
        }
    }

}
