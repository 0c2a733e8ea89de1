package torlalor;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import org.jdesktop.application.FrameView;

import torlalor.export.ExcelCheck;
import torlalor.license.LicenseManager;

/**
 * The application's main frame.
 */
public class TorlaLorView extends FrameView {
    /**
     * The license status is read once, when the view is built.
     */
    private boolean registered = LicenseManager.status().isLicensed();
    RaceClock raceClock;
    boolean[] myTableColumnFilter;
    private JMenuItem shootingMenuItem;
    private JMenuItem pursuitMenuItem;
    private JMenuItem relayMenuItem;
    private String appTitle;
    private Vector<filteredRunnerViewPanel> filteredViewsMap;
    final XTableColumnModel allRunnersColumnModel;
    final private UndoableTableModel allRunnersTableModel;
    private final RegisterRunnerFrame regFrame;
    private final RaceSettings raceSettings;
    private JMenuItem emailNotificationMenuItem;
    private javax.swing.JPopupMenu.Separator jSeparator7;
    private javax.swing.JPopupMenu.Separator jSeparator8;
    private javax.swing.JMenuItem manageReceiptsMenuItem;
    private javax.swing.JMenuItem manageSponsorMenuItem;
    private javax.swing.JMenuItem manageVolunteerMenuItem;
    private javax.swing.JTabbedPane runnersTabbedPane;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JMenuItem tshirtManagement;
    
    private Boolean sheetFormatPdf;   // Excel-vs-PDF sheet choice for this session (null = default depends on whether Excel is installed)
    /**
     * Shows the Excel-or-PDF dialog and returns true for PDF, false for Excel, or null when the
     * user cancels or closes the dialog. On null the remembered choice is left unchanged.
     */
    public Boolean ChooseSheetFormat(String option) {
        boolean excelInstalled = ExcelCheck.installed();
        // true preselects PDF. The session's last pick wins, and before any pick PDF is the
        // default only when Excel isn't installed.
        boolean dflt = (sheetFormatPdf != null) ? sheetFormatPdf : !excelInstalled;
        String[] options = {"Excel (.xlsx)", "PDF (.pdf)", "Cancel"};
        int option_chosen = JOptionPane.showOptionDialog(getFrame(),
                "Save the " + option.toLowerCase() + " as:\n\nExcel: opens in Microsoft Excel (or another spreadsheet program)."
                        + "\nPDF: the same layout; opens in any web browser or PDF reader. Use this if the PC doesn't have Excel."
                        + (excelInstalled ? "" : "\n\nMicrosoft Excel wasn't found on this PC."),
                option, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[dflt ? 1 : 0]);
        if (option_chosen == 0 || option_chosen == 1) {
            sheetFormatPdf = (option_chosen == 1); // Excel or PDF picked, we will remember this picked format for the rest of the session
        } else {
            return null;
        }
        return sheetFormatPdf;
    }

    public XTableColumnModel GetTableColumnModel() { return allRunnersColumnModel; }
    public boolean[] GetColumnFilterArray() { return myTableColumnFilter; }
    public String[] GetColumnNames() { return columnNames; }

    /**
     * Visibility is the filter AND the sport, so switching to a sport and back restores the user's
     * own column choices.
     */
    public void InitializeColumnView() {
        Sport sport = Sport.current();
        // Each filter slot i is the model index of a column, so the array must hold one entry per
        // column.
        for (int i = 0; i < myTableColumnFilter.length; i++) {
            // show the column only if the column filter allows it AND the active sport shows it.
            // (the column filter itself is left untouched).
            allRunnersColumnModel.setColumnVisible(
                    allRunnersColumnModel.getColumnByModelIndex(i),
                    myTableColumnFilter[i] && !sport.hides(i));
        }
    }

    /** Switch the active sport: applies the new view and shows a confirmation. */
    public void SetSport(Sport sport) {
        Sport.setCurrent(sport);
        ApplySport();
        statusLabel.setText("Switched to " + sport.getLabel() + ".");
    }

    /** Apply the active sport to menus, columns, registration frame, race settings, clock and the title (no popup). */
    public void ApplySport() {
        Sport sport = Sport.current();
        boolean regTools = sport.showsRegistrationTools();
        // Tools that only make sense around registration.
        tshirtManagement.setVisible(regTools);
        manageReceiptsMenuItem.setVisible(regTools);
        manageVolunteerMenuItem.setVisible(regTools);
        manageSponsorMenuItem.setVisible(regTools);
        emailNotificationMenuItem.setVisible(regTools);
        jSeparator8.setVisible(regTools);
        jSeparator7.setVisible(regTools);
        // Shooting, pursuit and relay menu items follow the columns the sport shows.
        if (shootingMenuItem != null) {
            shootingMenuItem.setVisible(!sport.hides(ColumnIndex.PENALTY) || !sport.hides(ColumnIndex.SHOOTING));
            pursuitMenuItem.setVisible(!sport.hides(ColumnIndex.SHOOTING));
            relayMenuItem.setVisible(!sport.hides(ColumnIndex.RELAY_MEMBERS));
        }
        InitializeColumnView();
        regFrame.SetSport(sport);
        raceSettings.SetSport(sport);
        raceClock.SetSport(sport);
        UpdateTitle();
    }

    /** Rebuild the window title from app name + race + sport + registration. */
    private void UpdateTitle() {
        String title = appTitle;
        if (raceSettings != null && raceSettings.GetRaceName() != null
                && !raceSettings.GetRaceName().isEmpty()) {
            title += " - " + raceSettings.GetRaceName();
        }
        // The FULL sport adds no tag to the title.
        if (Sport.current() != Sport.FULL) {
            title += " [" + Sport.current().getLabel() + "]";
        }
        if (!registered) {
            title += " ** Free Trial **";
        }
        getFrame().setTitle(title);
    }

    public Vector<filteredRunnerViewPanel> GetFilterMap() { return filteredViewsMap; }
    public int GetTabCount() {
        return runnersTabbedPane.getTabCount();
    }
    public String GetTabTitle(int i) {
        return runnersTabbedPane.getTitleAt(i);
    }
    /**
     * Tab numbers are list positions plus one, because tab 0 is the full view. Returns 0 when the
     * panel isn't in the list.
     */
    public int GetMyTab(filteredRunnerViewPanel view) {
        for (int i=0; i < filteredViewsMap.size(); i++) {
            if (filteredViewsMap.get(i) == view) return i+1; // tab 0 is the full data view...
        }
        return 0;
    }
    public UndoableTableModel GetTableModelFromTab(int tabIndex) {
        if (tabIndex == 0) {
            return allRunnersTableModel;
        }
        // Tab 1 maps to list entry 0. Indexes past the last filtered view return null, and
        // tabIndex is expected to be 0 or more.
        if (tabIndex - 1 < filteredViewsMap.size()) {
            return filteredViewsMap.get(tabIndex - 1).GetTableModel();
        }
        return null;
    }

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
         * Must stay last, because its ordinal is the column count. New columns go above it.
         */
        SIZEOF  // number of columns
    };

}
