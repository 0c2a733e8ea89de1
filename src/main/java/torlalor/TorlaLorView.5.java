package torlalor;

import com.sun.mail.smtp.SMTPTransport;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.undo.CannotRedoException;
import org.jdesktop.application.FrameView;
import torlalor.web.WebRaceSync;

/**
 * The application's main frame.
 *
 */
public class TorlaLorView extends FrameView {

    /**
     * Read once at construction. OnLicenseChanged refreshes it afterwards.
     */
    private boolean registered = torlalor.license.LicenseManager.status().isLicensed();
    /**
     * An EnumMap is used so that iteration follows Sport declaration order, which OnLicenseChanged
     * relies on.
     */
    private final Map<Sport, JRadioButtonMenuItem> versionItems = new EnumMap<>(Sport.class);
    PlusFileFilter pplusfilter;
    RaceClock raceClock;
    private MyUndoManager undoManager;
    private boolean ignoreSearchChangeEvent;
    private Vector searchIndexMap;
    private boolean unsavedChanges;
    private boolean myfileset;
    private File myfile;
    private final JFileChooser fileChooser;
    private final JFileChooser csvfileChooser;
    private final UndoableTableModel allRunnersTableModel;
    private final UndoableTableModel searchRunnersModel;
    private final RaceSettings raceSettings;
    private tShirtManagementGUI shirtManager;
    private volunteerGUI myVolunteerTable;
    private ReceiptGui myRcptTable;
    private sponsorGUI mySponsorTable;
    private EmailNotificationGUI emailNotificationGUI;
    ManualResultsGUI manualResultsGui;
    EventTimeOffsetsGUI startTimeOffsetsFrame;
    private JPanel mainPanel;
    private JMenuItem postResultsOnlineMenuItem;
    private JMenuItem raceViewMenuItem;
    private JButton resultsButton;
    private JTable runnerTable;
    private JMenuItem saveMenuItem;
    private JTextField searchBoxTextField;
    private JLabel statusLabel;
    private JMenuItem syncOnlineMenuItem;

    /**
     * The ordinal of each entry is used directly as a table column index (for example
     * PLACE.ordinal() is 14), so the order here must match the model's column order. Inserting or
     * moving an entry shifts every later ordinal. SIZEOF's ordinal, 30, equals the number of
     * entries above it.
     */
    public static enum ColumnIndex 
    {
        LASTNAME,            //0
        FIRSTNAME,           //1
        SEX,                 //2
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
        SIZEOF
    }

    private void createRaceGroupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_createRaceGroupActionPerformed
    {//GEN-HEADEREND:event_createRaceGroupActionPerformed
        raceViewMenuItem.doClick();
    }//GEN-LAST:event_createRaceGroupActionPerformed

    private void raceMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_raceMenuItemActionPerformed1
    {//GEN-HEADEREND:event_raceMenuItemActionPerformed1
        raceClock.setVisible(true);
    }//GEN-LAST:event_raceMenuItemActionPerformed1

    private void emailNotificationMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_emailNotificationMenuItemActionPerformed
    {//GEN-HEADEREND:event_emailNotificationMenuItemActionPerformed
    }//GEN-LAST:event_emailNotificationMenuItemActionPerformed

    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_saveButtonActionPerformed
    {//GEN-HEADEREND:event_saveButtonActionPerformed
        saveMenuItem.doClick();
    }//GEN-LAST:event_saveButtonActionPerformed

    private void redoMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_redoMenuItemActionPerformed1
    {//GEN-HEADEREND:event_redoMenuItemActionPerformed1
        // Redo with nothing left to redo is silently ignored.
        try {
            undoManager.redo();
        }
        catch (CannotRedoException ex) { }
    }//GEN-LAST:event_redoMenuItemActionPerformed1

    private void importMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_importMenuItemActionPerformed1
    {//GEN-HEADEREND:event_importMenuItemActionPerformed1
        // The limit is checked against the row count before the import, so an import started below
        // 20 rows is not cut off part-way.
        if (!registered && (runnerTable.getRowCount() >= 20))
        {
            JOptionPane.showMessageDialog(
                null,
                "You will need to purchase the full version to import any more participants.",
                "Trial Limit Reached!",
                JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            int status = csvfileChooser.showOpenDialog(mainPanel);
            if (status == JFileChooser.APPROVE_OPTION)
            {
                DoImportCSV(csvfileChooser.getSelectedFile());
                unsavedChanges = true;
                statusLabel.setText("**Unsaved Changes**");
            }
            else // Status changed to cancel open dialog box.
            {
                myfileset = false;
            }
        }
    }//GEN-LAST:event_importMenuItemActionPerformed1

    private void printMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_printMenuItemActionPerformed1
    {//GEN-HEADEREND:event_printMenuItemActionPerformed1
        try {
            runnerTable.print();
        }
        catch (java.awt.print.PrinterException pex) { }
    }//GEN-LAST:event_printMenuItemActionPerformed1

    private void resultsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_resultsButtonActionPerformed
    {//GEN-HEADEREND:event_resultsButtonActionPerformed
        ResultsViewGUI resultsGui = new ResultsViewGUI(this);
        resultsGui.SetTabToRenderResults(-1);
        resultsGui.setVisible(true);

    }//GEN-LAST:event_resultsButtonActionPerformed

    private void runnersTabbedPaneMouseMoved(java.awt.event.MouseEvent evt)//GEN-FIRST:event_runnersTabbedPaneMouseMoved
    {//GEN-HEADEREND:event_runnersTabbedPaneMouseMoved
    }//GEN-LAST:event_runnersTabbedPaneMouseMoved

    private void viewRaceResultsMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_viewRaceResultsMenuItemActionPerformed
    {//GEN-HEADEREND:event_viewRaceResultsMenuItemActionPerformed
        resultsButton.doClick();
    }//GEN-LAST:event_viewRaceResultsMenuItemActionPerformed

    private void tshirtManagementActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_tshirtManagementActionPerformed
    {//GEN-HEADEREND:event_tshirtManagementActionPerformed
        shirtManager.Refresh();
        shirtManager.setVisible(true);
    }//GEN-LAST:event_tshirtManagementActionPerformed

    private void generateReportItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_generateReportItemActionPerformed
    {//GEN-HEADEREND:event_generateReportItemActionPerformed
        new RaceStatistics(this).setVisible(true);

    }//GEN-LAST:event_generateReportItemActionPerformed

    private void manageVolunteerMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_manageVolunteerMenuItemActionPerformed
    {//GEN-HEADEREND:event_manageVolunteerMenuItemActionPerformed
        myVolunteerTable.Initialize(); // Reinitialize the content of the window
        myVolunteerTable.setVisible(true);

    }//GEN-LAST:event_manageVolunteerMenuItemActionPerformed

    private void manageSponsorMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_manageSponsorMenuItemActionPerformed
    {//GEN-HEADEREND:event_manageSponsorMenuItemActionPerformed
        mySponsorTable.Initialize(); // Reinitialize the content of the window.
        mySponsorTable.setVisible(true);

    }//GEN-LAST:event_manageSponsorMenuItemActionPerformed

    private void emailNotificationMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_emailNotificationMenuItemActionPerformed1
    {//GEN-HEADEREND:event_emailNotificationMenuItemActionPerformed1
        emailNotificationGUI.setVisible(true);
    }//GEN-LAST:event_emailNotificationMenuItemActionPerformed1

    private void syncOnlineMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_syncOnlineMenuItemActionPerformed
    {//GEN-HEADEREND:event_syncOnlineMenuItemActionPerformed
        WebRaceSync.loadFromWeb(this);
    }//GEN-LAST:event_syncOnlineMenuItemActionPerformed

    private void registerMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_registerMenuItemActionPerformed
    {//GEN-HEADEREND:event_registerMenuItemActionPerformed
        ShowLicenseDialog();
    }//GEN-LAST:event_registerMenuItemActionPerformed

    /** Opens the Help → License dialog. */
    public void ShowLicenseDialog() {
        new torlalor.license.LicenseDialog(getFrame(), this::OnLicenseChanged).setVisible(true);
    }

    /** Refreshes the registered flag and the sport menu items after the license changed;
     *  if the current sport is no longer covered, switches to the first covered sport
     *  other than FULL. */
    public void OnLicenseChanged() {
        var st = torlalor.license.LicenseManager.status();
        registered = st.isLicensed();
        Sport firstEnabled = null;
        for (var e : versionItems.entrySet()) {
            // Unlicensed installs get every sport item enabled. Licensed installs get only the
            // sports the license allows.
            boolean ok = !st.isLicensed() || st.allowsSport(e.getKey().getCode());
            e.getValue().setEnabled(ok);
            e.getValue().setToolTipText(ok ? null
                    : "Your license covers " + st.sportsText()
                            + ". Add this sport in the MadTown Timing store.");
            // EnumMap iterates in Sport declaration order, so this picks the earliest-declared
            // allowed sport other than FULL.
            if (ok && firstEnabled == null && e.getKey() != Sport.FULL) firstEnabled = e.getKey();
        }
        // The current sport changes only when a license exists, it excludes the current sport, and
        // some other sport is allowed. Otherwise the current sport is kept as is.
        if (st.isLicensed() && !st.allowsSport(Sport.current().getCode()) && firstEnabled != null) {
            Sport.setCurrent(firstEnabled);
            var item = versionItems.get(firstEnabled);
            if (item != null) item.setSelected(true);
        }
        ApplySport();
    }

    /** Checks for a newer version and shows the UpdateDialog when an update is due.
     *  {@code userInitiated} always results in an on-screen answer: the dialog, the
     *  "latest version" note, or the check's error message. Safe to call from the EDT:
     *  the check then runs on a background thread. */
    public void CheckForUpdates(boolean userInitiated) {
        // The check itself runs on whatever thread runs this task. Every dialog is posted back to
        // the EDT through invokeLater.
        Runnable task = () -> {
            var res = torlalor.update.UpdateChecker.checkIn();
            javax.swing.SwingUtilities.invokeLater(() -> {
                // shouldPrompt gates only automatic checks. A user-initiated check shows the
                // dialog whenever an update is available.
                if (res.ok && res.updateAvailable
                        && (userInitiated || torlalor.update.UpdateChecker.shouldPrompt(res)))
                    new torlalor.update.UpdateDialog(getFrame(), res).setVisible(true);
                else if (userInitiated)
                    JOptionPane.showMessageDialog(getFrame(),
                        res.ok ? "You have the latest version (2.5.2)." : res.message,
                        "Check for Updates",
                        res.ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
            });
        };
        // From the EDT the check runs on a daemon thread, so it neither blocks the UI nor keeps
        // the JVM alive. From any other thread it runs inline, which is what lets the renew thread
        // order it after the renewal.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            Thread t = new Thread(task, "update-check"); t.setDaemon(true); t.start();
        } else {
            task.run();
        }
    }

    /**
     * Startup flow: reflect current entitlements, then either check the free trial
     * (unlicensed installs) or warn when the license is about to lapse; in the
     * background, renew the license if due and then check for updates.
     */
    private void StartLicenseCheck() {
        // Let the update dialog check for unsaved changes before it restarts the app.
        torlalor.update.UpdateDialog.beforeRestart = this::CheckForUnsavedChanges;
        // The menus are set from the stored license before any trial dialog or status line is
        // shown.
        OnLicenseChanged();
        var st = torlalor.license.LicenseManager.status();
        if (!st.isLicensed()) {
            // Trial install: check the trial off the EDT and apply the result there.
            Thread trial = new Thread(() -> {
                var ts = torlalor.license.Trial.check();
                // ApplyTrial must run on the EDT, so the result is handed over with invokeLater.
                javax.swing.SwingUtilities.invokeLater(() -> ApplyTrial(ts));
            }, "trial-check");
            trial.setDaemon(true); trial.start();
        } else if (st.seasonDaysLeft() >= 0 && st.seasonDaysLeft() < 30) {
            statusLabel.setText("Seasonal license ends in " + st.seasonDaysLeft()
                    + " day(s): renew it (or ask for an extension) on the MadTown Timing website.");
        } else if (st.daysLeft() < 7) {
            statusLabel.setText("License check needed within " + st.daysLeft()
                    + " day(s): connect to the internet.");
        }
        // renewIfDue runs on this thread. Only the UI refresh is posted to the EDT. The update
        // check follows inline on this same thread, so it always starts after the renewal call
        // returns.
        Thread renew = new Thread(() -> {
            var result = torlalor.license.LicenseManager.renewIfDue();
            if (result != null) javax.swing.SwingUtilities.invokeLater(() -> {
                // registered is read on the EDT before OnLicenseChanged refreshes it. The warning
                // therefore appears only when a licensed install has just become unlicensed, not
                // on every renewal.
                boolean wasLicensed = registered;
                OnLicenseChanged();
                if (wasLicensed && !registered)
                    JOptionPane.showMessageDialog(getFrame(), result.message, "License", JOptionPane.WARNING_MESSAGE);
            });
            // Check for updates only after the license renewal.
            CheckForUpdates(false);
        }, "license-renew");
        renew.setDaemon(true); renew.start();
    }

    /**
     * Applies a trial check result: while the trial runs, shows the trial status line,
     * the first-time data notice and the license prompt; when the trial has ended or is
     * blocked, forces a choice until licensed: enter a license key, buy one in the
     * store, or exit. Must be called on the EDT.
     */
    public void ApplyTrial(torlalor.license.Trial.Status ts) {
        // Once licensed, a late trial result has no effect.
        if (torlalor.license.LicenseManager.status().isLicensed()) return; // already licensed
        if (ts.ended || ts.blocked) {
            // Trial ended or blocked: keep asking until licensed or the user exits.
            while (!torlalor.license.LicenseManager.status().isLicensed()) {
                // Exit sets trialRaceSent first, so any later UploadTrialRace call returns without
                // uploading.
                int buttons = trialEndedChoice.applyAsInt(ts);
                if (buttons == 0) ShowLicenseDialog();
                else if (buttons == 1) {
                    try { java.awt.Desktop.getDesktop().browse(java.net.URI.create(
                        torlalor.license.LicenseManager.portalUrl() + "/store")); }
                    catch (Exception e) { /* no browser available; just re-ask */ }
                }
                else if (buttons != JOptionPane.CLOSED_OPTION) { trialRaceSent = true; System.exit(0); } // Exit
            }
            OnLicenseChanged();
            return;
        }
        statusLabel.setText(ts.message);
        // Free trial: say what gets collected, once, the first time it is seen.
        // Stored under the prefs node named by the madtown.prefsNode property.
        var notices = java.util.prefs.Preferences.userRoot()
                .node(System.getProperty("madtown.prefsNode", "madtown/timing")).node("license");
        // The flag lives in user preferences, so the notice appears once per user and prefs node.
        // The madtown.prefsNode system property selects the node and defaults to madtown/timing.
        if (!notices.getBoolean("trial_notice_seen", false)) {
            JOptionPane.showMessageDialog(getFrame(),
                "Free trial: 30 days from the first start.\n\n"
                + "During the trial this PC's name, IP address and app version are sent to "
                + "MadTown Timing each time the app starts, and a copy of the race you have open "
                + "is sent when you close the app, to help us improve the software.\n\n"
                + "Buy or enter a license (Help → License) to keep using MadTown Timing after the trial.",
                "MadTown Timing Free Trial", JOptionPane.INFORMATION_MESSAGE);
            notices.putBoolean("trial_notice_seen", true);
        }
        ShowLicenseDialog();
    }

    /** Choice when the trial has ended or is unavailable: 0 enter a license key,
     *  1 buy a license, 2 exit (closing the dialog also counts as exit). */
    public static java.util.function.ToIntFunction<torlalor.license.Trial.Status> trialEndedChoice = ts -> {
        int choice = JOptionPane.showOptionDialog(null, ts.message,
            ts.blocked ? "Free Trial Not Available" : "Free Trial Ended",
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
            new String[] { "Enter License Key", "Buy a License", "Exit" }, "Enter License Key");
        // showOptionDialog returns CLOSED_OPTION (-1) when the window is closed. Mapping any
        // negative value to 2 makes closing act as Exit. A replacement function that returns -1
        // instead makes ApplyTrial ask again rather than exit.
        return choice < 0 ? 2 : choice;
    };

    private boolean savingCopy;

    /** Guard so at most one trial race upload is attempted. */
    private boolean trialRaceSent;

    private Boolean sheetFormatPdf;

    /**
     * Trial install: sends a copy of the race currently open to MadTown Timing, at most
     * once. Skipped when licensed or the race has no participants; any save or upload
     * trouble is only logged.
     */
    public void UploadTrialRace() {
        // The guard is set before any work is done, so a failed save or upload is not retried
        // during this run.
        if (trialRaceSent || allRunnersTableModel.getRowCount() == 0
                || torlalor.license.LicenseManager.status().isLicensed()) return;
        trialRaceSent = true;
        File tmp = null;
        try {
            tmp = File.createTempFile("madtown-trial-", ".mad");
            // This flag is raised only for the duration of the DoSave call that writes the temp
            // copy.
            savingCopy = true;
            try {
                DoSave(tmp);
            } finally {
                savingCopy = false; // never strand "saving a copy" mode
            }
            // Rename the temp copy after the open file (or the race name), with a unique
            // prefix and characters unsafe in file names replaced.
            String opened = myfile != null ? myfile.getName() : (raceSettings.GetRaceName() + ".mad");
            // For example, an open file "Spring 5K.mad" becomes "madtown-trial-<nanoTime>-Spring
            // 5K.mad". With no open file, a race named "A/B" gives "..._A_B.mad".
            File named = new File(tmp.getParentFile(), "madtown-trial-" + System.nanoTime()
                + "-" + opened.replaceAll("[\\\\/:*?\"<>|]", "_"));
            // If the rename fails, the temp file is uploaded under its original name. tmp always
            // names the file that exists, so the finally block deletes the right one.
            if (tmp.renameTo(named)) tmp = named;
            torlalor.license.Trial.uploadRace(tmp, raceSettings.GetRaceName(), allRunnersTableModel.getRowCount());
        } catch (Exception e) {
            System.err.println("Trial race not sent: " + e);
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private void manualResultEntryActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_manualResultEntryActionPerformed
    {//GEN-HEADEREND:event_manualResultEntryActionPerformed
        manualResultsGui.setVisible(true);
    }//GEN-LAST:event_manualResultEntryActionPerformed

    private void postResultsOnlineMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_postResultsOnlineMenuItemActionPerformed
    {//GEN-HEADEREND:event_postResultsOnlineMenuItemActionPerformed
        WebRaceSync.saveToWeb(this);
    }//GEN-LAST:event_postResultsOnlineMenuItemActionPerformed

    private void webImportButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_webImportButtonActionPerformed
    {//GEN-HEADEREND:event_webImportButtonActionPerformed
        syncOnlineMenuItem.doClick();
    }//GEN-LAST:event_webImportButtonActionPerformed

    private void webResultsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_webResultsButtonActionPerformed
    {//GEN-HEADEREND:event_webResultsButtonActionPerformed
        postResultsOnlineMenuItem.doClick();
    }//GEN-LAST:event_webResultsButtonActionPerformed

    private void genTestButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_genTestButtonActionPerformed
    {//GEN-HEADEREND:event_genTestButtonActionPerformed
        int i = 0;
        int hour = 0, minute = 17, second = 0, mil = 0;
        Vector<Integer> linkVector = new Vector<Integer>();
        Random r = new Random();
        // Row indices 0..n-1 are shuffled, so each row receives a distinct place from 1 to n in
        // random order.
        for(i = 0; i < GetAllRunnersTableModel().getRowCount(); i++)
        {
            linkVector.add(i);
        }
        Collections.shuffle(linkVector);
        for(i = 0; i < linkVector.size(); i++)
        {
            // nextInt(10) adds 0 to 9 seconds, so times never decrease with place and equal
            // consecutive times can occur. Because second stays below 69, a single subtraction of
            // 60 is enough.
            second += r.nextInt(10);
            if(second >= 60)
            {
                minute++;
                second -= 60;
            }
            if(minute >= 60)
            {
                hour++;
                minute -= 60;
            }
            String timeStr = String.format("%02d:%02d:%02d.%03d", hour, minute, second, mil);
            // Place i+1 goes to the i-th shuffled row, and times only grow, so place 1 gets the
            // smallest time.
            allRunnersTableModel.setValueAt(i+1, Integer.valueOf(String.valueOf(linkVector.get(i))), ColumnIndex.PLACE.ordinal());
            allRunnersTableModel.setValueAt(timeStr, Integer.valueOf(String.valueOf(linkVector.get(i))), ColumnIndex.RACE_TIME.ordinal());
            // The race date is expected to have three "/"-separated parts with the year last. The
            // birthday keeps the first two parts and sets the year to the race year minus AGE.
            String[] dateSplit = raceSettings.GetRaceDate().split("/");
            int birthYear = Integer.valueOf(dateSplit[2]) - Integer.valueOf(String.valueOf(allRunnersTableModel.getValueAt(Integer.valueOf(String.valueOf(linkVector.get(i))), ColumnIndex.AGE.ordinal())));
            String birthday = dateSplit[0] + "/" + dateSplit[1] + "/" + birthYear;
            allRunnersTableModel.setValueAt(birthday, Integer.valueOf(String.valueOf(linkVector.get(i))), ColumnIndex.BIRTHDAY.ordinal());
        }
        RefreshFilterViews();
    }//GEN-LAST:event_genTestButtonActionPerformed

    private void manageReceiptsMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_manageReceiptsMenuItemActionPerformed
    {//GEN-HEADEREND:event_manageReceiptsMenuItemActionPerformed
        myRcptTable.Initialize();
        myRcptTable.setVisible(true);
    }//GEN-LAST:event_manageReceiptsMenuItemActionPerformed

    private void fileMenuActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_fileMenuActionPerformed
    {//GEN-HEADEREND:event_fileMenuActionPerformed
    }//GEN-LAST:event_fileMenuActionPerformed

    private void fileMenuMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_fileMenuMouseClicked
    {//GEN-HEADEREND:event_fileMenuMouseClicked
    }//GEN-LAST:event_fileMenuMouseClicked

    private void purchaseMenuActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_purchaseMenuActionPerformed
    {//GEN-HEADEREND:event_purchaseMenuActionPerformed
    }//GEN-LAST:event_purchaseMenuActionPerformed

    private void purchaseMenuMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_purchaseMenuMouseClicked
    {//GEN-HEADEREND:event_purchaseMenuMouseClicked

    }//GEN-LAST:event_purchaseMenuMouseClicked

    private void eventCowServerLoadMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_eventCowServerLoadMouseClicked
    {//GEN-HEADEREND:event_eventCowServerLoadMouseClicked
        try {
            Desktop.getDesktop().browse(
                    java.net.URI.create("http://127.0.0.1:8080/servlets/"));
        }
        catch (IOException e) {
            System.out.println("Couldn't open browser...");
        }

    }//GEN-LAST:event_eventCowServerLoadMouseClicked

    private void setEventTimeOffsetsMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_setEventTimeOffsetsMenuItemActionPerformed
    {//GEN-HEADEREND:event_setEventTimeOffsetsMenuItemActionPerformed

        startTimeOffsetsFrame.Initialize();
        startTimeOffsetsFrame.setVisible(true);
    }//GEN-LAST:event_setEventTimeOffsetsMenuItemActionPerformed

    private void downloadCSVImportMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_downloadCSVImportMenuItemActionPerformed
    {//GEN-HEADEREND:event_downloadCSVImportMenuItemActionPerformed
        int status = csvfileChooser.showSaveDialog(mainPanel);
        if(status == JFileChooser.APPROVE_OPTION)
        {
            // The extension test is case-sensitive, so "results.CSV" is written as
            // "results.CSV.csv".
            if(!csvfileChooser.getSelectedFile().getName().endsWith(".csv"))
            {
                DoExport(new File(csvfileChooser.getSelectedFile().getAbsolutePath() + ".csv"));
            }
            else
            {
                DoExport(csvfileChooser.getSelectedFile());
            }
        }
        else // Status changed to cancel save dialog box.
        {
            myfileset = false;
        }
    }//GEN-LAST:event_downloadCSVImportMenuItemActionPerformed

    public void sendMail()
    {
        try {
            // These entries go into the JVM's own system properties and stay set for the rest of
            // the process.
            Properties props = System.getProperties();
            props.put("mail.smtps.host", "smtp.gmail.com");
            props.put("mail.smtps.auth", "true");
            Session session = Session.getInstance(props, null);
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress("results@mailer.example"));
            String emailStr = "";
            for(int i = 0; i < allRunnersTableModel.getRowCount(); i++)
            {
                if(!String.valueOf(allRunnersTableModel.getValueAt(i, ColumnIndex.EMAIL.ordinal())).isEmpty())
                {
                    if(emailStr.isEmpty())
                    {   emailStr = String.valueOf(allRunnersTableModel.getValueAt(i, ColumnIndex.EMAIL.ordinal())); }
                    else
                    {   emailStr = emailStr.concat(",");
                        emailStr = emailStr.concat(String.valueOf(allRunnersTableModel.getValueAt(i, ColumnIndex.EMAIL.ordinal())));
                    }
                }
            }
            // BCC keeps participants from seeing each other's addresses. strict=false lets parse
            // accept loosely formatted addresses.
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(emailStr, false));
            msg.setSubject(emailNotificationGUI.GetSubject());
            msg.setText(emailNotificationGUI.GetMessage());
            msg.setHeader("X-Mailer", "MadTownTiming");
            msg.setSentDate(new Date());
            SMTPTransport t = (SMTPTransport)session.getTransport("smtps");
            t.connect("smtp.gmail.com", "results@mailer.example", "YOUR_SMTP_PASSWORD");
            t.sendMessage(msg, msg.getAllRecipients());
            System.out.println("Response: " + t.getLastServerResponse());
            t.close();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null, e.getMessage());
            e.printStackTrace();
        }

    }

    public volunteerGUI GetVolunteerPtr()   { return myVolunteerTable;  };
    public ReceiptGui GetReceiptPtr()       { return myRcptTable;       };

    public void ReloadTabs() {
        UpdateSearchResults();
        RefreshFilterViews();
    }

    private void UpdateSearchResults()
    {
        ignoreSearchChangeEvent = true;

        // Clear the table and searchIndexMap so it can be in sync with the searchTextBox result
        while(searchRunnersModel.getRowCount() > 0)
        {   searchRunnersModel.removeRow(0);    }
        // Search row k maps to allRunners row searchIndexMap.get(k). Both are cleared here and
        // appended together below, which keeps them aligned.
        searchIndexMap.clear();

        // An empty search box leaves the search table empty rather than listing everyone.
        if(!searchBoxTextField.getText().isEmpty())
        {
            // Add all matching participants into the searchRunnersModel
            for(int i = 0; i < allRunnersTableModel.getRowCount(); i++)
            {
                for(int j = 0; j < allRunnersTableModel.getColumnCount(); j++)
                {
                    // The match is a case-insensitive substring test against the text of every
                    // column, so "an" matches both names and e-mail addresses.
                    if(String.valueOf(allRunnersTableModel.getValueAt(i,j)).toLowerCase().contains(searchBoxTextField.getText().toLowerCase()))
                    {
                        searchIndexMap.add(i);
                        searchRunnersModel.addRow(allRunnersTableModel.getRow(i));
                        // This also guarantees a row is added at most once when several columns
                        // match.
                        j = allRunnersTableModel.getColumnCount();  // Advance to search the next row.
                    }
                }
            }
            ignoreSearchChangeEvent = false;
        }
    }

    private void DoExportSaveAs()
    {
        int status = csvfileChooser.showSaveDialog(mainPanel);
        if(status == JFileChooser.APPROVE_OPTION)
        {
            if(!csvfileChooser.getSelectedFile().getName().endsWith(".csv"))
            {
                DoExport(new File(csvfileChooser.getSelectedFile().getAbsolutePath() + ".csv"));
            }
            else
            {   DoExport(csvfileChooser.getSelectedFile()); }
        }
        else // Status changed to cancel save dialog box.
        {   myfileset = false; }
    }

    private void DoSaveAs()
    {
        // The filter is set before each dialog, so the chooser always offers the race file filter
        // here.
        fileChooser.setFileFilter(pplusfilter);
        int status = fileChooser.showSaveDialog(mainPanel);
        if(status == JFileChooser.APPROVE_OPTION)
        {
            myfile = fileChooser.getSelectedFile();
            // The confirmation below compares against the chooser's own selection. It therefore
            // prompts only when the added extension points at a different, existing file, since
            // the chooser handles its own selection.
            myfile = RaceFiles.withMad(myfile);
            // When adding the .mad extension leads to a different file that already
            // exists, confirm replacing it.
            if (myfile.exists() && !myfile.equals(fileChooser.getSelectedFile())) {
                if (JOptionPane.showConfirmDialog(getFrame(),
                        myfile.getName() + " already exists. Replace it?",
                        "Save As", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    myfileset = false;
                    return;
                }
            }
            myfileset = true;
            DoSave(myfile);
        }
        else // Status changed to cancel save dialog box.
        {   myfileset = false; }
    }
}
