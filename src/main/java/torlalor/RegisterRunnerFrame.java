/*
 * Serves both adding and editing a runner in one reusable window. The caller runs one of the
 * Initialize forms, shows the window, and after it hides reads IsComplete and the getters;
 * Register only commits the birthday spinner, sets the flag and hides. Each form row is tied to a
 * table column through rows, which SetSport uses to show or hide fields for the current sport. The
 * event, team and shirt-size boxes are editable and refilled by the Update methods, keeping
 * whatever text they held.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

import torlalor.TorlaLorView.ColumnIndex;

/**
 * Add / edit runner window. Not modal: the view reads the fields back when it hides after
 * Register (IsComplete); Cancel or closing the window leaves the runners as they were.
 */
public class RegisterRunnerFrame extends javax.swing.JFrame
{
    /**
     * Same M/d/yyyy form RaceSettings.IsDate checks, so dates written by GetBirthday pass that
     * check.
     */
    private static final String DATE_FORMAT = "M/d/yyyy";

    private final JTextField lastName = new JTextField(16), firstName = new JTextField(16);
    private final JComboBox<String> sex = new JComboBox<>(new String[]{"Male", "Female"});
    private final JSpinner birthday = new JSpinner(new SpinnerDateModel());
    private final JTextField age = new JTextField(4);
    private final JComboBox<String> shirtSize = new JComboBox<>(), event = new JComboBox<>(), team = new JComboBox<>();
    private final JTextField bib = new JTextField(6), email = new JTextField(16);
    private final JCheckBox waiver = new JCheckBox("Signed"), paid = new JCheckBox("Paid");
    private final JTextField add1 = new JTextField(16), add2 = new JTextField(16), city = new JTextField(12);
    private final JTextField state = new JTextField(4), zipcode = new JTextField(8), phone = new JTextField(12);
    private final JSpinner registered = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private final JTextField startOffset = new JTextField(8);
    private final JCheckBox counter = new JCheckBox("Counter (scores for the team)");
    /** Each field's row (label and field), shown only when the sport shows its column. */
    private final Map<ColumnIndex, Component[]> rows = new EnumMap<>(ColumnIndex.class);
    private final JButton registerButton = new JButton("Register");

    private boolean complete;
    /**
     * Set by any change of the birthday spinner and cleared after Initialize loads a value, so it
     * marks edits made by the user.
     */
    private boolean birthdayChanged;

    public RegisterRunnerFrame()
    {
        setTitle("Register Runner");
        setName("registerRunner");
        setIconImages(torlalor.theme.ThemeKit.appIcons());
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        birthday.setEditor(new JSpinner.DateEditor(birthday, DATE_FORMAT));
        // Fires on every value change, including the one Initialize makes; Initialize clears the
        // flag right after.
        birthday.addChangeListener(e -> birthdayChanged = true);
        // Editable so the user can type an event, team or size not yet in the race lists.
        for (JComboBox<String> c : java.util.Arrays.asList(shirtSize, event, team)) c.setEditable(true);

        JPanel form = new JPanel(new GridBagLayout());
        // Rows appear top to bottom in the order of these calls.
        Row(form, ColumnIndex.LASTNAME, "Last Name", lastName);
        Row(form, ColumnIndex.FIRSTNAME, "First Name", firstName);
        Row(form, ColumnIndex.SEX, "Sex", sex);
        Row(form, ColumnIndex.BIRTHDAY, "Birthday (M/D/YYYY)", birthday);
        Row(form, ColumnIndex.AGE, "Age", age);
        Row(form, ColumnIndex.BIB_NUMBER, "Bib #", bib);
        Row(form, ColumnIndex.EVENT, "Event", event);
        Row(form, ColumnIndex.TEAM, "Team", team);
        Row(form, ColumnIndex.COUNTER, "Counter", counter);
        Row(form, ColumnIndex.SHIRT_SIZE, "Shirt Size", shirtSize);
        Row(form, ColumnIndex.EMAIL, "E-Mail", email);
        Row(form, ColumnIndex.PHONE, "Phone", phone);
        Row(form, ColumnIndex.ADDRESS_LINE_1, "Address Line 1", add1);
        Row(form, ColumnIndex.ADDRESS_LINE_2, "Address Line 2", add2);
        Row(form, ColumnIndex.CITY, "City", city);
        Row(form, ColumnIndex.STATE, "State", state);
        Row(form, ColumnIndex.ZIPCODE, "Zipcode", zipcode);
        Row(form, ColumnIndex.WAIVER, "Waiver", waiver);
        Row(form, ColumnIndex.PAID, "Paid", paid);
        Row(form, ColumnIndex.REGISTERED, "Registered", registered);
        Row(form, ColumnIndex.PARTICIPANT_START_TIME_OFFSET, "Start Time Offset (HH:MM:SS)", startOffset);

        registerButton.addActionListener(e -> {
            // Commits typed birthday text; text that does not parse leaves the spinner on its last
            // valid date.
            try { birthday.commitEdit(); } catch (java.text.ParseException ex) { }
            complete = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(registerButton);
        buttons.add(cancel);
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(form, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        getRootPane().setDefaultButton(registerButton);
        // Runs after every row is in rows, and its pack sizes the window to the rows left visible.
        SetSport(Sport.current());
    }

    private void Row(JPanel form, ColumnIndex column, String label, Component field)
    {
        JLabel l = new JLabel(label);
        // Each field is named after its column, for example LASTNAME.
        field.setName(column.name());
        GridBagConstraints c = new GridBagConstraints();
        // The map grows by one per call, so its size is the next free grid row.
        c.gridy = rows.size();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 8);
        form.add(l, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
        rows.put(column, new Component[]{l, field});
    }

    /** Empty form for a new runner. */
    public void Initialize()
    {
        // Reuses the full form with blanks; the event starts at the first listed event, or blank
        // when none are listed, and the registered count at 0.
        Initialize("", "", "Male", "", "", "", event.getItemCount() > 0 ? event.getItemAt(0) : "", "",
                false, false, "", "", "", "", "", "", 0, "", "");
        // Set here because the full Initialize leaves age and counter as they were.
        SetAgeText("");
        SetCounter(false);
        // Restores the add-mode title and button text that the call above switched to Edit Runner
        // and Save.
        setTitle("Register Runner");
        registerButton.setText("Register");
    }

    /** The form filled with a runner's values for editing; birthday as M/D/YYYY. */
    public void Initialize(String last, String first, String sexValue, String birthdayValue, String shirt,
            String bibNumber, String eventName, String mail, boolean waiverSigned, boolean isPaid,
            String address1, String address2, String cityName, String stateName, String zip,
            String phoneNumber, int registeredValue, String teamName, String offset)
    {
        // Cleared so a later Cancel or close is not read as a save.
        complete = false;
        lastName.setText(Text(last));
        firstName.setText(Text(first));
        // Any F or f in the value picks Female, so "F" and "female" both do; null or anything else
        // picks Male.
        sex.setSelectedItem(sexValue != null && (sexValue.contains("F") || sexValue.contains("f")) ? "Female" : "Male");
        birthday.setValue(ParseDate(birthdayValue));
        // Must follow setValue, whose change event sets the flag; in this order only edits made
        // after loading count.
        birthdayChanged = false;
        shirtSize.setSelectedItem(Text(shirt));
        bib.setText(Text(bibNumber));
        event.setSelectedItem(Text(eventName));
        email.setText(Text(mail));
        waiver.setSelected(waiverSigned);
        paid.setSelected(isPaid);
        add1.setText(Text(address1));
        add2.setText(Text(address2));
        city.setText(Text(cityName));
        state.setText(Text(stateName));
        zipcode.setText(Text(zip));
        phone.setText(Text(phoneNumber));
        registered.setValue(registeredValue);
        team.setSelectedItem(Text(teamName));
        startOffset.setText(Text(offset));
        setTitle("Edit Runner");
        registerButton.setText("Save");
    }

    /** The table's "null" text and null both read as empty. */
    private static String Text(String s)
    {
        // Text("null") and Text(null) both give ""; any other text is kept as is, untrimmed.
        return s == null || s.equals("null") ? "" : s;
    }

    /** A birthday that is not a date gives today (the view then treats it as not entered). */
    private static Date ParseDate(String text)
    {
        // IsDate rules out text that is not an M/D/YYYY date, and impossible dates, before
        // parsing.
        if (text != null && RaceSettings.IsDate(text.trim()))
        {
            try { return new SimpleDateFormat(DATE_FORMAT).parse(text.trim()); }
            catch (java.text.ParseException e) { }
        }
        // Missing, blank or invalid text yields the current date.
        return new Date();
    }

    private static String Selected(JComboBox<String> box)
    {
        // On an editable box the editor holds typed text even before it is committed, so a
        // just-typed event or team is read.
        Object o = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();
        return o == null ? "" : String.valueOf(o).trim();
    }

    private static void Refill(JComboBox<String> box, Object[] items)
    {
        // Saved before the model swap, which would otherwise lose the typed or selected text.
        String keep = Selected(box);
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (Object o : items) model.addElement(String.valueOf(o));
        box.setModel(model);
        // An editable box keeps the saved text even when it is not in the new list.
        box.setSelectedItem(keep);
    }

    public void UpdateShirtSizes(Object[] sizes) { Refill(shirtSize, sizes); }
    public void UpdateRaceTypes(Object[] types) { Refill(event, types); }
    public void UpdateTeamNames(Object[] teams) { Refill(team, teams); }

    /** Hides the fields of the columns the sport hides; the age is typed only when the birthday is hidden. */
    public void SetSport(Sport sport)
    {
        for (Map.Entry<ColumnIndex, Component[]> e : rows.entrySet())
        {
            for (Component c : e.getValue()) c.setVisible(!sport.hides(e.getKey()));
        }
        // Age can be typed only when the sport hides the birthday; otherwise it stays read-only.
        age.setEditable(sport.hides(ColumnIndex.BIRTHDAY));
        // Re-packs and re-centers because showing or hiding rows changes the window's size.
        pack();
        setLocationRelativeTo(null);
    }

    public void SetAgeText(String text) { age.setText(text); }
    public void SetCounter(boolean isCounter) { counter.setSelected(isCounter); }

    /** True when the window was closed with Register / Save. */
    public boolean IsComplete() { return complete; }
    public boolean IsBirthdayChanged() { return birthdayChanged; }

    public String GetLastName() { return lastName.getText().trim(); }
    public String GetFirstName() { return firstName.getText().trim(); }
    /**
     * Always "Male" or "Female", the two items of the box.
     */
    public String GetSex() { return String.valueOf(sex.getSelectedItem()); }
    /** The birthday as M/D/YYYY. */
    public String GetBirthday() { return new SimpleDateFormat(DATE_FORMAT).format((Date) birthday.getValue()); }
    public String GetAgeText() { return age.getText().trim(); }
    public String GetShirtSize() { return Selected(shirtSize); }
    public String GetBibNumber() { return bib.getText().trim(); }
    public String GetEvent() { return Selected(event); }
    public String GetEmail() { return email.getText().trim(); }
    public boolean IsWaiverSigned() { return waiver.isSelected(); }
    public boolean IsPaid() { return paid.isSelected(); }
    public String GetAdd1() { return add1.getText().trim(); }
    public String GetAdd2() { return add2.getText().trim(); }
    public String GetCity() { return city.getText().trim(); }
    public String GetState() { return state.getText().trim(); }
    public String GetZipcode() { return zipcode.getText().trim(); }
    public String GetPhone() { return phone.getText().trim(); }
    /**
     * The spinner model holds Integer values, so the cast holds.
     */
    public Integer GetRegistered() { return (Integer) registered.getValue(); }
    public String GetTeamName() { return Selected(team); }
    public String GetStartTimeOffset() { return startOffset.getText().trim(); }
    public boolean IsCounter() { return counter.isSelected(); }
}
