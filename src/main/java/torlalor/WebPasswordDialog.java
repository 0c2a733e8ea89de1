/*
 * Asks for a web password twice in a modal dialog and stores it in user preferences as a random
 * 16-byte salt plus the SHA-256 of salt and password, both in hex and joined by a colon. matches
 * recomputes that hash for a candidate and compares it. Both methods read the same preferences
 * node, which the madtown.prefsNode system property can change.
 */
package torlalor;

import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** Tools → Web Server Password: sets the password the local web server's login page asks for. */
public final class WebPasswordDialog {
    private static final String KEY = "webPassword";

    private WebPasswordDialog() {
    }

    public static void show(JFrame owner) {
        JPasswordField password = new JPasswordField(20);
        JPasswordField again = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        panel.add(new JLabel("Password for the race web pages:"));
        panel.add(password);
        panel.add(new JLabel("Type it again:"));
        panel.add(again);
        if (JOptionPane.showConfirmDialog(owner, panel, "Web Server Password",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String p = new String(password.getPassword());
        // An empty or mismatched entry leaves any earlier stored password in place, as Cancel
        // does.
        if (p.isEmpty() || !p.equals(new String(again.getPassword()))) {
            JOptionPane.showMessageDialog(owner, "The password was not set: the two entries must"
                + " match and not be empty.", "Web Server Password", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A fresh salt each time, so setting the same password twice stores different entries.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = HexFormat.of().formatHex(salt);
        prefs().put(KEY, saltHex + ":" + hash(saltHex, p));
    }

    /** True when a password is set and this is it. */
    public static boolean matches(String password) {
        // Anything but exactly two colon-separated parts counts as no password, so matches is
        // false until show has stored one.
        String[] stored = prefs().get(KEY, "").split(":");
        return stored.length == 2 && MessageDigest.isEqual(stored[1].getBytes(StandardCharsets.UTF_8),
            hash(stored[0], password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hashes the hex salt text followed by the password as UTF-8, the same form show and matches
     * both use; SHA-256 is an algorithm every Java platform must provide, so the catch is not
     * expected to run.
     */
    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Preferences prefs() {
        // The same node under which the license preferences keep their "license" subnode.
        return Preferences.userRoot().node(System.getProperty("madtown.prefsNode", "madtown/timing"));
    }
}
