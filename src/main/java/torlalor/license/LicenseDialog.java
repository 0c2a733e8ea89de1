/*
 * A modal Swing dialog that shows the license state reported by LicenseManager and lets the user
 * submit a key or re-check the stored one. The constructor builds the layout, wires the buttons,
 * then calls refresh to fill every label from LicenseManager.status() before sizing the window.
 * Activate, Enter in the key field and Check Now all go through run. run calls
 * LicenseManager.activate on a background thread, then on the event thread refreshes the labels,
 * shows the outcome, repacks and fires the optional onChange callback.
 */
package torlalor.license;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Shows the license this computer currently holds and lets you change it
 * (paste a new key) or check in again.
 */
public class LicenseDialog extends JDialog {

    /**
     * Status colors used by the headline and result label: GREEN for success, AMBER for warnings
     * and near deadlines, RED for errors and unlicensed states.
     */
    private static final Color GREEN = new Color(0x1E, 0x8E, 0x4E);
    private static final Color AMBER = new Color(0xB2, 0x6A, 0x00);
    private static final Color RED   = new Color(0xC6, 0x28, 0x28);

    /**
     * Optional callback run on the event thread after each activation attempt finishes; null skips
     * it.
     */
    private final Runnable onChange;

    private final JLabel headline = new JLabel(" ");
    private final JLabel detail   = new JLabel(" ");
    private final JLabel team     = new JLabel();
    private final JLabel type     = new JLabel();
    private final JLabel term     = new JLabel();
    private final JLabel key      = new JLabel();
    private final JLabel valid    = new JLabel();
    private final JLabel computer = new JLabel();

    private final JTextField keyField     = new JTextField(28);
    private final JButton activateButton = new JButton("Activate");
    private final JButton checkButton    = new JButton("Check Now");
    /**
     * Starts as a single space so the label reserves one text line of height when the dialog is
     * first packed, before any result exists.
     */
    private final JLabel result         = new JLabel(" ");

    public LicenseDialog(Frame owner, Runnable onChange) {
        // The final true makes the dialog modal, blocking input to the owner while it is showing.
        super(owner, "Apex Chrono License", true);
        this.onChange = onChange;

        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        // Headline: status + plain-English summary.
        JPanel top = new JPanel(new BorderLayout(0, 4));
        headline.setFont(headline.getFont().deriveFont(Font.BOLD, 18f));
        top.add(headline, BorderLayout.NORTH);
        top.add(detail,   BorderLayout.CENTER);
        p.add(top, BorderLayout.NORTH);

        // Details grid.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(2, 0, 2, 12);
        String[] labels = { "Licensed to:", "Sports:", "Payment:", "License key:", "Checked until:", "This computer:" };
        // Must match labels in length and order, since the loop indexes both arrays by
        // labels.length.
        JLabel[] values = { team, type, term, key, valid, computer };
        term.setName("licenseTerm");
        for (int i = 0; i < labels.length; i++) {
            g.gridy = i; g.gridx = 0;
            JLabel lbl = new JLabel(labels[i]);
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
            form.add(lbl, g);
            g.gridx = 1;
            form.add(values[i], g);
        }

        // Activate / replace the key.
        g.gridy = labels.length; g.gridx = 0; g.gridwidth = 2; g.insets = new Insets(14, 0, 4, 0);
        // Placed on the row after the last detail row, spanning both columns. gridwidth stays 2
        // for the rows below.
        form.add(new JLabel("<html>Enter the license key from the portal (<b>License</b> tab), "
                + "e.g. MTT-XXXXX-XXXXX-XXXXX-XXXXX:</html>"), g);
        g.gridy++; g.insets = new Insets(0, 0, 0, 0);
        JPanel keyRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        keyRow.add(keyField);
        keyRow.add(new JLabel("  "));
        keyRow.add(activateButton);
        form.add(keyRow, g);
        g.gridy++; g.insets = new Insets(8, 0, 0, 0);
        form.add(result, g);

        p.add(form, BorderLayout.CENTER);

        // Buttons.
        JButton portal = new JButton("Open Portal");
        JButton close  = new JButton("Close");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(checkButton);
        buttons.add(portal);
        buttons.add(close);
        p.add(buttons, BorderLayout.SOUTH);

        setContentPane(p);

        // Activate and Enter submit the typed text, while Check Now resubmits the stored key
        // through the same activate path.
        activateButton.addActionListener(e -> run(keyField.getText()));
        keyField.addActionListener(e -> run(keyField.getText()));
        checkButton.addActionListener(e -> run(LicenseManager.storedLicenseKey()));
        portal.addActionListener(e -> {
            // Opens the portal login page in the default browser. Any failure, including a
            // platform without Desktop support, falls back to showing the URL in amber.
            try { Desktop.getDesktop().browse(URI.create(LicenseManager.portalUrl() + "/login")); }
            catch (Exception ex) { showResult("Open " + LicenseManager.portalUrl() + " in a web browser.", AMBER); }
        });
        close.addActionListener(e -> dispose());

        // Labels must hold their real text before pack(), or the window would be sized for
        // placeholders.
        refresh();
        pack();
        setLocationRelativeTo(owner);
    }

    /** Re-read the current license state into the labels. */
    private void refresh() {
        LicenseManager.Status st = LicenseManager.status();
        switch (st.state) {
            case VALID -> {
                int total = st.seasonDaysLeft();
                // A season ending within 0 to 29 days takes priority over the check-in warning.
                // For example, 12 shows "ends in 12 day(s)" in amber. A negative value falls
                // through to the check-in branch.
                if (total >= 0 && total < 30) {
                    headline.setText("Licensed, ends soon");
                    headline.setForeground(AMBER);
                    detail.setText("<html>This seasonal license ends in " + total + " day(s). "
                            + "Renew it on the Apex Chrono website, or ask for a free extension "
                            + "there to finish your season; it updates by itself at the next check.</html>");
                } else {
                    // Fewer than 7 days until the next required check turns the headline amber.
                    // For example, 3 shows "within 3 day(s)".
                    boolean soon = st.daysLeft() < 7;
                    headline.setText(soon ? "Licensed, check needed soon" : "Licensed");
                    headline.setForeground(soon ? AMBER : GREEN);
                    detail.setText(soon
                            ? "Connect to the internet within " + st.daysLeft() + " day(s) so the license can renew."
                            : "Renews automatically whenever this computer is online.");
                }
            }
            case NONE -> {
                headline.setText("Not activated");
                headline.setForeground(RED);
                detail.setText("<html>Running as the free trial (up to 20"
                        + " racers). Enter your license key below.</html>");
            }
            // Covers every state other than VALID and NONE, passing the status message through as
            // HTML.
            default -> {
                headline.setText("Not licensed");
                headline.setForeground(RED);
                detail.setText("<html>" + st.message + "<br>Running as the free trial (up to "
                        + "20 racers) until it's fixed.</html>");
            }
        }

        // Empty fields show an em dash instead of a blank.
        team.setText(st.team.isEmpty() ? "—" : st.team);
        type.setText(st.edition.isEmpty() ? "—" : st.sportsText());
        term.setText(st.termText());
        key.setText(st.licenseKey.isEmpty() ? "—" : st.licenseKey);
        // A validUntilMs of 0 means no date. The remaining-day count is appended only while the
        // license counts as licensed.
        valid.setText(st.validUntilMs == 0 ? "—"
                : new SimpleDateFormat("MMM d, yyyy").format(new Date(st.validUntilMs))
                + (st.isLicensed() ? "  (" + st.daysLeft() + " days)" : ""));
        // Shows only the first 8 characters of the computer key.
        computer.setText(LicenseManager.computerName() + "  (ID "
                + LicenseManager.computerKey().substring(0, 8) + "…)");

        // Check Now needs a stored key. This line also re-enables it after run, which turns only
        // Activate back on itself.
        checkButton.setEnabled(!st.licenseKey.isEmpty());
        // Prefills the stored key only when the user hasn't typed anything, so typed input is
        // never overwritten.
        if (keyField.getText().isEmpty() && !st.licenseKey.isEmpty()) keyField.setText(st.licenseKey);
    }

    private void run(String key) {
        // A null or blank key is rejected before any network call, and the buttons stay enabled.
        if (key == null || key.trim().isEmpty()) { showResult("Enter a license key first.", RED); return; }
        // Disabling both buttons keeps a second activation from starting while one is in flight.
        activateButton.setEnabled(false);
        checkButton.setEnabled(false);
        showResult("Contacting the Apex Chrono portal…", Color.DARK_GRAY);
        // activate runs off the event thread so the dialog stays responsive. UI updates are posted
        // back through invokeLater because Swing components must be touched only on the event
        // thread.
        new Thread(() -> {
            final LicenseManager.Result res = LicenseManager.activate(key);
            SwingUtilities.invokeLater(() -> {
                activateButton.setEnabled(true);
                refresh();
                showResult(res.message, res.ok ? GREEN : RED);
                // Repack because the headline, detail and result text may have changed size.
                pack();
                if (onChange != null) onChange.run();
            });
        }, "license-activate").start();
    }

    private void showResult(String text, Color color) {
        result.setForeground(color);
        // Escaping '<' stops message text from being read as HTML tags. The fixed 380px body width
        // makes long messages wrap instead of widening the dialog.
        result.setText("<html><body style='width:380px'>" + text.replace("<", "&lt;") + "</body></html>");
    }

    /** Text of the last result message. */
    String resultText() { return result.getText(); }
}
