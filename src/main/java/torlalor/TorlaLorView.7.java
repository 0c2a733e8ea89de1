package torlalor;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.jdesktop.application.FrameView;
import torlalor.export.MeetSheetBuilder;
import torlalor.export.MeetSheetExporter;
import torlalor.export.MeetSheetPdf;
import torlalor.multisport.RaceFormat;
import torlalor.scoring.TeamScoresFrame;
import torlalor.scoring.TeamScoringSettingsDialog;
import torlalor.theme.ThemeKit;
import torlalor.web.WebFinal;

/**
 * The application's main frame.
 */
public class TorlaLorView extends FrameView {
    RaceClock raceClock;
    boolean[] myTableColumnFilter;
    /**
     * Insert position for the next filter tab. It rises and falls with the filter tab count.
     */
    private int searchTabIndex;

    private Vector<filteredRunnerViewPanel> filteredViewsMap;
    private boolean editMode;
    /**
     * The row being edited. It is set to -1 once the edit is applied.
     */
    private int editRow;
    private boolean unsavedChanges;
    private final RaceViewCreator raceDivisionCreator;
    private final UndoableTableModel allRunnersTableModel;

    private final RegisterRunnerFrame regFrame;
    private final RaceSettings raceSettings;

    private tShirtManagementGUI shirtManager;
    private volunteerGUI myVolunteerTable;
    private ReceiptGui myRcptTable;
    private sponsorGUI mySponsorTable;

    EventTimeOffsetsGUI startTimeOffsetsFrame;

    private JTabbedPane runnersTabbedPane;
    private JLabel statusLabel;
    private TeamScoresFrame teamScoresFrame;
    private File lastSheetFolder;
    private boolean savingCopy;

    /**
     * Must match the order of columns in the data model.
     */
    public enum ColumnIndex {
        LASTNAME, FIRSTNAME, SEX, AGE, BIRTHDAY, SHIRT_SIZE, BIB_NUMBER, EVENT,
        EMAIL, WAIVER, PAID, RACE_TIME, TIMESTAMP, UUID, PLACE,
        ADDRESS_LINE_1, ADDRESS_LINE_2, CITY, STATE, ZIPCODE, PHONE, REGISTERED, TEAM,
        ADJUSTED_RACE_TIME, SPLITS, PARTICIPANT_START_TIME_OFFSET, COUNTER, PENALTY, SHOOTING,
        /**
         * SIZEOF's ordinal equals the column count, and it is used to size full rows.
         */
        RELAY_MEMBERS, SIZEOF; // keep SIZEOF as last

    }

    /**
     * Save the race data to a csv file
     *
     * @param file
     */
    public void DoSave(File file) {
        // Saving a copy neither records the path nor clears the unsaved marker.
        if (!savingCopy) {
            AddToSaveTable(file.getAbsolutePath(), raceSettings.GetRaceName());
        }

        try {
            //file writer
            FileWriter fw = new FileWriter(file);

            //write header out: name, director, race date, sizes, races, offsets, teams, scoring
            fw.write("~NAME~" + raceSettings.GetRaceName().replace(',', ' ') + "\n");
            fw.write("~DIRECTOR~" + raceSettings.GetRaceDirectorName().replace(',', ' ') + "\n");
            fw.write("~RACEDATE~" + raceSettings.GetRaceDate().replace(',', ' ') + "\n");
            fw.write("~SHIRTS~");
            for (int i = 0; i < raceSettings.GetShirtSizes().length; i++) {
                fw.write(String.valueOf(raceSettings.GetShirtSizes()[i]));
                // Each shirt entry is size%runner count%volunteer count, and entries are joined by
                // '~', e.g. "M%12%3~L%8%0".
                fw.write("%" + shirtManager.GetShirtCountForSize(String.valueOf(raceSettings.GetShirtSizes()[i])) + "%"
                        + shirtManager.GetVolunteerShirtCountForSize(String.valueOf(raceSettings.GetShirtSizes()[i])));
                if (i + 1 < raceSettings.GetShirtSizes().length) {
                    fw.write('~');
                }
            }
            fw.write('\n');
            fw.write("~RACES~");
            for (int i = 0; i < raceSettings.GetRaceTypes().length; i++) {
                fw.write(String.valueOf(raceSettings.GetRaceTypes()[i]).replace(',', ' '));
                if (i + 1 < raceSettings.GetRaceTypes().length) {
                    fw.write('~');
                }
            }
            fw.write('\n');
            fw.write("~OFFSETS~");
            // One offset is written per race type, in the same order as the RACES line. A reader
            // can then pair them by position.
            for (int i = 0; i < raceSettings.GetRaceTypes().length; i++) {
                fw.write(startTimeOffsetsFrame.GetRaceTimeOffset(i));
                if (i + 1 < raceSettings.GetRaceTypes().length) {
                    fw.write('~');
                }
            }
            fw.write('\n');
            fw.write("~TEAMS~");
            for (int i = 0; i < raceSettings.GetTeamNames().length; i++) {
                fw.write(String.valueOf(raceSettings.GetTeamNames()[i]).replace(',', ' '));
                if (i + 1 < raceSettings.GetTeamNames().length) {
                    fw.write('~');
                }
            }
            fw.write('\n');
            // The fields here are split by '~', so the hosted-by text also has '~' replaced.
            // RaceFormat.scoringFields() is appended straight after it with no separator added.
            fw.write("~SCORING~" + RaceSettings.getSignificant()
                    + "~" + raceSettings.GetMaxCounters() + "~" + raceSettings.GetHostedBy().replace('~', ' ').replace(',', ' ')
                    + RaceFormat.scoringFields() + '\n');

            //write runner data out
            for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
                for (int j = 0; j < allRunnersTableModel.getColumnCount(); j++) {
                    // Runner rows carry no tag and are comma-separated, which is why commas become
                    // spaces in every field. A null cell is written as the text "null".
                    fw.write(String.valueOf(allRunnersTableModel.getValueAt(i, j)).replace(',', ' '));
                    if (j + 1 < allRunnersTableModel.getColumnCount()) {
                        fw.write(',');
                    }
                }
                fw.write('\n');
            }
            int i, j;
            for (i = 0; i < myVolunteerTable.GetRowCount(); i++) {

                // Volunteer, receipt and sponsor lines start with their tag between tildes, and
                // every field is followed by '~', e.g. "~VOLUNTEER~Ann~Smith~".
                fw.write("~" + "VOLUNTEER" + "~");
                String[] s = myVolunteerTable.GetRowAt(i);
                for (j = 0; j < s.length; j++) {

                    fw.write(s[j].replace(',', ' ') + "~");

                }

                fw.write('\n');
            }
            for (i = 0; i < myRcptTable.GetRowCount(); i++) {

                fw.write("~" + "RECEIPT" + "~");
                String[] s = myRcptTable.GetRowAt(i);
                for (j = 0; j < s.length; j++) {

                    fw.write(s[j].replace(',', ' ') + "~");

                }

                fw.write('\n');
            }
            for (i = 0; i < mySponsorTable.GetRowCount(); i++) {

                fw.write("~" + "SPONSOR" + "~");
                String[] s = mySponsorTable.GetRowAt(i);
                for (j = 0; j < s.length; j++) {

                    fw.write(s[j].replace(',', ' ') + "~");

                }

                fw.write('\n');
            }

            for (i = 0; i < filteredViewsMap.size(); i++) {
                filteredRunnerViewPanel filteredRunnerViewPanel = filteredViewsMap.get(i);
                fw.write("~FILTER~");
                fw.write(filteredRunnerViewPanel.GetFilterName().replace(',', ' ') + "~"
                        + filteredRunnerViewPanel.GetEventFilterString().replace(',', ' ') + "~"
                        + String.valueOf(filteredRunnerViewPanel.GetMinAge()).replace(',', ' ') + "~"
                        + String.valueOf(filteredRunnerViewPanel.GetMaxAge()).replace(',', ' ') + "~");
                if (filteredRunnerViewPanel.isMale() && filteredRunnerViewPanel.isFemale()) {
                    fw.write("BOTH");
                } else if (filteredRunnerViewPanel.isFemale()) {
                    fw.write("FEMALE");
                } else if (filteredRunnerViewPanel.isMale()) {
                    fw.write("MALE");
                } else {
                    fw.write("NONE");
                }

                fw.write('\n');
            }
            //write runner tableview: the names of the hidden columns
            fw.write("~TABLEVIEW~");
            // Hidden columns are stored by name, not by position. columnNames must be indexed the
            // same way as myTableColumnFilter.
            for (i = 0; i < myTableColumnFilter.length; i++) {
                if (!myTableColumnFilter[i]) {
                    fw.write(columnNames[i].replace(',', ' ') + '~');
                }
            }
            fw.write('\n');
            //write race results to csv
            for (i = 0; i < raceClock.GetTimeTable().getRowCount(); i++) {
                fw.write("~RESULT~");
                for (j = 0; j < raceClock.GetTimeTable().getColumnCount(); j++) {
                    // Result cells are separated by "<<>>", and the last cell is followed by one
                    // as well.
                    fw.write(raceClock.GetTimeTable().getValueAt(i, j) + "<<>>");

                }
                fw.write('\n');
            }

            //close
            fw.close();
            // This is reached only after close succeeds. An IOException leaves the unsaved marker
            // and status text as they were.
            if (!savingCopy) {
                unsavedChanges = false;
                statusLabel.setText("");
            }
        } catch (IOException ie) {
            System.out.println(ie.getMessage());
        }
    }

    public void AddVolunteerFromWeb(Object[] values) {
        myVolunteerTable.AddRow(values);

    }

    /**
     * Unlike DoSave, this writes a header row of column names and escapes cells with CsvUtil
     * instead of replacing commas.
     */
    private void DoExport(File file) {
        //export the runner table as is to a cleaner table format
        try {
            FileWriter fw = new FileWriter(file);
            for (int j = 0; j < allRunnersTableModel.getColumnCount(); j++) {
                fw.write(CsvUtil.escape(allRunnersTableModel.getColumnName(j)));
                if (j + 1 < allRunnersTableModel.getColumnCount()) {
                    fw.write(',');
                }
            }
            fw.write('\n');
            for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
                for (int j = 0; j < allRunnersTableModel.getColumnCount(); j++) {
                    fw.write(CsvUtil.escape(allRunnersTableModel.getValueAt(i, j)));
                    if (j + 1 < allRunnersTableModel.getColumnCount()) {
                        fw.write(',');
                    }
                }
                fw.write('\n');
            }
            fw.close();
        } catch (IOException ie) {
            System.out.println(ie.getMessage());
        }
    }

    /**
     * Writes a value into the runners table only when the active sport shows
     * that column.
     */
    private void SetIfShown(Object value, int row, ColumnIndex col) {
        // A hidden column keeps whatever value the row already holds.
        if (!Sport.current().hides(col)) {
            allRunnersTableModel.setValueAt(value, row, col.ordinal());
        }
    }

    /**
     * Updates the table model and appropriate views when the Add Runner button
     * is pressed
     */
    private void DoRegisterRunner() {
        final Sport sport = Sport.current();
        // Age is derived from the birthday only when the sport shows the birthday.
        boolean ageShown = !sport.hides(ColumnIndex.BIRTHDAY);

        String age;
        if (ageShown) {
            //calculate age based on dob & race date
            String[] raceDate = raceSettings.GetRaceDate().split("/");
            GregorianCalendar prCal = new GregorianCalendar(Integer.valueOf(raceDate[2]),
                    Integer.valueOf(raceDate[0]), Integer.valueOf(raceDate[1]));
            Date raceDay = prCal.getTime();
            String[] birthday = regFrame.GetAge().split("/");
            GregorianCalendar cal = new GregorianCalendar(
                    Integer.valueOf(birthday[2]), Integer.valueOf(birthday[0]), Integer.valueOf(birthday[1]));
            Date dob = cal.getTime();
            age = String.valueOf(dateDifference(raceDay, dob));
            //race age: race year minus birth year
            if (RaceFormat.raceAge()) {
                int yob = Integer.valueOf(raceSettings.GetRaceDate().split("/")[2].trim());
                age = String.valueOf(yob - Integer.valueOf(birthday[2].trim()));
            }
        } else {
            // No DOB: keep the age the user typed.
            age = regFrame.GetAgeText();
        }

        // A new runner whose birthday was never entered gets no age and no birthday.
        boolean ageGiven = ageShown && !editMode && !regFrame.IsBirthdayChanged();
        // A runner being edited never gets blanked here. Edits use the stored-DOB check below
        // instead.
        if (ageGiven) {
            age = "";
        }
        //add record
        if (!editMode) {
            final Object[] newRow = {
                regFrame.GetLastName(),
                regFrame.GetFirstName(),
                regFrame.GetSex(),
                age,
                (ageGiven ? "" : regFrame.GetAge()), //birthday
                regFrame.GetShirtSize(),
                regFrame.GetBibNumber(),
                regFrame.GetEvent(),
                regFrame.GetEmail(),
                regFrame.IsWaiverSigned(),
                regFrame.IsPaid(),
                "", //time
                new Date(),
                UUID.randomUUID().toString(),
                "", //place
                regFrame.GetAdd1(),
                regFrame.GetAdd2(),
                regFrame.GetCity(),
                regFrame.GetState(),
                regFrame.GetZipcode(),
                regFrame.GetPhone(),
                regFrame.GetRegistered(),
                regFrame.GetTeamName(),
                "", //Race run time
                "", //splits
                regFrame.GetStartTimeOffset(),
                regFrame.IsCounter() ? "X" : ""
            };//add new
            // Registration gathers the fields the active sport shows. Anything
            // it leaves out takes the field's normal empty value, so the table
            // never carries data the sport has no way to display.
            Object[] typedRow = new Object[ColumnIndex.SIZEOF.ordinal()];
            typedRow[ColumnIndex.WAIVER.ordinal()] = false;
            typedRow[ColumnIndex.PAID.ordinal()] = false;
            typedRow[ColumnIndex.REGISTERED.ordinal()] = new Integer(0);
            for (int i = 0; i < newRow.length; i++) {
                // newRow follows ColumnIndex order but stops at COUNTER, so it holds 27 of the
                // SIZEOF (30) slots. Only those 27 are checked. A hidden column takes its typedRow
                // default: false for WAIVER and PAID, Integer 0 for REGISTERED, and "" for every
                // other column.
                if (sport.hides(i)) {
                    newRow[i] = (typedRow[i] != null) ? typedRow[i] : "";
                }
            }
            allRunnersTableModel.addRow(newRow);
        } else if (editRow >= 0) {
            editMode = false;
            allRunnersTableModel.setValueAt(regFrame.GetLastName(), editRow, ColumnIndex.LASTNAME.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetFirstName(), editRow, ColumnIndex.FIRSTNAME.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetSex(), editRow, ColumnIndex.SEX.ordinal());
            //only update age & DOB if no DOB is set yet or the birthday was changed
            Object currDob = allRunnersTableModel.getValueAt(editRow, ColumnIndex.BIRTHDAY.ordinal());

            boolean hasDob = (currDob != null) && !String.valueOf(currDob).trim().isEmpty();
            // When the sport hides the birthday, the typed age is always written back. SetIfShown
            // still skips the BIRTHDAY column.
            if (!ageShown || !hasDob || regFrame.IsBirthdayChanged()) {
                SetIfShown(age, editRow, ColumnIndex.AGE);
                SetIfShown(regFrame.GetAge(), editRow, ColumnIndex.BIRTHDAY);
            }
            SetIfShown(regFrame.GetShirtSize(), editRow, ColumnIndex.SHIRT_SIZE);
            allRunnersTableModel.setValueAt(regFrame.GetBibNumber(), editRow, ColumnIndex.BIB_NUMBER.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetEvent(), editRow, ColumnIndex.EVENT.ordinal());
            SetIfShown(regFrame.GetEmail(), editRow, ColumnIndex.EMAIL);
            SetIfShown(regFrame.IsWaiverSigned(), editRow, ColumnIndex.WAIVER);
            SetIfShown(regFrame.IsPaid(), editRow, ColumnIndex.PAID);
            SetIfShown(regFrame.GetAdd1(), editRow, ColumnIndex.ADDRESS_LINE_1);
            SetIfShown(regFrame.GetAdd2(), editRow, ColumnIndex.ADDRESS_LINE_2);
            SetIfShown(regFrame.GetCity(), editRow, ColumnIndex.CITY);
            SetIfShown(regFrame.GetState(), editRow, ColumnIndex.STATE);
            SetIfShown(regFrame.GetZipcode(), editRow, ColumnIndex.ZIPCODE);
            SetIfShown(regFrame.GetPhone(), editRow, ColumnIndex.PHONE);
            SetIfShown(regFrame.GetRegistered(), editRow, ColumnIndex.REGISTERED);
            allRunnersTableModel.setValueAt(regFrame.GetTeamName(), editRow, ColumnIndex.TEAM.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetStartTimeOffset(), editRow, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal());

            allRunnersTableModel.setValueAt(regFrame.IsCounter() ? "X" : "", editRow, ColumnIndex.COUNTER.ordinal());
            editRow = -1;
            // Only an edit refreshes search results, while both paths refresh the filter views.
            UpdateSearchResults();
        }

        RefreshFilterViews();

    }

    /**
     * Removes a filtered view tab.
     *
     * @param c
     */
    private void RemoveTab(Component c) {
        filteredViewsMap.remove(c);
        runnersTabbedPane.remove(c);
        // This keeps searchTabIndex in step with the number of filter tabs that CreateNewFilterTab
        // inserted.
        searchTabIndex--;
    }

    /**
     * Creates a new filtered table view based on the criteria selected
     */
    private void CreateNewFilterTab() {
        final filteredRunnerViewPanel filteredRunnerTableView
                = new filteredRunnerViewPanel(
                        raceDivisionCreator.GetDivisionName(),
                        raceDivisionCreator.IsMaleSelected(),
                        raceDivisionCreator.IsFemaleSelected(),
                        raceDivisionCreator.GetMinAge(),
                        raceDivisionCreator.GetMaxAge(),
                        raceDivisionCreator.GetEventFilters(), this);
        filteredRunnerTableView.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
            }

            // a hidden panel that asks to be removed loses its tab
            @Override
            public void componentHidden(ComponentEvent evt) {

                // Any hide fires this, but the tab is removed only when the panel asks for it.
                if (((filteredRunnerViewPanel) evt.getComponent()).doRemoveSelf()) {
                    RemoveTab(evt.getComponent());
                }
            }
        });
        filteredViewsMap.add(filteredRunnerTableView);
        // Filter tabs go in at searchTabIndex, which is then raised. New tabs therefore stay ahead
        // of whatever tab sits at that index.
        runnersTabbedPane.insertTab(raceDivisionCreator.GetDivisionName(),
                null, filteredRunnerTableView, new String(""), searchTabIndex);

        runnersTabbedPane.validate();

        searchTabIndex++;
    }

    public EventTimeOffsetsGUI GetStartTimeOffsetsFrame() {
        return startTimeOffsetsFrame;
    }

    private void MarkUnsavedChanges() {
        unsavedChanges = true;
        statusLabel.setText("**Unsaved Changes**");
    }

    /**
     * Show the computed team scores window.
     */
    public void ShowTeamScores() {
        // The scores window is created once and reused on later calls.
        if (teamScoresFrame == null) {
            teamScoresFrame = new TeamScoresFrame(this);
            teamScoresFrame.setIconImages(ThemeKit.appIcons());
        }
        teamScoresFrame.showScores();
    }

    /**
     * Configure how team scores are computed.
     */
    public void ShowTeamScoringSettings() {
        // The unsaved marker is set and the scores refreshed only when the dialog reports a
        // change. An open scores window is refreshed in place.
        if (new TeamScoringSettingsDialog(getFrame(), raceSettings).showDialog()) {
            MarkUnsavedChanges();
            if (teamScoresFrame != null && teamScoresFrame.isVisible()) {
                teamScoresFrame.refresh();
            }
        }
    }

    // ======================================================================
    // Start sheet / results sheet export, as an Excel workbook or a PDF.
    // ======================================================================

    /**
     * Asks which kind of sheet to write, builds it, makes sure an existing
     * file is only replaced when confirmed, and writes it.
     *
     * @param start the Start Sheet, or otherwise the Results Sheet
     */
    public void ExportMeetSheet(boolean start) {
        MeetSheetExporter.Mode mode;
        String label;
        if (start) {
            mode = MeetSheetExporter.Mode.START;
            label = " Start Sheet";
        } else {
            Object[] options = {"Provisional", "Final", "Cancel"};
            int choice = JOptionPane.showOptionDialog(getFrame(),
                "Provisional: the race is still running. Racers without a time are left blank\n"
                + "and scored as not finished.\n\n"
                + "Final: the race is over. Racers marked DNF stay DNF; racers without a time are marked DNS.",
                "Results Sheet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
            // Closing the dialog returns -1, which like Cancel ends the export.
            if (choice == 0) {
                mode = MeetSheetExporter.Mode.PROVISIONAL;
                label = " Provisional Results";
            } else if (choice == 1) {
                mode = MeetSheetExporter.Mode.FINAL;
                label = " Final Results";
            } else {
                return;
            }
        }

        // Characters not allowed in file names become spaces, e.g. "5K/10K" with " Final Results"
        // gives "5K 10K Final Results".
        String base = (raceSettings.GetRaceName() + label)
                .replaceAll("[\\\\/:*?\"<>|]", " ").trim();

        // Which file format? The workbook, or a PDF.
        Boolean wantPdf = ChooseSheetFormat(start ? "Start Sheet" : "Results Sheet");
        // A null answer means the format choice was cancelled.
        if (wantPdf == null) {
            return; // cancelled
        }
        String extension = wantPdf ? "pdf" : "xlsx";

        // On the first export lastSheetFolder is null, so the chooser opens in its default folder
        // and the suggested name has no parent.
        JFileChooser chooser = new JFileChooser(lastSheetFolder);
        chooser.setDialogTitle(start ? "Save Start Sheet" : "Save Results Sheet");
        chooser.setFileFilter(wantPdf
                ? new FileNameExtensionFilter("PDF document (*.pdf)", "pdf")
                : new FileNameExtensionFilter("Excel Workbook (*.xlsx)", "xlsx"));
        chooser.setSelectedFile(new File(lastSheetFolder, base + "." + extension));
        if (chooser.showSaveDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The extension is added before the existence check, so the check sees the name that will
        // actually be written.
        if (!file.getName().toLowerCase().endsWith("." + extension)) {
            file = new File(file.getParentFile(), file.getName() + "." + extension);
        }
        // Never overwrite quietly.
        if (file.exists()) {
            int answer = JOptionPane.showConfirmDialog(getFrame(),
                    file.getName() + " already exists. Replace it?", "Replace File",
                    JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The folder is remembered only once the target is confirmed.
        lastSheetFolder = file.getParentFile();

        // The sheet is built only after every dialog has been accepted, so cancelling builds
        // nothing.
        MeetSheetExporter.Meet meet = MeetSheetBuilder.build(this, mode);
        try {
            if (wantPdf) {
                MeetSheetPdf.write(file, meet);
            } else {
                MeetSheetExporter.write(file, meet);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Could not save " + file.getName() + ":\n" + e.getMessage()
                    + "\n\nIf the file is open in " + (wantPdf ? "a PDF reader" : "Excel") + ", close it and try again.",
                    "Save Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }

        StringBuilder message = new StringBuilder("Saved " + file.getName() + ".");
        // Warnings are listed only for results sheets.
        if (!start && !meet.warnings.isEmpty()) {
            message.append("\n\nCheck these before using the scores:");
            for (String warning : meet.warnings) {
                message.append("\n  - ").append(warning);
            }
        }
        message.append("\n\nOpen it now?");
        if (JOptionPane.showConfirmDialog(getFrame(), message.toString(),
                start ? "Start Sheet" : "Results Sheet",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
            try {
                Desktop.getDesktop().open(file);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(getFrame(),
                        "Could not open the file: " + e.getMessage());
            }
        }
        // Only a FINAL results export is offered for posting.
        if (mode == MeetSheetExporter.Mode.FINAL) {
            // This is reached only after a successful write, whether or not the file was opened.
            WebFinal.offerAfterExport(this, file, meet);
        }
    }
}
