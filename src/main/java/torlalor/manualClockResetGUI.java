package torlalor;

import java.awt.Color;
import java.awt.Font;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Window behind Race Clock's Reset Time: sets the race clock to a typed time. A running clock keeps
 * running from the new time.
 */
public class manualClockResetGUI extends javax.swing.JFrame
{
    private static final Pattern TIME = Pattern.compile("(\\d{2}):([0-5]\\d):([0-5]\\d)(?:\\.(\\d{3}))?");

    private final StopWatchThread _stopWatch;

    public manualClockResetGUI(StopWatchThread stopWatch)
    {
        _stopWatch = stopWatch;
        initComponents();
        this.setLocationRelativeTo(null);
        this.setTitle("Reset Race Time");
        this.setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    private void initComponents() {
        timeLabel = new javax.swing.JLabel("New Race Time:");
        timeTextField = new javax.swing.JTextField(12);
        helpLabel = new javax.swing.JLabel("Format: 00:00:00 or 00:00:00.000 (HR:Min:Sec.ms)");
        setButton = new javax.swing.JButton("Set Time");
        closeButton = new javax.swing.JButton("Close");

        timeLabel.setFont(new Font("Arial", Font.BOLD, 18));
        timeTextField.setFont(new Font("Monospaced", Font.BOLD, 16));
        timeTextField.addActionListener(evt -> setButtonActionPerformed());
        setButton.addActionListener(evt -> setButtonActionPerformed());
        closeButton.addActionListener(evt -> setVisible(false));
        // Each showing starts from the clock's current time.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                timeTextField.setText(_stopWatch.getTime());
                timeTextField.setBackground(Color.WHITE);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
            .addComponent(timeLabel)
            .addComponent(timeTextField)
            .addComponent(helpLabel)
            .addGroup(layout.createSequentialGroup().addComponent(setButton).addComponent(closeButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(timeLabel)
            .addComponent(timeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(helpLabel)
            .addGroup(layout.createParallelGroup().addComponent(setButton).addComponent(closeButton)));
        pack();
    }

    /** A valid time sets the clock and closes the window; otherwise the field turns red. */
    private void setButtonActionPerformed() {
        Matcher m = TIME.matcher(timeTextField.getText().trim());
        if (!m.matches()) {
            timeTextField.setBackground(Color.RED);
            return;
        }
        _stopWatch.setElapsedMs(((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                + Long.parseLong(m.group(3))) * 1000 + (m.group(4) == null ? 0 : Long.parseLong(m.group(4))));
        this.setVisible(false);
    }

    private javax.swing.JLabel timeLabel;
    private javax.swing.JTextField timeTextField;
    private javax.swing.JLabel helpLabel;
    private javax.swing.JButton setButton;
    private javax.swing.JButton closeButton;
}
