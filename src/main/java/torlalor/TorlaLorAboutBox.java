/*
 * Shows a fixed About dialog with the program's name, a short description and the running Java
 * version; Close disposes it.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About dialog: the program's name, version and what it does.
 */
public class TorlaLorAboutBox extends JDialog {

    public TorlaLorAboutBox(JFrame parent) {
        // Modal: the parent frame takes no input until the dialog closes.
        super(parent, "About", true);
        setName("aboutBox");
        JLabel title = new JLabel("Finishline Chrono Event Management System");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        // The Java version is read from the running VM each time the dialog is built.
        JLabel body = new JLabel("<html>Version 2.5.2<br>Java " + System.getProperty("java.version")
                + "<br><br>Race registration and timing: runners, divisions, race clock,"
                + "<br>results, sheets and reports.</html>");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel south = new JPanel();
        south.add(close);
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));
        p.add(title, BorderLayout.NORTH);
        p.add(body, BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        setContentPane(p);
        getRootPane().setDefaultButton(close);
        pack();
        // Set after pack, so the dialog keeps the size that fits its labels.
        setResizable(false);
    }
}
