/*
 * Collects a new division's definition in a non-modal window. The caller lists the events with
 * Initialize, shows the window and, once it hides, checks IsComplete before reading the getters.
 * Create sets the flag only after a non-blank name is given, while Cancel or closing leaves it
 * false. The getters read the live widgets, so they return whatever is on screen when called.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Create Race Group: name, sexes, age range and events of a new division tab. The view reads the
 * choices when this window hides and IsComplete() says Create was pressed.
 */
public class RaceViewCreator extends javax.swing.JFrame {
    private final JTextField nameField = new JTextField(20);
    private final JCheckBox maleBox = new JCheckBox("Male", true);
    private final JCheckBox femaleBox = new JCheckBox("Female", true);
    /**
     * Ages are limited to 0 to 150; the form starts at 0 to 120, the same values Initialize
     * restores.
     */
    private final JSpinner minAgeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 150, 1));
    private final JSpinner maxAgeSpinner = new JSpinner(new SpinnerNumberModel(120, 0, 150, 1));
    private final JList<Object> eventList = new JList<>();
    /**
     * Reset by Initialize and set only by a successful Create.
     */
    private boolean complete;

    public RaceViewCreator() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        JPanel sexes = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sexes.add(maleBox);
        sexes.add(femaleBox);
        JPanel ages = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ages.add(minAgeSpinner);
        ages.add(new JLabel("  to  "));
        ages.add(maxAgeSpinner);
        JScrollPane events = new JScrollPane(eventList);
        events.setPreferredSize(new java.awt.Dimension(200, 120));
        // Label text and component for each form row; the label column takes no extra width and
        // the component column takes all of it.
        Object[][] rows = {{"Division Name:", nameField}, {"Sex:", sexes}, {"Ages:", ages},
                {"<html>Events:<br>(none selected<br>= all events)</html>", events}};
        for (int i = 0; i < rows.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.weightx = 0;
            // The first entry of each row must be a String and the second a Component, or these
            // casts fail.
            form.add(new JLabel((String) rows[i][0]), c);
            c.gridx = 1;
            c.weightx = 1;
            form.add((java.awt.Component) rows[i][1], c);
        }
        JButton createButton = new JButton("Create");
        createButton.addActionListener(e -> createButtonActionPerformed());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the form presses Create.
        getRootPane().setDefaultButton(createButton);
        setTitle("Create Race Group");
        setIconImages(torlalor.theme.ThemeKit.appIcons());
        pack();
    }

    /** Clears the form and lists the race's events. */
    public void Initialize(Object[] raceTypes) {
        complete = false;
        nameField.setText("");
        maleBox.setSelected(true);
        femaleBox.setSelected(true);
        minAgeSpinner.setValue(0);
        maxAgeSpinner.setValue(120);
        // The race types given by the caller become the events offered for selection.
        eventList.setListData(raceTypes);
    }

    private void createButtonActionPerformed() {
        try {
            // Commits text still being typed in a spinner so GetMinAge and GetMaxAge see it rather
            // than the previous value.
            minAgeSpinner.commitEdit();
            maxAgeSpinner.commitEdit();
        } catch (java.text.ParseException ignored) {
            // an unparsable entry keeps the last valid value
        }
        // A blank or all-space name keeps the window open with complete still false.
        if (GetDivisionName().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a name for the race group.",
                    "Create Race Group", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The flag is set before hiding, so code that reacts to the window hiding already sees it.
        complete = true;
        setVisible(false);
    }

    /** True once Create was pressed since the last Initialize. */
    public boolean IsComplete() { return complete; }
    public String GetDivisionName() { return nameField.getText().trim(); }
    public boolean IsMaleSelected() { return maleBox.isSelected(); }
    public boolean IsFemaleSelected() { return femaleBox.isSelected(); }
    /**
     * The spinner model holds Integer values, so the cast holds.
     */
    public int GetMinAge() { return (Integer) minAgeSpinner.getValue(); }
    public int GetMaxAge() { return (Integer) maxAgeSpinner.getValue(); }

    /** The selected events; empty means every event. */
    public String[] GetEventFilters() {
        // Selections come back in list order; String.valueOf turns each item into its text.
        List<Object> selected = eventList.getSelectedValuesList();
        String[] events = new String[selected.size()];
        for (int i = 0; i < events.length; i++) events[i] = String.valueOf(selected.get(i));
        return events;
    }
}
