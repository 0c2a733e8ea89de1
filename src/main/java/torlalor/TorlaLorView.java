package torlalor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import torlalor.license.LicenseManager;
import torlalor.scoring.TeamScoresFrame;
import torlalor.servlets.RaceWebServerThread;
import torlalor.theme.ThemeKit;

/**
 * Each constant's ordinal is used as a column index into both table models, so the order must
 * match columnNames exactly. SIZEOF is not a column: its ordinal (30) is the column count.
 */
public class TorlaLorView extends FrameView {
    public enum ColumnIndex {
        LASTNAME, FIRSTNAME, SEX, AGE, BIRTHDAY, SHIRT_SIZE, BIB_NUMBER, EVENT, EMAIL, WAIVER, PAID, RACE_TIME, TIMESTAMP, UUID,
        PLACE, ADDRESS_LINE_1, ADDRESS_LINE_2, CITY, STATE, ZIPCODE, PHONE, REGISTERED, TEAM, ADJUSTED_RACE_TIME, SPLITS, PARTICIPANT_START_TIME_OFFSET, COUNTER, PENALTY, SHOOTING, RELAY_MEMBERS, SIZEOF
    }

    /**
     * Read once, when the view is built. The title chosen below depends on this value.
     */
    private boolean                 registered = LicenseManager.status().isLicensed();
    private final Map<Sport, JRadioButtonMenuItem> versionItems = new EnumMap<Sport, JRadioButtonMenuItem>(Sport.class);
    PlusFileFilter                  pplusfilter;
    PlusFileFilter                  csvfilter;
    RaceClock                       raceClock;
    int                             resultsServerPort = 19999;
    RemoteResultsServer             resultsServerThread;
    public Vector                   saveVector;
    public Vector                   saveNameVector;
    /**
     * Header order must follow ColumnIndex one-for-one (30 names for ordinals 0 to 29). Inserting
     * a name without inserting the matching constant shifts every column lookup.
     */
    public String[]                 columnNames = new String[]{"Last Name", "First Name", "Sex", "Age", "Birthday",
            "Shirt Size", "Bib #", "Event", "E-Mail","Waiver","Paid","Race Time","TimeStamp", "UUID",
            "Place","Address Line 1","Address Line 2","City","State","Zipcode","Phone", "Registered", "Team", "Adjusted Race Time", "Splits", "Start Time Offset", "Counter", "Penalty", "Shooting", "Relay Members"};
    boolean[]                       myTableColumnFilter;
    private JMenuItem               raceFormatMenuItem;
    private JMenuItem               shootingMenuItem;
    private JMenuItem               pursuitMenuItem;
    private JMenuItem               relayMenuItem;
    private String                  appTitle;
    private MyUndoManager           undoManager;
    private MySearchAndReplace      mySearchAndReplace;
    private boolean                 ignoreSearchChangeEvent;
    private int                     searchTabIndex;
    private Vector                  searchIndexMap;
    private Vector<filteredRunnerViewPanel> filteredViewsMap;
    final XTableColumnModel         allRunnersColumnModel;

    private boolean                 editMode;
    private int                     editRow;
    private boolean                 unsavedChanges;
    private boolean                 myfileset;
    private File                    myfile;
    private final RaceViewCreator           raceDivisionCreator;
    private final JFileChooser              fileChooser;
    private final JFileChooser              csvfileChooser;
    private final UndoableTableModel        allRunnersTableModel;
    private final UndoableTableModel        searchRunnersModel;
    private final RegisterRunnerFrame       regFrame;
    private final RaceSettings              raceSettings;
    private final EditTableViewGUI          tableViewGui;
    private RaceWebServerThread              webServerThread;
    private tShirtManagementGUI             shirtManager;
    private volunteerGUI                    myVolunteerTable;
    private ReceiptGui                      myRcptTable;
    private sponsorGUI                      mySponsorTable;
    private Image                           mainIcon;
    private EmailNotificationGUI            emailNotificationGUI;
    private MasterDatabase                  _masterDb;

    RegistrationGUI                 rGui;
    ManualResultsGUI                manualResultsGui;
    EventTimeOffsetsGUI             startTimeOffsetsFrame;
    private javax.swing.JButton     addRunnerButton;
    private javax.swing.JMenuItem   addRunnerMenuItem;
    private javax.swing.JMenuItem   assignBibMenuItem;
    private javax.swing.JButton     createRaceGroup;
    private javax.swing.JButton     deleteRunnerButton;
    private javax.swing.JMenuItem   deleteRunnerMenuItem;
    private javax.swing.JMenuItem   downloadCSVImportMenuItem;
    private javax.swing.JButton     editButton;
    private javax.swing.JMenu       editMenu;
    private javax.swing.JMenuItem   editTableViewMenuItem;
    private javax.swing.JMenuItem   emailNotificationMenuItem;
    private javax.swing.JMenu       eventCowServerLoad;
    private javax.swing.JMenuItem   exportMenuItem;
    private javax.swing.JButton genTestButton;
    private javax.swing.JMenuItem   generateReportItem;
    private javax.swing.JMenuItem   importMenuItem;
    private javax.swing.JMenuItem   jMenuItem1;
    private javax.swing.JPanel      jPanel1;
    private javax.swing.JPanel      jPanel2;
    private javax.swing.JPanel      jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSeparator  jSeparator1;
    private javax.swing.JPopupMenu.Separator  jSeparator10;
    private javax.swing.JPopupMenu.Separator  jSeparator11;
    private javax.swing.JSeparator  jSeparator2;
    private javax.swing.JSeparator  jSeparator3;
    private javax.swing.JSeparator  jSeparator4;
    private javax.swing.JSeparator  jSeparator5;
    private javax.swing.JSeparator  jSeparator6;
    private javax.swing.JPopupMenu.Separator  jSeparator7;
    private javax.swing.JPopupMenu.Separator  jSeparator8;
    private javax.swing.JPopupMenu.Separator  jSeparator9;
    private javax.swing.JMenuItem    loadMenuItem;
    private javax.swing.JPanel      mainPanel;
    private javax.swing.JMenuItem   manageReceiptsMenuItem;
    private javax.swing.JMenuItem   manageSponsorMenuItem;
    private javax.swing.JMenuItem   manageVolunteerMenuItem;
    private javax.swing.JMenuItem manualResultEntry;
    private javax.swing.JMenuBar    menuBar;
    private JMenuItem      newMenuItem;
    private javax.swing.JMenuItem   postResultsOnlineMenuItem;
    private javax.swing.JMenuItem   printMenuItem;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JMenu purchaseMenu;
    private javax.swing.JMenuItem   raceMenuItem;
    private javax.swing.JMenuItem   raceViewMenuItem;
    private javax.swing.JMenu recentMenu;
    private javax.swing.JMenuItem   redoMenuItem;
    private javax.swing.JMenuItem   registerMenuItem;
    private javax.swing.JButton     resultsButton;
    private javax.swing.JTable      runnerTable;
    private javax.swing.JTabbedPane runnersTabbedPane;
    private javax.swing.JMenuItem   saveAsMenuItem;
    private javax.swing.JButton     saveButton;
    private javax.swing.JMenuItem   saveMenuItem;
    private javax.swing.JMenuItem   searchAndReplaceMenuItem;
    private javax.swing.JTextField  searchBoxTextField;
    private javax.swing.JLabel      searchLabel;
    private javax.swing.JTable      searchTable;
    private javax.swing.JMenuItem   setEventTimeOffsetsMenuItem;
    private javax.swing.JButton     startRaceButton;
    private javax.swing.JLabel      statusAnimationLabel;
    private javax.swing.JLabel      statusLabel;
    private javax.swing.JLabel      statusMessageLabel;
    private javax.swing.JPanel      statusPanel;
    private JMenuItem      syncOnlineMenuItem;
    private javax.swing.JMenu toolsMenu;
    private javax.swing.JMenuItem   tshirtManagement;
    private javax.swing.JMenuItem   undoMenuItem;
    private javax.swing.JMenuItem   viewRaceResultsMenuItem;
    private javax.swing.JButton     webImportButton;
    private javax.swing.JButton     webResultsButton;
    private javax.swing.JButton startSheetButton;
    private javax.swing.JButton resultsSheetButton;
    private TeamScoresFrame teamScoresFrame;
    private File lastSheetFolder;

    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final     Icon idleIcon;
    private final     Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

    private JDialog aboutBox;

    // Override this for customized versions
    public void SetupProxy() {
    }

    // Static reference to current view
    private static TorlaLorView current;
    /**
     * Returns the most recently constructed view, or null before any view is built.
     */
    public static TorlaLorView GetCurrent() {return current;}

    public TorlaLorView(SingleFrameApplication app) {
        super(app);
        // Set before anything else, so GetCurrent returns this view even to objects built later in
        // this constructor, while many fields are still null.
        current = this;
        // Runs from the constructor, so a subclass override runs before that subclass's own field
        // initializers.
        SetupProxy();
        saveVector = new Vector();
        saveNameVector = new Vector();
        AppPaths.init();
        _masterDb = new MasterDatabase("config");
        rGui = new RegistrationGUI();
        rGui.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                getFrame().setTitle(appTitle);}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        // On first run the settings table is created and given its defaults.
        if (! _masterDb.DoesTableExist("settings")){
            _masterDb.CreateTable("settings");
            _masterDb.CreateSettings("settings");
        }
        if(_masterDb.DoesTableExist("recentsaves")){
            // Recent saves are read by id 1 through the record count. This assumes ids are
            // contiguous and start at 1.
            for(int i=0; i<_masterDb.GetNumberOfRecords("recentsaves");i++){
                saveVector.add(_masterDb.GetString("recentsaves",
                        "fullpath",
                        "where id="+(i+1)));
                saveNameVector.add(_masterDb.GetString("recentsaves",
                        "racename",
                        "where id="+(i+1)));
            }
        }else{
            _masterDb.CreateSaveTable("recentsaves");
        }

        // initialize application strings
        appTitle = "Finishline Chrono " + "Event Management System";
        allRunnersTableModel = new UndoableTableModel();
        searchRunnersModel = new UndoableTableModel();
        // One visibility flag per column, all shown by default. Specific columns are switched off
        // below.
        myTableColumnFilter = new boolean[ColumnIndex.SIZEOF.ordinal()];
        for(int i = 0; i< ColumnIndex.SIZEOF.ordinal(); i++) myTableColumnFilter[i]=true;
        // These columns are added before the undo manager is attached, so they are not undoable
        // edits.
        for (int i = 0; i < columnNames.length; i++) allRunnersTableModel.addColumn(columnNames[i]);
        allRunnersTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                final int column = e.getColumn();
                // Only single-row edits to PENALTY or SHOOTING trigger a recalculation. A first
                // row of -1 (header or structure change) and multi-row updates such as bulk loads
                // are ignored.
                if(e.getType()==TableModelEvent.UPDATE &&
                        e.getFirstRow() >= 0 &&
                        e.getFirstRow() == e.getLastRow() &&
                        (column == ColumnIndex.PENALTY.ordinal() || column == ColumnIndex.SHOOTING.ordinal())) {
                    final int firstRow = e.getFirstRow();
                    // Deferred so the model is not changed again while it is still firing this
                    // event.
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The row may have been removed between the edit and this deferred
                            // run, so the index is checked again.
                            if (firstRow < allRunnersTableModel.getRowCount()) {
                                ApplyPenalty(firstRow, true);
                                RefreshFilterViews();
                            }
                        }
                    });
                }
            }
        });
        filteredViewsMap = new Vector<filteredRunnerViewPanel>();
        undoManager = new MyUndoManager();
        raceClock = new RaceClock(this);
        raceClock.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        manualResultsGui = new ManualResultsGUI(this);
        tableViewGui = new EditTableViewGUI(this);
        tableViewGui.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                InitializeColumnView();}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });

        editMode = false;
        editRow = -1;
        // The search model copies the main model's columns, so ColumnIndex ordinals mean the same
        // column in both.
        for(int i=0; i < allRunnersTableModel.getColumnCount(); i++) searchRunnersModel.addColumn(allRunnersTableModel.getColumnName(i));
        searchIndexMap = new Vector();
        initComponents();

        // Apply theme styling to the header bar.
        ThemeKit.styleHeaderBar(jPanel1);

        RefreshSaveMenu();
        genTestButton.setVisible(false);
        genTestButton.setEnabled(false);
        List icons = ThemeKit.appIcons();
        // Needs at least four icons from the theme, otherwise this throws.
        mainIcon = (Image) icons.get(3);
        getFrame().setIconImages(icons);
        allRunnersColumnModel = new XTableColumnModel();
        runnerTable.setColumnModel(allRunnersColumnModel);
        runnerTable.createDefaultColumnsFromModel();
        // Share the column model between the runner table and the search table
        searchTable.setColumnModel(allRunnersColumnModel);
        searchTable.createDefaultColumnsFromModel();
        // Default hidden columns must be set before InitializeColumnView applies the filter.
        myTableColumnFilter[ColumnIndex.UUID.ordinal()] = false;  // default, Hide UUID column    
        myTableColumnFilter[ColumnIndex.BIRTHDAY.ordinal()] = false;  // default, Hide Birthday column
        myTableColumnFilter[ColumnIndex.ADDRESS_LINE_1.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.ADDRESS_LINE_2.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.CITY.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.STATE.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.BIRTHDAY.ordinal()] = false; 
        myTableColumnFilter[ColumnIndex.ZIPCODE.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.PHONE.ordinal()] = false; // default, hide address
        myTableColumnFilter[ColumnIndex.TIMESTAMP.ordinal()] = false; // default, hide timestamp
        myTableColumnFilter[ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()] = false; //Default, hide start time offset
        // Also re-run whenever the edit-table-view dialog is hidden, so changes made there take
        // effect.
        InitializeColumnView();
        if(registered==false){getFrame().setTitle(appTitle+ " ** Free Trial **");
        }else{getFrame().setTitle(appTitle);}
        // Race View Creator
        raceDivisionCreator = new RaceViewCreator();
        raceDivisionCreator.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {if (raceDivisionCreator.IsComplete()){CreateNewFilterTab();}}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        raceDivisionCreator.setLocationRelativeTo(null);
        
        
        // Attach our undo manager to catch all model changes 
        allRunnersTableModel.addUndoableEditListener(undoManager);
        unsavedChanges = false;
        myfileset = false;
        pplusfilter = RaceFiles.filter();
        csvfilter = new PlusFileFilter("CSV Files", "csv");
        fileChooser = new JFileChooser();
        fileChooser.setFileFilter(pplusfilter);
        fileChooser.setMultiSelectionEnabled(false);
        // Only files matching the filter can be chosen in either chooser.
        fileChooser.setAcceptAllFileFilterUsed(false);
        csvfileChooser = new JFileChooser();
        csvfileChooser.setFileFilter(csvfilter);
        csvfileChooser.setMultiSelectionEnabled(false);
        csvfileChooser.setAcceptAllFileFilterUsed(false);

        // Settings
        raceSettings = new RaceSettings();
        raceSettings.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {UpdateSettings(); unsavedChanges = true;}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        

        regFrame = new RegisterRunnerFrame();
        regFrame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {if (regFrame.IsComplete()) DoRegisterRunner();}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });

        startTimeOffsetsFrame = new EventTimeOffsetsGUI(this);
        startTimeOffsetsFrame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        

        emailNotificationGUI = new EmailNotificationGUI();
        emailNotificationGUI.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {if(emailNotificationGUI.SendMessage()){sendMail();}}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {emailNotificationGUI.Initialize();}
        });

        // Center the dialog on the screen
        regFrame.setLocationRelativeTo(null);
        // Once sorted, view rows differ from model rows, so view indexes must be converted before
        // reading the model.
        runnerTable.setRowSorter(new NaturalRowSorter<UndoableTableModel>(allRunnersTableModel));
        
        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        // One-shot timer that clears the status message. Each new message restarts it, so the full
        // timeout counts from the latest message.
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {statusMessageLabel.setText("");}
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Resource keys StatusBar.busyIcons[0] to [14] must all exist, one per array slot.
        for (int i = 0; i < busyIcons.length; i++) {busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");}
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cycles through the 15 frames, so after index 14 it wraps back to 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // Connecting busy indicator to the task manager's task property
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // If a task is already animating, a second start does not reset the frame.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String)(evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // Progress values are unboxed directly, so a null progress value would throw
                    // here.
                    int value = (Integer)(evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });
        
        ignoreSearchChangeEvent = false;
        // This handles when a user manually edits a cell value in the search table view
        searchRunnersModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Lets code refill the search model without each change being written back to the
                // main table.
                if (ignoreSearchChangeEvent == false) {
                    // Edits are routed back by UUID, not by row, because search rows do not line
                    // up with main-table rows. The UUID column stays in the model even while it is
                    // hidden from view.
                    String uuid = String.valueOf(searchRunnersModel.getValueAt(e.getFirstRow(), ColumnIndex.UUID.ordinal()));
                    EditRunnersTableByUUID(searchRunnersModel.getValueAt(e.getFirstRow(), e.getColumn()), e.getColumn(), uuid);
                    UpdateSearchResults();
                }
            }
        });
        // This will catch selections of the search table and go to the related race results row for manual changes, etc
        searchTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (searchTable.getSelectedRow() > -1) {
                    int rowIndex = searchTable.convertRowIndexToModel(searchTable.getSelectedRow());
                    String uuid = String.valueOf(searchTable.getValueAt(rowIndex, ColumnIndex.UUID.ordinal()));
                    SelectRunnersTableByUUID(uuid);
                }
            }
        });
        // The search tab is the second tab. Index 0 holds the full runner list selected below.
        searchTabIndex = 1;
        // Clean up unwanted tab button mouse motion listeners
        while (runnersTabbedPane.getMouseMotionListeners().length > 0) {
            runnersTabbedPane.removeMouseMotionListener(runnersTabbedPane.getMouseMotionListeners()[0]);
        }
        shirtManager = new tShirtManagementGUI(this);
        runnersTabbedPane.setIconAt(searchTabIndex, resourceMap.getIcon("searchLabel.icon"));
        runnersTabbedPane.setSelectedIndex(0);
        mySearchAndReplace = new MySearchAndReplace(allRunnersTableModel);
        // Cleared again because the setup steps above can change it before any user edit.
        unsavedChanges = false;
        myRcptTable = new ReceiptGui(this);
        myVolunteerTable = new volunteerGUI(this);
        mySponsorTable = new sponsorGUI(this);
        // The port comes from the system property madtown.webPort and falls back to 8080 when the
        // property is unset or not a number.
        webServerThread = new RaceWebServerThread(Integer.getInteger("madtown.webPort", 8080), this);
        webServerThread.start();


        //Hide paid stuff


        purchaseMenu.setVisible(false);
        registerMenuItem.setText("License...");
        registerMenuItem.setVisible(true);

        //Start the remote results server
        resultsServerThread = new RemoteResultsServer(resultsServerPort, this);
        // Runs on its own thread so it does not block the Swing event thread.
        new Thread(resultsServerThread).start();
        // Both port arguments are the remote results port. The race-name supplier returns an empty
        // string if settings are not yet available.
        DiscoveryResponder.startQuietly(resultsServerPort, resultsServerPort,
                () -> raceSettings == null ? "" : raceSettings.GetRaceName());

        //test start time offsets
        
        System.out.println(startTimeOffsetsFrame.GetAdjustedTime("01:48:00.000", "00:00:00", "00:00:00"));
        
        ApplySport();
        StartLicenseCheck();

    }

}
