/*
 * Shows a small always-on-top window where a registration key is typed into five short fields, and
 * reports whether a valid key was accepted. Typing or pressing Enter in a field runs that field's
 * keyN method, which cuts back long input, carries the surplus into the next field and moves focus
 * on. The last field's method decides when the register button is enabled. Register joins the
 * fields with dashes and checks them with KeyDecoding.DecodeKey; only on success are
 * registrationKey and isRegistered set and the window hidden. The trial button just hides the
 * window, and the two getters report the outcome afterwards.
 */
package torlalor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import torlalor.theme.ThemeKit;

/**
 * A form that is presented when a registration key is needed. Presents
 * fields for you to enter the key.
 */
public class RegistrationGUI extends javax.swing.JFrame {

	/**
	 * Read through IsRegistered(); it starts as true, and registerButtonActionPerformed sets it to
	 * true again when a key is accepted.
	 */
	boolean isRegistered = true;
	/**
	 * Stays null until a key passes KeyDecoding.DecodeKey; after that it holds the five fields
	 * joined with dashes.
	 */
	String registrationKey;

	/** Creates new form RegistrationGUI */
	public RegistrationGUI() {
		// initComponents must run first because it creates every field and button used below; it
		// also fills the fields with resource texts, which the next lines clear.
		initComponents();
		// Stays disabled until key4() enables it from the length of the text in the fields.
		registerButton.setEnabled(false);
		key0Text.setText("");
		key1Text.setText("");
		key2Text.setText("");
		key3Text.setText("");
		key4Text.setText("");
		key0Text.grabFocus();
		// Hidden until a rejected key shows it.
		invalidKeyLabel.setVisible(false);

		setAlwaysOnTop(true);

		// assign the center of the screen
		setLocationRelativeTo(null);
		setTitle("RegisterMadTown Timing");
		setIconImages(ThemeKit.appIcons());
	}

	/**
	 * Returns the flag as last set, so it only reflects the user's choice once either button has
	 * hidden the window.
	 */
	public boolean IsRegistered() {
		return isRegistered;
	}

	/**
	 * Null if the window was left with the trial button or no key was ever accepted.
	 */
	public String GetRegistrationKey() {
		return registrationKey;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
	jLabel1 = new JLabel();
	key0Text = new JTextField();
	key1Text = new JTextField();
	key3Text = new JTextField();
	key2Text = new JTextField();
	key4Text = new JTextField();
	registerButton = new JButton();
	trialButton = new JButton();
	invalidKeyLabel = new JLabel();
	jLabel2 = new JLabel();

	setName("Form"); // NOI18N
	setResizable(false);

	// Texts, fonts, colours and the icon come from this class's resource map under TorlaLorApp.
	// Each setName value matches the prefix of that component's resource keys.
	ResourceMap resourceMap = Application.getInstance(
	TorlaLorApp.class).getContext().getResourceMap(
	RegistrationGUI.class);
	jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
	jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
	jLabel1.setName("jLabel1"); // NOI18N

	key0Text.setFont(resourceMap.getFont("key0Text.font")); // NOI18N
	key0Text.setText(resourceMap.getString("key0Text.text")); // NOI18N
	// Minimum and maximum size are pinned to 42 by 23 pixels; the layout below still gives each
	// field its own preferred width.
	key0Text.setMaximumSize(new Dimension(42, 23));
	key0Text.setMinimumSize(new Dimension(42, 23));
	key0Text.setName("key0Text"); // NOI18N
	// Enter fires the action listener and each typed character fires the key listener; both go to
	// key0(), so the field advances either way.
	key0Text.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	key0TextActionPerformed(evt);
	}});
	key0Text.addKeyListener(new KeyAdapter() {
	public void keyTyped(KeyEvent evt) {
	key0TextKeyTyped(evt);
	}});

	// key1Text to key4Text are wired the same way as key0Text, each to its own keyN method.
	key1Text.setFont(resourceMap.getFont("key1Text.font")); // NOI18N
	key1Text.setText(resourceMap.getString("key1Text.text")); // NOI18N
	key1Text.setMaximumSize(new Dimension(42, 23));
	key1Text.setMinimumSize(new Dimension(42, 23));
	key1Text.setName("key1Text"); // NOI18N
	key1Text.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	key1TextActionPerformed(evt);
	}});
	key1Text.addKeyListener(new KeyAdapter() {
	public void keyTyped(KeyEvent evt) {
	key1TextKeyTyped(evt);
	}});

	key3Text.setFont(resourceMap.getFont("key3Text.font")); // NOI18N
	key3Text.setText(resourceMap.getString("key3Text.text")); // NOI18N
	key3Text.setMaximumSize(new Dimension(42, 23));
	key3Text.setMinimumSize(new Dimension(42, 23));
	key3Text.setName("key3Text"); // NOI18N
	key3Text.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	key3TextActionPerformed(evt);
	}});
	key3Text.addKeyListener(new KeyAdapter() {
	public void keyTyped(KeyEvent evt) {
	key3TextKeyTyped(evt);
	}});

	key2Text.setFont(resourceMap.getFont("key2Text.font")); // NOI18N
	key2Text.setText(resourceMap.getString("key2Text.text")); // NOI18N
	key2Text.setMaximumSize(new Dimension(42, 23));
	key2Text.setMinimumSize(new Dimension(42, 23));
	key2Text.setName("key2Text"); // NOI18N
	key2Text.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	key2TextActionPerformed(evt);
	}});
	key2Text.addKeyListener(new KeyAdapter() {
	public void keyTyped(KeyEvent evt) {
	key2TextKeyTyped(evt);
	}});

	key4Text.setFont(resourceMap.getFont("key4Text.font")); // NOI18N
	key4Text.setText(resourceMap.getString("key4Text.text")); // NOI18N
	key4Text.setMaximumSize(new Dimension(42, 23));
	key4Text.setMinimumSize(new Dimension(42, 23));
	key4Text.setName("key4Text"); // NOI18N
	key4Text.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	key4TextActionPerformed(evt);
	}});
	key4Text.addKeyListener(new KeyAdapter() {
	public void keyTyped(KeyEvent evt) {
	key4TextKeyTyped(evt);
	}});

	registerButton.setText(resourceMap.getString("registerButton.text")); // NOI18N
	registerButton.setName("registerButton"); // NOI18N
	registerButton.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	registerButtonActionPerformed(evt);
	}});

	trialButton.setText(resourceMap.getString("trialButton.text")); // NOI18N
	trialButton.setName("trialButton"); // NOI18N
	trialButton.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent evt) {
	trialButtonActionPerformed(evt);
	}});

	// The colour comes from the resource map; the constructor hides the label until a key is
	// rejected.
	invalidKeyLabel.setFont(resourceMap.getFont("invalidKeyLabel.font")); // NOI18N
	invalidKeyLabel.setForeground(resourceMap.getColor("invalidKeyLabel.foreground")); // NOI18N
	invalidKeyLabel.setText(resourceMap.getString("invalidKeyLabel.text")); // NOI18N
	invalidKeyLabel.setName("invalidKeyLabel"); // NOI18N

	jLabel2.setIcon(resourceMap.getIcon("jLabel2.icon")); // NOI18N
	jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
	jLabel2.setName("jLabel2"); // NOI18N

	// Horizontally, jLabel1 and the five key fields share one row, and the buttons and error label
	// line up on the right edge beneath jLabel2.
	GroupLayout layout = new GroupLayout(getContentPane());
	getContentPane().setLayout(layout);
	layout.setHorizontalGroup(
	layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	.addGroup(layout.createSequentialGroup()
	.addContainerGap()
	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	.addComponent(jLabel2)
	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
	.addComponent(trialButton)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(registerButton))
	.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
	.addComponent(jLabel1)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(key0Text, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(key1Text, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(key2Text, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(key3Text, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(key4Text, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))
	.addComponent(invalidKeyLabel, GroupLayout.Alignment.TRAILING)))
	.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	);
	// Vertically, jLabel2 is at the top, then the label and key fields on a shared baseline, then
	// the error label, a fixed 21-pixel gap, and the two 34-pixel-high buttons.
	layout.setVerticalGroup(
	layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
	.addContainerGap()
	.addComponent(jLabel2)
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	.addComponent(jLabel1)
	.addComponent(key0Text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	.addComponent(key1Text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	.addComponent(key2Text, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
	.addComponent(key3Text, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
	.addComponent(key4Text, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
	.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	.addComponent(invalidKeyLabel)
	.addGap(21, 21, 21)
	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	.addComponent(trialButton, GroupLayout.DEFAULT_SIZE, 34, Short.MAX_VALUE)
	.addComponent(registerButton, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
	.addContainerGap())
	);

	// Sizes the non-resizable frame to the layout's preferred size; the constructor centres the
	// window afterwards, so the centring uses this final size.
	pack();
	}

	/**
	 * Joins the fields in order with dashes, so fields a, b, c, d and e give "a-b-c-d-e", and an
	 * empty field still adds its dash. An accepted key only hides the window, so the getters can
	 * still be read. A rejected key keeps the window open, with the typed text kept and the error
	 * label shown.
	 */
	private void registerButtonActionPerformed(ActionEvent evt) {
		// Register the key if it is valid
		String key = key0Text.getText() + "-" + key1Text.getText() + "-"
				+ key2Text.getText() + "-" + key3Text.getText() + "-"
				+ key4Text.getText();
		if (KeyDecoding.DecodeKey(key)) {

			registrationKey = key;
			isRegistered = true;
			invalidKeyLabel.setVisible(false);
			this.setVisible(false);
		} else
			invalidKeyLabel.setVisible(true);

	}

	private void key0TextActionPerformed(ActionEvent evt) {
		key0();
	}

	private void key0() {
		// With more than three characters, the field keeps its first four and everything from
		// index 4 replaces key1Text, which then gets focus. For example, "ABCDEF" leaves "ABCD"
		// here and "EF" in the next field. Exactly three characters only moves focus, and fewer do
		// nothing.
		if (key0Text.getText().length() > 3) {
			// The three prints write the split to standard output and do not change any field.
			System.out.println("Hello");
			String rest = key0Text.getText().substring(4);
			System.out.println(rest);
			System.out.println(key0Text.getText().substring(0, 4));
			key0Text.setText(key0Text.getText().substring(0, 4));
			key1Text.setText(rest);
			key1Text.grabFocus();
		} else if (key0Text.getText().length() == 3) {
			key1Text.grabFocus();
		}
	}

	/**
	 * With more than three characters, keeps the first three here, writes the text from index 4
	 * onward into key2Text (replacing what was there) and focuses it. Exactly three characters
	 * only moves focus.
	 */
	private void key1() {
		if (key1Text.getText().length() > 3) {
			String rest = key1Text.getText().substring(4);
			key1Text.setText(key1Text.getText().substring(0, 3));
			key2Text.setText(rest);
			key2Text.grabFocus();
		} else if (key1Text.getText().length() == 3) {
			key2Text.grabFocus();
		}
	}

	/**
	 * Same steps as key1(), passing on to key3Text.
	 */
	private void key2() {
		if (key2Text.getText().length() > 3) {
			String rest = key2Text.getText().substring(4);
			key2Text.setText(key2Text.getText().substring(0, 3));
			key3Text.setText(rest);
			key3Text.grabFocus();
		} else if (key2Text.getText().length() == 3) {
			key3Text.grabFocus();
		}
	}

	/**
	 * Same steps as key1(), passing on to key4Text.
	 */
	private void key3() {
		if (key3Text.getText().length() > 3) {
			String rest = key3Text.getText().substring(4);
			key3Text.setText(key3Text.getText().substring(0, 3));
			key4Text.setText(rest);
			key4Text.grabFocus();
		} else if (key3Text.getText().length() == 3) {
			key4Text.grabFocus();
		}
	}

	/**
	 * The last field has no field after it. With more than three characters it is cut to three,
	 * and register is enabled only if each of the four earlier fields holds exactly four
	 * characters. With exactly three it is enabled without checking the others. After the
	 * constructor, nothing in this class disables the button again.
	 */
	private void key4() {
		if (key4Text.getText().length() > 3) {
			key4Text.setText(key4Text.getText().substring(0, 3));
			if (key0Text.getText().length() == 4
					&& key1Text.getText().length() == 4
					&& key2Text.getText().length() == 4
					&& key3Text.getText().length() == 4) {
				registerButton.setEnabled(true);
			}
		} else if (key4Text.getText().length() == 3) {
			registerButton.setEnabled(true);
		}
	}

	/**
	 * Enter-key handlers for the other fields; each only delegates to its keyN method.
	 */
	private void key1TextActionPerformed(ActionEvent evt) {
		key1();
	}

	private void key2TextActionPerformed(ActionEvent evt) {
		key2();
	}

	private void key3TextActionPerformed(ActionEvent evt) {
		key3();
	}

	private void key4TextActionPerformed(ActionEvent evt) {
		key4();
	}

	/**
	 * Hides the window without touching isRegistered or registrationKey, so they keep the values
	 * they already had.
	 */
	private void trialButtonActionPerformed(ActionEvent evt) {
		this.setVisible(false);
	}

	/**
	 * Key-typed handlers wired in initComponents; they run the same keyN logic as the Enter
	 * handlers.
	 */
	private void key0TextKeyTyped(KeyEvent evt) {
		key0();
	}

	private void key1TextKeyTyped(KeyEvent evt) {
		key1();
	}

	private void key2TextKeyTyped(KeyEvent evt) {
		key2();
	}

	private void key3TextKeyTyped(KeyEvent evt) {
		key3();
	}

	private void key4TextKeyTyped(KeyEvent evt) {
		key4();
	}

    // Variables declaration - do not modify
    private javax.swing.JLabel invalidKeyLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    /**
     * key0Text through key4Text hold the key's five parts in the order they are joined.
     */
    private javax.swing.JTextField key0Text;
    private javax.swing.JTextField key1Text;
    private javax.swing.JTextField key2Text;
    private javax.swing.JTextField key3Text;
    private javax.swing.JTextField key4Text;
    private javax.swing.JButton registerButton;
    private javax.swing.JButton trialButton;
    // End of variables declaration
}
