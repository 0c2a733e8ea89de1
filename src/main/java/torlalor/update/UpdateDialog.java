/*
 * Shows a modal offer for the version in an UpdateChecker.Result, with the release notes when the
 * portal sent any. Update and Restart downloads the file at the result's URL into the temp folder,
 * opens it with the desktop's default handler and exits the program. Skip This Version stores the
 * version through UpdateChecker.skip, so shouldPrompt stays quiet for it. Later only closes the
 * dialog.
 */
package torlalor.update;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Offers a newer version: download and run its installer, skip this version, or later. */
public class UpdateDialog extends JDialog {

    /** Asked before the program closes for the installer; false keeps it running. */
    public static BooleanSupplier beforeRestart;

    private final UpdateChecker.Result res;

    public UpdateDialog(Frame owner, UpdateChecker.Result res) {
        super(owner, "Update Available", true);
        this.res = res;
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));
        p.add(new JLabel("Version " + res.latest + " is available (you have "
                + UpdateChecker.VERSION + ")."), BorderLayout.NORTH);
        if (!res.notes.isEmpty()) {
            JTextArea notes = new JTextArea(res.notes, 8, 44);
            notes.setEditable(false);
            notes.setLineWrap(true);
            notes.setWrapStyleWord(true);
            p.add(new JScrollPane(notes), BorderLayout.CENTER);
        }
        JButton update = new JButton("Update and Restart");
        JButton skip = new JButton("Skip This Version");
        JButton later = new JButton("Later");
        update.addActionListener(e -> install());
        skip.addActionListener(e -> {
            UpdateChecker.skip(res.latest);
            dispose();
        });
        later.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(update);
        buttons.add(skip);
        buttons.add(later);
        p.add(buttons, BorderLayout.SOUTH);
        setContentPane(p);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Downloads the installer, starts it and closes the program so it can be replaced. */
    private void install() {
        // A hook that returns false stops the update before anything is downloaded; with no hook
        // set the update goes ahead.
        if (beforeRestart != null && !beforeRestart.getAsBoolean()) return;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Only the URL's path names the file, so query text is dropped. A path ending in
            // /dl/setup.exe gives setup.exe, while a URL with no path gives an empty name and the
            // update.exe fallback.
            String name = new File(new URL(res.url).getPath()).getName();
            File installer = new File(System.getProperty("java.io.tmpdir"), name.isEmpty() ? "update.exe" : name);
            try (InputStream in = new URL(res.url).openStream()) {
                // The download runs on the event thread inside the button's action, and
                // REPLACE_EXISTING lets it overwrite an earlier download of the same name.
                Files.copy(in, installer.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Desktop.getDesktop().open(installer);
            // Exiting right after the launch frees the program's files for the installer; nothing
            // is saved here, and saving is left to beforeRestart.
            System.exit(0);
        } catch (Exception e) {
            // On failure the wait cursor is cleared and the user gets the URL to fetch by hand,
            // while the program keeps running.
            setCursor(null);
            JOptionPane.showMessageDialog(this, "Couldn't install the update (" + e.getMessage()
                    + ").\nDownload it from " + res.url, "Update", JOptionPane.WARNING_MESSAGE);
        }
    }
}
