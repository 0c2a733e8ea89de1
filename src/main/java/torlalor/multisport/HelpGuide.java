/*
 * Loads a bundled HTML guide from the classpath and shows it in a non-modal Swing reading window.
 * html() reads the resource as UTF-8 and throws when it is absent, while show() turns that failure
 * into an error paragraph so the window still opens. Links to "#anchor" scroll inside the pane,
 * other links and the website button go to the system browser through open().
 */
package torlalor.multisport;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;

import torlalor.TorlaLorView;
import torlalor.license.LicenseManager;

/**
 * The race-types guide shown inside the app.
 *
 * The guide is a classpath resource at {@value #RESOURCE}.
 */
public final class HelpGuide {

    /**
     * The leading "/" makes getResourceAsStream resolve this from the classpath root rather than
     * relative to this class's package.
     */
    public static final String RESOURCE = "/torlalor/help/race-types.html";

    private HelpGuide() {}

    /**
     * The guide markup; internal <a href="#anchor"> links jump within the
     * page. Throws IOException when the resource is missing or can't be read.
     */
    public static String html() throws IOException {
        try (InputStream in = HelpGuide.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream reports a missing resource as null, not as an exception, so it
            // has to be checked before reading.
            if (in == null) {
                throw new IOException("the guide is missing from the app");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            // Decoded as UTF-8 whatever the platform charset is, so the guide file must be saved
            // in UTF-8.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Open the guide in a resizable reading window. */
    public static void show(TorlaLorView view) {
        String body;
        try {
            body = html();
        } catch (IOException e) {
            // The message text is placed into the HTML body, so a missing guide shows up as a
            // readable sentence instead of an empty pane.
            body = "<p>The guide couldn't be opened: " + e.getMessage() + "</p>";
        }

        // The false flag makes the dialog non-modal, so the main window stays usable while the
        // guide is open.
        JDialog dialog = new JDialog(view.getFrame(), "Race Types Guide", false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JEditorPane pane = new JEditorPane();
        pane.setName("helpGuide");
        pane.setEditable(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        kit.getStyleSheet().addRule("body { font-family: sans-serif; font-size: 11pt; "
                + "margin: 10px 16px; }");
        kit.getStyleSheet().addRule("h1 { font-size: 17pt; color: #153f80; } "
                + "h2 { font-size: 14pt; color: #1f5fbf; margin-top: 16px; }");
        kit.getStyleSheet().addRule("th { background: #e8f0fc; text-align: left; } "
                + "td, th { padding: 4px; } a { color: #1f5fbf; }");
        // The kit with its style rules has to be installed before setText so the text is parsed as
        // HTML with these styles.
        pane.setEditorKit(kit);
        pane.setText("<html><body>" + body + "</body></html>");
        pane.setCaretPosition(0);
        pane.addHyperlinkListener((HyperlinkEvent e) -> {
            // Hovering also fires ENTERED and EXITED events; only a click should scroll or open a
            // browser.
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }
            // The raw href is used because for an in-page "#anchor" getURL may be null.
            String anchor = e.getDescription();
            if (anchor != null && anchor.startsWith("#")) {
                pane.scrollToReference(anchor.substring(1));
            } else if (e.getURL() != null) {
                open(e.getURL().toString());
            }
        });

        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(820, 640));
        JButton onWeb = new JButton("Open on the Website");
        onWeb.addActionListener(e -> open(LicenseManager.portalUrl() + "/help"));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dialog.dispose());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(onWeb);
        bottom.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(scroll, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(view.getFrame());
        dialog.setVisible(true);
        // Deferred with invokeLater so it runs after the pending layout work, which could
        // otherwise leave the view scrolled away from the top.
        javax.swing.SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
    }

    static void open(String url) {
        try {
            // Either a malformed address or a desktop without browse support ends up in the catch
            // below.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored) {
            // No default browser: the in-app copy still works.
        }
    }
}
