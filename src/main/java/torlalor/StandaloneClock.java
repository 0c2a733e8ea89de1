/*
 * Shows a race time in a large window, with controls above the time for font size, text color,
 * background color and whether milliseconds show. initComponents builds the controls and wires
 * each one to its handler. The constructor then sets the spinner and both drop-downs, which fires
 * those handlers, so the digital font is loaded at 200 points and black-on-white colors are
 * applied before the window is shown. The handlers turn the spinner value into a font through
 * getFont, and the chosen color names into Color objects through stringToColor. The time itself
 * arrives through UpdateTime, which reads the millisecond box on every call.
 */
package torlalor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;

import torlalor.theme.ThemeKit;

public class StandaloneClock extends JFrame {

    private static String names[] = { "DS-DIGI.TTF", "DS-DIGIB.TTF", "DS-DIGII.TTF", "DS-DIGIT.TTF", };
    /**
     * The font file that is reloaded from the resources folder each time the font size changes.
     */
    String FONT_NAME = "digital-7m.ttf";
    private javax.swing.JPanel clockBgPanel;
    private javax.swing.JComboBox bgColorDropBox;
    private javax.swing.JSpinner fontSizeSpinner;
    private javax.swing.JCheckBox milliCheckBox;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JComboBox textColorDropBox;

    /** Creates the race clock window. */
    public StandaloneClock() {

        // The components must exist before the setters below run, because each setter fires a
        // listener that uses them.
        initComponents();
        // Moving the spinner from its starting value fires fontSizeSpinnerStateChanged, which
        // loads the digital font at 200 points; without this the label keeps the font from the
        // resource map.
        fontSizeSpinner.setValue(200);
        // setSelectedItem fires an action event, so this paints the panel, label and checkbox
        // white through bgColorDropBoxActionPerformed, and the next line sets black text the same
        // way.
        bgColorDropBox.setSelectedItem("WHITE");
        textColorDropBox.setSelectedItem("BLACK");
        setTitle("Race Clock");
        setIconImages(ThemeKit.appIcons());
    }

    /**
     * Reads the TrueType file from torlalor/resources on the class path, registers it with the
     * local graphics environment and returns a copy at the given point size. If anything fails,
     * including a missing resource, it prints the trace and falls back to a plain 24-point serif
     * font. deriveFont then resizes that font too, so callers always get the requested size.
     */
    public static Font getFont(String file, float size) {

        Font font = null;
        String FONT_PATH = "torlalor/resources/" + file;

        try (java.io.InputStream in = ClassLoader.getSystemResourceAsStream(FONT_PATH)) {
            font = Font.createFont(Font.TRUETYPE_FONT, in);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(font);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(FONT_PATH + " not loaded.  Using serif font.");
            font = new Font("serif", Font.PLAIN, 24);
        }
        return font.deriveFont(size);
    }

    /** Converts color names to Color objects */
    public static Color stringToColor(String color, Color fallBackColor) {

        if (color == null) {
            return fallBackColor;       // null passed in, fallback passed back
        }
        // A numeric form is tried first, so "#FF0000" or "0xFF0000" decodes directly, while a name
        // such as "RED" throws here and goes on to the field lookup.
        try {
            return Color.decode(color);
        } catch (NumberFormatException nfe) {
        }
        // Reflection reads the public static field of Color with exactly this name, so "DARK_GRAY"
        // gives Color.DARK_GRAY; every drop-down entry matches such a field, and an unknown name
        // throws and ends at the fallback.
        try {
            return (Color) Color.class.getField(color).get(null);
        } catch (Exception e) {
        }
        return fallBackColor;
    }

    /**
     * Shows the given time, cut at the first "." when milliseconds are off, so "1:02:03.456"
     * becomes "1:02:03". In that case the text must contain a ".", because indexOf would give -1
     * and substring would throw.
     */
    void UpdateTime(String time) {

        if (milliCheckBox.isSelected()) {
            timeLabel.setText(time);
        } else {
            timeLabel.setText(time.substring(0, time.indexOf(".")));
        }
    }

    /**
     * Fills both color lists with names that match Color constants and lays out the controls. The
     * panel background, the label's font and starting text, and the checkbox text come from the
     * resource map for this class.
     */
    private void initComponents() {

        clockBgPanel = new javax.swing.JPanel();
        timeLabel = new javax.swing.JLabel();
        bgColorDropBox = new javax.swing.JComboBox<>();
        textColorDropBox = new javax.swing.JComboBox<>();
        fontSizeSpinner = new javax.swing.JSpinner();
        milliCheckBox = new javax.swing.JCheckBox();
        setName("Form");
        // Looks up this window's resources through the TorlaLorApp application context.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(
            torlalor.TorlaLorApp.class).getContext().getResourceMap(StandaloneClock.class);

        clockBgPanel.setBackground(resourceMap.getColor("clockBgPanel.background"));
        clockBgPanel.setName("clockBgPanel");

        timeLabel.setFont(resourceMap.getFont("timeLabel.font"));
        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        timeLabel.setText(resourceMap.getString("timeLabel.text"));
        timeLabel.setName("timeLabel");

        bgColorDropBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "BLACK", "BLUE", "CYAN",
            "DARK_GRAY", "GRAY", "GREEN", "LIGHT_GRAY", "MAGENTA", "ORANGE", "PINK", "RED", "WHITE", "YELLOW" }));
        bgColorDropBox.setName("bgColorDropBox");
        bgColorDropBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                bgColorDropBoxActionPerformed(evt);
            }
        });

        textColorDropBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "BLACK", "BLUE", "CYAN",
            "DARK_GRAY", "GRAY", "GREEN", "LIGHT_GRAY", "MAGENTA", "ORANGE", "PINK", "RED", "WHITE", "YELLOW" }));
        textColorDropBox.setName("textColorDropBox");
        textColorDropBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                textColorDropBoxActionPerformed(evt);
            }
        });

        fontSizeSpinner.setName("fontSizeSpinner");
        fontSizeSpinner.addChangeListener(new javax.swing.event.ChangeListener() {

            public void stateChanged(ChangeEvent evt) {

                fontSizeSpinnerStateChanged(evt);
            }
        });

        milliCheckBox.setText(resourceMap.getString("milliCheckBox.text"));
        milliCheckBox.setName("milliCheckBox");
        milliCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                milliCheckBoxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout clockBgPanelLayout = new javax.swing.GroupLayout(clockBgPanel);

        clockBgPanel.setLayout(clockBgPanelLayout);
        // The controls sit in one row above the label, which starts 719 pixels wide and stretches
        // to fill the width.
        clockBgPanelLayout
            .setHorizontalGroup(clockBgPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                    clockBgPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                            clockBgPanelLayout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(timeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 719,
                                    Short.MAX_VALUE)
                                .addGroup(
                                    clockBgPanelLayout
                                        .createSequentialGroup()
                                        .addComponent(fontSizeSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 64,
                                            javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(bgColorDropBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                            javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(textColorDropBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                            javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                            javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(milliCheckBox))).addContainerGap()));
        // The controls line up on their text baselines, with an 18-pixel gap above the label,
        // which starts 322 pixels tall and grows to fill the height.
        clockBgPanelLayout
            .setVerticalGroup(clockBgPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                    clockBgPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                            clockBgPanelLayout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(bgColorDropBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                    javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(fontSizeSpinner, javax.swing.GroupLayout.PREFERRED_SIZE,
                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(textColorDropBox, javax.swing.GroupLayout.PREFERRED_SIZE,
                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(milliCheckBox))
                        .addGap(18, 18, 18)
                        .addComponent(timeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                        .addContainerGap()));
        // The panel fills the content pane in both directions, so its background color covers the
        // whole window.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());

        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
            clockBgPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
            clockBgPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));
        pack();
    }

    /**
     * Reloads the font file at the spinner's value on every change. The value goes through String
     * and Float so any number type converts, for example Integer 200 becomes 200.0f; if the
     * conversion throws, the label gets 48 points instead.
     */
    private void fontSizeSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {

        try {
            timeLabel.setFont(getFont(FONT_NAME, Float.valueOf(String.valueOf(fontSizeSpinner.getValue()))
                    .floatValue()));
        } catch (Exception e) {
            timeLabel.setFont(getFont(FONT_NAME, 48));
        }

    }

    private void textColorDropBoxActionPerformed(java.awt.event.ActionEvent evt) {

        // A name that cannot be resolved falls back to black, and the checkbox takes the same
        // color so it stays readable on the chosen background.
        Color foreground = stringToColor(String.valueOf(textColorDropBox.getSelectedItem()), Color.BLACK);

        timeLabel.setForeground(foreground);
        milliCheckBox.setForeground(foreground);
    }

    private void bgColorDropBoxActionPerformed(java.awt.event.ActionEvent evt) {

        Color background = stringToColor(String.valueOf(bgColorDropBox.getSelectedItem()), Color.WHITE);

        // A JLabel is not opaque by default, so the panel's background is what shows behind the
        // time.
        timeLabel.setBackground(background);
        clockBgPanel.setBackground(background);
        milliCheckBox.setBackground(background);
    }

    /**
     * Does nothing itself: UpdateTime reads the checkbox directly, so a change appears with the
     * next time update.
     */
    private void milliCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }
}
