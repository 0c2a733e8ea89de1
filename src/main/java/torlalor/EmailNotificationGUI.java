/*
 * Collects a subject and body in a window that is reused, so typed text stays between showings.
 * The caller calls Initialize before showing it, and after it hides reads SendMessage and, when
 * that is true, GetSubject and GetMessage. Both buttons only hide the window; it is never disposed
 * here.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Tools → E-mail Notification: subject and text of one message for every runner with an e-mail
 * address. Send or Cancel hides the window; the view then sends when SendMessage() is true.
 */
public class EmailNotificationGUI extends JFrame {
    private final JTextField subjectField = new JTextField(40);
    private final JTextArea messageArea = new JTextArea(12, 40);
    /**
     * True only after Send was pressed during the current showing.
     */
    private boolean send;

    /**
     * No default close operation is set, so the title-bar close uses JFrame's default of hiding,
     * leaving send as Initialize set it.
     */
    public EmailNotificationGUI() {
        JButton sendButton = new JButton("Send"), cancelButton = new JButton("Cancel");
        sendButton.addActionListener(e -> { send = true; setVisible(false); });
        cancelButton.addActionListener(e -> { send = false; setVisible(false); });
        JPanel top = new JPanel(new BorderLayout(6, 6));
        top.add(new JLabel("Sent as BCC to every runner with an e-mail address."), BorderLayout.NORTH);
        top.add(new JLabel("Subject:"), BorderLayout.WEST);
        top.add(subjectField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(sendButton);
        buttons.add(cancelButton);
        // Wraps at word boundaries so long messages need no horizontal scrolling.
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(messageArea), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setTitle("E-mail Notification");
        pack();
        setLocationRelativeTo(null);
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    /** Each showing starts as not sent, so closing the window sends nothing. */
    public void Initialize()    { send = false; }
    public boolean SendMessage() { return send; }
    public String GetSubject()  { return subjectField.getText(); }
    public String GetMessage()  { return messageArea.getText(); }
}
