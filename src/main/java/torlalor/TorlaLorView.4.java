package torlalor;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import org.jdesktop.application.FrameView;
import torlalor.multisport.RaceFormat;
import torlalor.multisport.SportPicker;
import torlalor.scoring.TeamScorer;
import torlalor.servlets.RaceWebServerThread;
import torlalor.wizard.NewRaceWizard;

/**
 * Main window of the race. It owns the runner tables, the open race file and the unsaved-changes
 * flag that New, Open and Exit check before they discard anything.
 */
public class TorlaLorView extends FrameView {

    PlusFileFilter pplusfilter;
    RaceClock raceClock;
    private MyUndoManager undoManager;
    private MySearchAndReplace mySearchAndReplace;
    /**
     * Tab index of the search view. Division tabs are inserted in front of it, so it grows by one
     * for each tab added.
     */
    private int searchTabIndex;
    private Vector<filteredRunnerViewPanel> filteredViewsMap;
    private boolean editMode;
    private int editRow;          // model-row index of the runner being edited
    private boolean unsavedChanges;
    /**
     * True when myfile names the race file. Save writes straight to it when set and falls back to
     * Save As when not.
     */
    private boolean myfileset;
    private File myfile;

    private final RaceViewCreator raceDivisionCreator;
    private final JFileChooser fileChooser;
    private final UndoableTableModel allRunnersTableModel;
    private final UndoableTableModel searchRunnersModel;
    private final RegisterRunnerFrame regFrame;
    private final RaceSettings raceSettings;
    private final EditTableViewGUI tableViewGui;
    private RaceWebServerThread webServerThread;
    private sponsorGUI mySponsorTable;
    EventTimeOffsetsGUI startTimeOffsetsFrame;
    private JMenuItem addRunnerMenuItem;
    private JPanel mainPanel;
    private JMenuItem raceMenuItem;
    private JTable runnerTable;
    private JTabbedPane runnersTabbedPane;
    private JTextField searchBoxTextField;
    private JTable searchTable;
    private JLabel statusLabel;

    /*
     * Indexes of the columns of the runner tables
     */
    public enum ColumnIndex {

        LASTNAME,
        FIRSTNAME,
        SEX,
        AGE,
        BIRTHDAY,
        SHIRT_SIZE,
        BIB_NUMBER,
        EVENT,
        EMAIL,
        WAIVER,
        PAID,
        RACE_TIME,
        TIMESTAMP,
        UUID,
        PLACE,
        ADDRESS_LINE_1,
        ADDRESS_LINE_2,
        CITY,
        STATE,
        ZIPCODE,
        PHONE,
        REGISTERED,
        TEAM,
        ADJUSTED_RACE_TIME,
        SPLITS,
        PARTICIPANT_START_TIME_OFFSET,
        COUNTER,
        PENALTY,
        SHOOTING,
        RELAY_MEMBERS,
        /**
         * Not a column: its ordinal is the number of columns. Every lookup uses ordinal() as the
         * model column index, so inserting or reordering constants shifts every column read in
         * this class.
         */
        SIZEOF
    };

    private void addRunnerButtonActionPerformed(ActionEvent evt) {
        addRunnerMenuItem.doClick();
    }

    /*
     * Opens up a window to register new runner
     */
    private void DoAddRunner() {
        regFrame.Initialize();
        regFrame.setVisible(true);

        mainPanel.update(mainPanel.getGraphics());
        unsavedChanges = true;

    }

    private void DoDeleteRunner() {
        //Brute force method, search by UUID
        if (runnerTable.getSelectedRowCount() > 0) {

            // The view row is converted to a model row because the table may be sorted. The runner
            // is then deleted by UUID rather than by row index.
            String uuid = String.valueOf(allRunnersTableModel.getValueAt(runnerTable.convertRowIndexToModel(runnerTable.getSelectedRow()), ColumnIndex.UUID.ordinal()));
            DeleteRunnersTableByUUID(uuid);
        }
    }

    private void deleteRunnerButtonActionPerformed(ActionEvent evt) {
        DoDeleteRunner();
    }

    // Prompts for a file name and saves the data to it
    private void saveAsMenuItemActionPerformed(ActionEvent evt) {
        DoSaveAs();
    }

    // Load data from a file
    private void loadMenuItemActionPerformed(ActionEvent evt) {
        int returnVal = fileChooser.showOpenDialog(mainPanel);
        fileChooser.setFileFilter(pplusfilter);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            myfile = fileChooser.getSelectedFile();
            myfileset = true;
            Reinitialize();
            DoLoad(myfile);
            unsavedChanges = false;
            statusLabel.setText("");
        } else {
            myfileset = false;
        }
    }

    /**
     * Raise the existing window and open the given race file (nothing to do
     * if it is already the open file).
     *
     * @param path the path of a race file.
     */
    public void OpenRaceFileFromAnotherCopy(String path) {
        JFrame frame = getFrame();
        // A minimized window is restored before it is raised.
        if (frame.getExtendedState() == java.awt.Frame.ICONIFIED) {
            frame.setExtendedState(java.awt.Frame.NORMAL);
        }
        frame.toFront();
        frame.requestFocus();

        // A null or empty path only brings the window forward.
        if (path == null || path.isEmpty()) {
            return;
        }
        File target = new File(path);
        // File.equals compares path names, so the same file reached by a different path spelling
        // is opened again.
        if (myfileset && target.equals(myfile)) {
            return;   // already open
        }
        // If the director cancels, the current race stays open.
        if (CheckForUnsavedChanges()) {
            OpenRaceFile(target);
        }
    }

    /**
     * Load a specific race file, with the same full reset as the Load menu item.
     */
    public void OpenRaceFile(File file) {
        // Covers null, missing paths and directories. A null file shows as "null" in the message.
        if (file == null || !file.isFile()) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Race file not found:\n" + file,
                    "Open Race", JOptionPane.WARNING_MESSAGE);
            return;
        }
        myfile = file;
        myfileset = true;
        // myfile is set before Reinitialize and DoLoad. The unsaved flag is cleared only after the
        // load has finished.
        Reinitialize();
        DoLoad(myfile);
        unsavedChanges = false;
        statusLabel.setText("");
    }

    /**
     * The Save menu item. Race files are saved as .mad; a legacy .cow file is
     * never overwritten. If the .mad name next to the legacy file is already
     * taken, the director is steered to Save As instead.
     */
    private void saveMenuItemActionPerformed(ActionEvent evt) {
        if (myfileset && RaceFiles.isLegacy(myfile)) {
            File mad = RaceFiles.withMad(myfile);
            // An existing .mad file is never overwritten from here; the director is sent to Save
            // As.
            if (mad.exists()) {
                JOptionPane.showMessageDialog(getFrame(),
                        "Race files are now saved as .mad, and " + mad.getName()
                        + " already exists.\nChoose a name for this race.",
                        "Save", JOptionPane.INFORMATION_MESSAGE);
                DoSaveAs();
                return;
            }
            // From now on the race is associated with the .mad file; the old
            // file is left as it was
            myfile = mad;
            DoSave(myfile);
            statusLabel.setText("Saved as " + mad.getName()
                    + " (the old .cow file was left as it was)");
        } else {
            //Prompt for a file name if we don't have one yet, otherwise just save
            if (myfileset) {
                DoSave(myfile);
            } else {
                DoSaveAs();
            }
        }
    }

    private void newMenuItemActionPerformed(ActionEvent evt) {
        if (CheckForUnsavedChanges()) {
            // Ask for the sport of this race; cancel means no new race
            Sport sport = SportPicker.ask(this);
            if (sport == null) {
                return;
            }
            //Create a dialog and ask all the initial settings
            NewRaceWizard nwt = new NewRaceWizard();
            Map context = (Map) nwt.show();
            if (context != null) {
                //clear out any existing race view
                Reinitialize();
                // The sport is set before the race settings are applied
                SetSport(sport);
                // for now, set all the fields to the Map value
                raceSettings.SetRaceName(String.valueOf(context.get("raceNameTextField")));
                raceSettings.SetRaceDirectorName(String.valueOf(context.get("raceDirectorText")));
                raceSettings.SetDate(String.valueOf(context.get("dateText")));
                // List values arrive joined with "~" and are split back into arrays.
                raceSettings.SetTeamNames(String.valueOf(context.get("settingsBox")).split("~"));
                raceSettings.SetRaceTypes(String.valueOf(context.get("racetypes-list")).split("~"));
                // Without this key the shirt sizes are left as they stand after Reinitialize.
                if (context.get("shirtsizes-list") != null) {
                    raceSettings.SetShirtSizes(String.valueOf(context.get("shirtsizes-list")).split("~"));
                }
                UpdateSettings();
                unsavedChanges = true;
            }
        }
    }

    /*
     *  Check if there is any unsaved changes.
     *  return true if user chooses to discard unsaved changes.
     *  return false if user choose to Cancel
     */
    public boolean ConfirmUnsavedChanges() {
        // Public entry point to the same prompt, for callers outside this view.
        return CheckForUnsavedChanges();
    }

    /*
     *  Check if there is any unsaved changes.
     *  return true if user chooses to discard unsaved changes.
     *  return false if user choose to Cancel
     */
    private boolean CheckForUnsavedChanges() {
        // Nothing to lose, so no dialog is shown.
        if (!unsavedChanges) {
            return true;
        }
        Object[] options = {"Continue (Lose Unsaved Changes)", "Save Changes", "Cancel"};
        int answer = JOptionPane.showOptionDialog(mainPanel, "You have unsaved changes! What do you want to do?",
                "Warning!!!", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, //no icon
                options, //the titles of buttons
                options[2]); //default button title

        // The answer is the index into options. Closing the dialog returns -1 and is treated like
        // Cancel.
        if (answer == 0) {
            return true;
        } else if (answer == 1) {
            // Save Changes always asks for a file name through Save As, even when a file is
            // already set.
            DoSaveAs();
            return true;
        } else {
            return false;
        }
    }

    private void runnerTablePropertyChange(PropertyChangeEvent evt) {
    }

    private void runnerTableKeyTyped(KeyEvent evt) {
        unsavedChanges = true;
        statusLabel.setText("**Unsaved Changes**");
    }

    private void importMenuItemActionPerformed(ActionEvent evt) {
    }

    private void addRunnerMenuItemActionPerformed(ActionEvent evt) {
        DoAddRunner();
        // editRow -1 together with editMode false means the registration frame adds a new runner
        // rather than editing one.
        editMode = false;
        editRow = -1;
    }

    private void deleteRunnerMenuItemActionPerformed(ActionEvent evt) {
        DoDeleteRunner();
    }

    private void undoMenuItemActionPerformed(ActionEvent evt) {
        try {
            // Undo or redo with nothing to do throws, so the menu item silently does nothing.
            undoManager.undo();
        } catch (CannotUndoException e) {
            // ignore the error!  otherwise error message is annoying
        }
    }

    private void redoMenuItemActionPerformed(ActionEvent evt) {
        try {
            undoManager.redo();
        } catch (CannotRedoException e) {
            // ignore the error!  otherwise error message is annoying
        }
    }

    private void printMenuItemActionPerformed(ActionEvent evt) {
    }

    private void editButtonActionPerformed(ActionEvent evt) {
        //Get selected row
        if (runnerTable.getSelectedRowCount() > 0 || searchTable.getSelectedRowCount() > 0) {
            // Nothing selected in the all-runners table: take the runner
            // selected in the search table instead.
            int selectedRow = runnerTable.getSelectedRow();

            if (selectedRow < 0) {
                //Convert the search view row to its model row and select the
                //same runner in the all-runners table by UUID.
                int searchSelectedRow = searchTable.convertRowIndexToModel(searchTable.getSelectedRow());
                String uuid = String.valueOf(searchRunnersModel.getValueAt(searchSelectedRow, ColumnIndex.UUID.ordinal()));
                SelectRunnersTableByUUID(uuid);
                if (runnerTable.getSelectedRowCount() > 0) {
                    selectedRow = runnerTable.getSelectedRow();
                } else {
                    // The searched runner is not in the all-runners table, so there is nothing to
                    // edit.
                    return;
                }
            }

            // editRow keeps the model index, so it stays valid if the table is re-sorted while the
            // frame is open.
            selectedRow = runnerTable.convertRowIndexToModel(selectedRow);

            // Only REGISTERED is parsed as an integer. Boolean.valueOf never throws; any text
            // other than "true", in any case, gives false.
            try {
                //parse all the values
                regFrame.Initialize(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.LASTNAME.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.FIRSTNAME.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.SEX.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.BIRTHDAY.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.SHIRT_SIZE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.BIB_NUMBER.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.EVENT.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.EMAIL.ordinal())),
                        Boolean.valueOf(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.WAIVER.ordinal()))),
                        Boolean.valueOf(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PAID.ordinal()))),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ADDRESS_LINE_1.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ADDRESS_LINE_2.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.CITY.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.STATE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ZIPCODE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PHONE.ordinal())),
                        Integer.valueOf(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.REGISTERED.ordinal()))),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.TEAM.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()))
                );
            } catch (NumberFormatException e) {
                //User love to put in non numeric, then fix it. So Have to reset to default 
                regFrame.Initialize(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.LASTNAME.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.FIRSTNAME.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.SEX.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.BIRTHDAY.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.SHIRT_SIZE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.BIB_NUMBER.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.EVENT.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.EMAIL.ordinal())),
                        Boolean.valueOf(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.WAIVER.ordinal()))),
                        Boolean.valueOf(String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PAID.ordinal()))),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ADDRESS_LINE_1.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ADDRESS_LINE_2.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.CITY.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.STATE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.ZIPCODE.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PHONE.ordinal())),
                        0,
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.TEAM.ordinal())),
                        String.valueOf(allRunnersTableModel.getValueAt(selectedRow, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()))
                );
            }

            // the stored age is shown as it is (blank when there is none)
            Object age = allRunnersTableModel.getValueAt(selectedRow,
                    ColumnIndex.AGE.ordinal());
            // A missing age shows as blank, not as "null".
            regFrame.SetAgeText(age == null ? "" : String.valueOf(age));

            regFrame.SetCounter(TeamScorer.isCounterValue(
                    allRunnersTableModel.getValueAt(selectedRow,
                            ColumnIndex.COUNTER.ordinal())));

            // The edit target is recorded before the frame is shown.
            editMode = true;
            editRow = selectedRow;

            mainPanel.update(mainPanel.getGraphics());
            regFrame.setVisible(true);
        }
    }

    private void jMenuItem1ActionPerformed(ActionEvent evt) {
        raceSettings.setVisible(true);
    }

    private void exportMenuItemActionPerformed(ActionEvent evt) {
        DoExportSaveAs();
    }

    private void searchBoxTextFieldKeyTyped(KeyEvent evt) {
    }

    private void searchBoxTextFieldKeyReleased(KeyEvent evt) {
        //If searchbox is not empty, bring searchview to top
        if (!searchBoxTextField.getText().isEmpty()) {
            runnersTabbedPane.setSelectedIndex(searchTabIndex);
        }
        UpdateSearchResults();
    }

    private void raceViewMenuItemActionPerformed(ActionEvent evt) {
        raceDivisionCreator.Initialize(raceSettings.GetRaceTypes());
        raceDivisionCreator.setVisible(true);
    }

    private void toolsMenuActionPerformed(ActionEvent evt) {
    }

    private void searchAndReplaceMenuItemActionPerformed(ActionEvent evt) {
        mySearchAndReplace.setVisible(true);
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        if (CheckForUnsavedChanges()) {
            // Runs only if the director did not cancel: the upload and the server stop both happen
            // before the process ends.
            UploadTrialRace();
            webServerThread.StopServer();
            System.exit(1);
        }
    }

    /**
     * Flag the race as having unsaved changes and show it in the status bar.
     */
    public void MarkUnsaved() {
        unsavedChanges = true;
        statusLabel.setText("**Unsaved Changes**");
    }

    private void assignBibMenuItemActionPerformed(ActionEvent evt) {
        new AssignBibNumbers(this).setVisible(true);
    }

    public ResultsTableModel GetTimeTable() {
        // null until a race clock exists.
        if (raceClock != null) {
            return raceClock.GetTimeTable();
        }
        else {
            return null;
        }
    }

    /*
    Update the scores after a result arrives from the web: races with legs
    rebuild all indexes, other races only update the given row.
     */
    public void PushRunnerScoreFromWeb(int row) {
        // Races with legs rebuild all indexes starting at 0. Other races update only the row that
        // arrived.
        if (RaceFormat.hasLegs()) {
            raceClock.RebuildIndexes(0);
        } else {
            raceClock.PopulateRunnerScore(row);
        }
    }

    /**
     * Recompute the adjusted time of every runner.
     */
    public void ApplyPenalties() {
        // When misses carry a time penalty, every row is recomputed, not only
        // the rows with penalty entries.
        boolean clockChanged = RaceFormat.secondsPerMiss() > 0;
        for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
            ApplyPenalty(i, clockChanged);
        }
    }

    /**
     * Recompute one runner's adjusted time: the race time adjusted for the
     * start time offsets, plus the penalty and shooting seconds.
     */
    public void ApplyPenalty(int row, boolean clockChanged) {
        Object col = allRunnersTableModel.getValueAt(row, ColumnIndex.PENALTY.ordinal());
        Object miss = allRunnersTableModel.getValueAt(row, ColumnIndex.SHOOTING.ordinal());
        // A blank or whitespace-only cell counts as no entry.
        boolean hasPenalty = (col != null && !String.valueOf(col).trim().isEmpty())
                || (miss != null && !String.valueOf(miss).trim().isEmpty());

        // Nothing to do for a runner without penalty entries unless every row
        // is being recomputed
        if (!hasPenalty && !clockChanged) {
            return;
        }

        Object value = allRunnersTableModel.getValueAt(row, ColumnIndex.RACE_TIME.ordinal());
        String raceTime = value == null ? "" : String.valueOf(value).trim();

        //Only finished runners with a time in h:mm:ss.f form are adjusted
        if (raceTime.isEmpty() || FinishStatus.notFinished(value)
                || !raceTime.matches("\\d+:\\d{2}:\\d{2}\\.\\d+")) {
            return;
        }

        try {
            Double seconds = RaceFormat.seconds(startTimeOffsetsFrame.GetAdjustedTime(
                    raceTime,
                    String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.EVENT.ordinal())),
                    String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()))));
            // No usable time after the start offset: the stored adjusted time is left as it was.
            if (seconds == null) {
                return;
            }

            // For example, a start-adjusted time of 3723.4 s with 30 s of penalty and shooting
            // time gives 3753.4 s before it is formatted as a clock.
            double rawSeconds = seconds + RaceFormat.penaltySeconds(col, miss);
            String adjusted = RaceFormat.clock(rawSeconds);
            // Written only when the text differs, so a full recompute leaves unchanged rows
            // untouched.
            if (!adjusted.equals(String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.ADJUSTED_RACE_TIME.ordinal())))) {
                allRunnersTableModel.setValueAt(adjusted, row, ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
            }
        } catch (RuntimeException e) {
            System.err.println("Penalty not applied (row " + row + "): " + e);
        }
    }

    /**
     * Rebuild the race clock indexes and every runner's adjusted time, then
     * refresh the division views.
     */
    public void RebuildTimes() {
        // The clock indexes are rebuilt first. Then every row's adjusted time is recomputed,
        // forced by true, before the views are refreshed.
        raceClock.RebuildIndexes(0);
        for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
            ApplyPenalty(i, true);
        }
        RefreshFilterViews();
        MarkUnsaved();
    }

    /*
     * Add a new division view to the race as a tab in the runners tabbed pane.
     * The tab removes itself when its panel is hidden and asks to be removed.
     */
    public void AddDivisionTab(String tabTitle, boolean collapseByTeams, boolean gotoRace, int startLeg, int endLeg, String[] selectedGenders) {

        filteredRunnerViewPanel newView = new filteredRunnerViewPanel(tabTitle, collapseByTeams, gotoRace, startLeg, endLeg, selectedGenders, this);
        // A tabbed pane also hides a tab's panel whenever another tab is selected. doRemoveSelf()
        // tells a real close apart from a tab switch, so only a close removes the tab.
        newView.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                final filteredRunnerViewPanel filteredViewPanel = (filteredRunnerViewPanel) e.getComponent();
                if (filteredViewPanel.doRemoveSelf()) {
                    RemoveTab(e.getComponent());
                }
            }
        });

        filteredViewsMap.add(newView);

        //the new tab goes before the search tab, which moves one place on
        runnersTabbedPane.insertTab(tabTitle, null, newView, "", searchTabIndex);
        runnersTabbedPane.validate();
        searchTabIndex++;
        newView.RefreshTableView();
        MarkUnsaved();
    }

    /**
     * Titles of the current division tabs, in the order they were added
     * (empty for a view that is no longer in the tabbed pane).
     */
    public List<String> DivisionTabNames() {
        List<String> names = new ArrayList<String>();
        for (filteredRunnerViewPanel panel : filteredViewsMap) {
            // A closed view has index -1 and gives "". This keeps the list the same length and
            // order as filteredViewsMap.
            int idx = runnersTabbedPane.indexOfComponent(panel);
            names.add(idx >= 0 ? runnersTabbedPane.getTitleAt(idx) : "");
        }
        return names;
    }

    public void PushSponsorFromWeb(Object [] sponsorLine) {
        mySponsorTable.AddRow(sponsorLine);
    }

    private void raceMenuItemActionPerformed(ActionEvent evt) {
        raceClock.setVisible(true);
    }

    private void startRaceButtonActionPerformed(ActionEvent evt) {
        raceMenuItem.doClick();
    }

    private void editTableViewMenuItemActionPerformed(ActionEvent evt) {
        tableViewGui.Initialize();
        tableViewGui.setVisible(true);
    }

}
