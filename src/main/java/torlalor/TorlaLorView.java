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
import com.sun.mail.smtp.SMTPTransport;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import org.jdesktop.application.Action;
import torlalor.export.ExcelCheck;
import torlalor.export.MeetSheetBuilder;
import torlalor.export.MeetSheetExporter;
import torlalor.export.MeetSheetPdf;
import torlalor.multisport.HelpGuide;
import torlalor.multisport.PursuitStarts;
import torlalor.multisport.RaceFormat;
import torlalor.multisport.RaceFormatDialog;
import torlalor.multisport.RelayTeamsDialog;
import torlalor.multisport.ReportsMenu;
import torlalor.multisport.ShootingDialog;
import torlalor.multisport.SportPicker;
import torlalor.scoring.TeamScorer;
import torlalor.scoring.TeamScoringSettingsDialog;
import torlalor.web.LiveResults;
import torlalor.web.WebFinal;
import torlalor.web.WebRaceSync;
import torlalor.wizard.NewRaceWizard;

public class TorlaLorView extends FrameView {
    /**
     * Column positions of the participant table. Each constant's ordinal is at once the model
     * column index, the index into columnNames and the index into myTableColumnFilter. SIZEOF is
     * not a column but the column count, so a new column must go before it and at the same
     * position in columnNames, or every array sized by SIZEOF and every positional row built in
     * this class goes out of step.
     */
    public enum ColumnIndex {
        //****** KEEP IN SYNC WITH String[] columnNames in this class! ******
        LASTNAME, FIRSTNAME, SEX, AGE, BIRTHDAY, SHIRT_SIZE, BIB_NUMBER, EVENT, EMAIL, WAIVER, PAID, RACE_TIME, TIMESTAMP, UUID,
        PLACE, ADDRESS_LINE_1, ADDRESS_LINE_2, CITY, STATE, ZIPCODE, PHONE, REGISTERED, TEAM, ADJUSTED_RACE_TIME, SPLITS, PARTICIPANT_START_TIME_OFFSET, COUNTER, PENALTY, SHOOTING, RELAY_MEMBERS, SIZEOF
    }

    /**
     * License state read once at construction. OnLicenseChanged refreshes it, and it gates the
     * 20-participant import limit for unlicensed installs and the free-trial marker in the window
     * title.
     */
    private boolean                 registered = LicenseManager.status().isLicensed();
    /**
     * One radio item per Sport, filled while the Sport menu is built. OnLicenseChanged enables or
     * disables each item according to the license and selects a replacement item when the current
     * sport is no longer covered.
     */
    private final Map<Sport, JRadioButtonMenuItem> versionItems = new EnumMap<Sport, JRadioButtonMenuItem>(Sport.class);
    PlusFileFilter                  pplusfilter;
    PlusFileFilter                  csvfilter;
    RaceClock                       raceClock;
    /**
     * Port handed to RemoteResultsServer and passed as both port arguments of DiscoveryResponder
     * in the constructor.
     */
    int                             resultsServerPort = 19999;
    RemoteResultsServer             resultsServerThread;
    /**
     * Recent-file paths read from the recentsaves table at startup, paired by position with the
     * race names in saveNameVector. RefreshSaveMenu reads the database directly, not these
     * vectors.
     */
    public Vector                   saveVector;
    public Vector                   saveNameVector;
    /**
     * Header text for each column in ColumnIndex order. DoLoad's ~TABLEVIEW~ parsing, DoSave and
     * the CSV import match columns by these exact strings, so renaming one changes which saved
     * hidden-column names and CSV mappings still resolve.
     */
    public String[]                 columnNames = new String[]{"Last Name", "First Name", "Sex", "Age", "Birthday",
            "Shirt Size", "Bib #", "Event", "E-Mail","Waiver","Paid","Race Time","TimeStamp", "UUID",
            "Place","Address Line 1","Address Line 2","City","State","Zipcode","Phone", "Registered", "Team", "Adjusted Race Time", "Splits", "Start Time Offset", "Counter", "Penalty", "Shooting", "Relay Members"};
    /**
     * The user's choice of visible columns, one flag per ColumnIndex below SIZEOF.
     * InitializeColumnView combines it with the sport's hidden columns without changing it, and
     * DoSave writes the names of the false entries as the ~TABLEVIEW~ line.
     */
    boolean[]                       myTableColumnFilter;
    private JMenuItem               raceFormatMenuItem;
    private JMenuItem               shootingMenuItem;
    private JMenuItem               pursuitMenuItem;
    private JMenuItem               relayMenuItem;
    private String                  appTitle;
    private MyUndoManager           undoManager;
    private MySearchAndReplace      mySearchAndReplace;
    /**
     * Raised while UpdateSearchResults rebuilds the search model, so that its row inserts are not
     * treated as user edits and written back to the main table by the search model's listener.
     */
    private boolean                 ignoreSearchChangeEvent;
    /**
     * Tab position of the search tab. It starts at 1, just after the all-runners tab. Each
     * division tab is inserted at this index and then adds one, and RemoveTab subtracts one, so it
     * must be kept in step with every insert and removal.
     */
    private int                     searchTabIndex;
    /**
     * Main-model row index for each row of the search results, in the same order. It is rebuilt
     * together with the search model.
     */
    private Vector                  searchIndexMap;
    /**
     * Division panels in the order their tabs were added. Entry i is tab i+1, which GetMyTab and
     * GetTableModelFromTab rely on.
     */
    private Vector<filteredRunnerViewPanel> filteredViewsMap;
    /**
     * Column model shared by the runner table and the search table, so hiding or showing a column
     * in one also does it in the other.
     */
    final XTableColumnModel         allRunnersColumnModel;

    /**
     * Set by the Edit button before the registration frame opens. When the frame closes,
     * DoRegisterRunner then updates row editRow instead of appending a runner, and clears both
     * fields.
     */
    private boolean                 editMode;
    private int                     editRow;          // model-row index of the runner being edited
    /**
     * Dirty flag checked by CheckForUnsavedChanges before a load, a new race and exit. It is
     * cleared after a load and by a DoSave of the race itself, but not by a save of a temporary
     * copy.
     */
    private boolean                 unsavedChanges;
    /**
     * True once myfile names the race's file; the Save item then writes straight to it instead of
     * going through Save As.
     */
    private boolean                 myfileset;
    private File                    myfile;
    private final RaceViewCreator           raceDivisionCreator;
    private final JFileChooser              fileChooser;
    private final JFileChooser              csvfileChooser;
    private final UndoableTableModel        allRunnersTableModel;
    /**
     * Copies of the rows that match the search box, shown on the search tab. Edits made there are
     * pushed back to allRunnersTableModel by UUID.
     */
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

    /**
     * Registration window; when it is hidden the window title is reset to appTitle.
     */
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

    /**
     * One-shot timer that clears the status message after StatusBar.messageTimeout. Each message
     * event from the task monitor restarts it.
     */
    private final Timer messageTimer;
    /**
     * Steps through busyIcons while a framework task runs; started on the task's started event and
     * stopped on its done event.
     */
    private final Timer busyIconTimer;
    private final     Icon idleIcon;
    private final     Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

    /**
     * Created by the first showAboutBox call and reused afterwards.
     */
    private JDialog aboutBox;

    // Override this for customized versions
    public void SetupProxy() {
    }

    // Static reference to current view
    private static TorlaLorView current;
    /**
     * Returns the most recently constructed view. The constructor assigns it before anything else,
     * so code that calls this during construction gets a view that is not fully set up yet.
     */
    public static TorlaLorView GetCurrent() {return current;}

    /**
     * Builds the whole window in a fixed order: the settings database and recent files, the two
     * table models and their listeners, initComponents, the shared column model and column
     * visibility, the child dialogs with their hide listeners, the status bar timers, the search
     * wiring, then the web and results servers, the sport and the license check. The table model's
     * columns are added before initComponents hands the model to runnerTable, and ApplySport runs
     * near the end because it touches menu items, regFrame, raceSettings and raceClock created
     * earlier.
     */
    public TorlaLorView(SingleFrameApplication app) {
        super(app);
        // Assigned first so components built below can reach this view through GetCurrent.
        current = this;
        // Hook for customized builds; the method is empty here.
        SetupProxy();
        saveVector = new Vector();
        saveNameVector = new Vector();
        AppPaths.init();
        // Settings database named config. The settings table is created and filled on first run,
        // and the recentsaves table either supplies the recent files or is created empty.
        _masterDb = new MasterDatabase("config");
        rGui = new RegistrationGUI();
        rGui.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                getFrame().setTitle(appTitle);}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        if (! _masterDb.DoesTableExist("settings")){
            _masterDb.CreateTable("settings");
            _masterDb.CreateSettings("settings");
        }
        // Records are read by id from 1 up to the record count, in id order, and each path is
        // paired with the race name stored in the same record.
        if(_masterDb.DoesTableExist("recentsaves")){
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
        // Both models start empty. The main model gets one column per columnNames entry, and the
        // search model copies those names further down, so column indexes match between the two.
        allRunnersTableModel = new UndoableTableModel();
        searchRunnersModel = new UndoableTableModel();
        // One visibility flag per real column; all start visible and a few are switched off once
        // the tables exist.
        myTableColumnFilter = new boolean[ColumnIndex.SIZEOF.ordinal()];
        for(int i = 0; i< ColumnIndex.SIZEOF.ordinal(); i++) myTableColumnFilter[i]=true;
        for (int i = 0; i < columnNames.length; i++) allRunnersTableModel.addColumn(columnNames[i]);
        // Recomputes a runner's adjusted time when a single cell in the PENALTY or SHOOTING column
        // changes. The work is posted with invokeLater so it runs after the current edit has
        // finished, and the row index is checked again because rows may have been removed in
        // between. ApplyPenalty's own write to ADJUSTED_RACE_TIME does not re-enter this branch,
        // because that column is neither of the two watched ones.
        allRunnersTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                final int column = e.getColumn();
                if(e.getType()==TableModelEvent.UPDATE &&
                        e.getFirstRow() >= 0 &&
                        e.getFirstRow() == e.getLastRow() &&
                        (column == ColumnIndex.PENALTY.ordinal() || column == ColumnIndex.SHOOTING.ordinal())) {
                    final int firstRow = e.getFirstRow();
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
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
        // Race clock window. It owns the results time table that DoSave writes and DoLoad reads
        // back as ~RESULT~ lines.
        raceClock = new RaceClock(this);
        raceClock.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        manualResultsGui = new ManualResultsGUI(this);
        tableViewGui = new EditTableViewGUI(this);
        // When the column chooser closes, the table's visible columns are derived again from
        // myTableColumnFilter and the active sport.
        tableViewGui.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                InitializeColumnView();}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });

        editMode = false;
        editRow = -1;
        // The search model gets the same column names in the same order, so a row copied from the
        // main model lines up column for column.
        for(int i=0; i < allRunnersTableModel.getColumnCount(); i++) searchRunnersModel.addColumn(allRunnersTableModel.getColumnName(i));
        searchIndexMap = new Vector();
        // Builds all widgets. runnerTable and searchTable take their models here, so both models
        // must already have their columns.
        initComponents();

        // Apply theme styling to the header bar.
        ThemeKit.styleHeaderBar(jPanel1);

        // Fills the Recent menu, which exists only after initComponents.
        RefreshSaveMenu();
        // The test-data button stays hidden and disabled.
        genTestButton.setVisible(false);
        genTestButton.setEnabled(false);
        List icons = ThemeKit.appIcons();
        // The fourth icon of the theme set is kept for child windows through GetMainIcon; the
        // whole set goes to the frame.
        mainIcon = (Image) icons.get(3);
        getFrame().setIconImages(icons);
        // The runner table gets an XTableColumnModel so columns can be hidden without removing
        // them from the model. createDefaultColumnsFromModel then fills it with one column per
        // model column.
        allRunnersColumnModel = new XTableColumnModel();
        runnerTable.setColumnModel(allRunnersColumnModel);
        runnerTable.createDefaultColumnsFromModel();
        // Share the column model between the runner table and the search table
        searchTable.setColumnModel(allRunnersColumnModel);
        // Rebuilds the shared column model from the search model. That model has the same columns
        // in the same order, so the runner table keeps matching columns.
        searchTable.createDefaultColumnsFromModel();
        // Default visibility before any file is loaded: the identity, address, contact, birthday,
        // timestamp and start-offset columns start hidden. DoLoad later replaces these flags with
        // the file's ~TABLEVIEW~ line or with its own smaller default set.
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
        // Applies the default flags above together with the active sport's hidden columns.
        InitializeColumnView();
        // Initial title only; UpdateTitle later rebuilds it from the race name, the sport and the
        // license state.
        if(registered==false){getFrame().setTitle(appTitle+ " ** Free Trial **");
        }else{getFrame().setTitle(appTitle);}
        // Race View Creator
        raceDivisionCreator = new RaceViewCreator();
        // When the division creator closes after being completed, a division tab is built from its
        // choices; a cancelled creator adds nothing.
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
        // Race files use the filter from RaceFiles, and CSV import and export use a separate
        // chooser. Each JFileChooser instance keeps its own current folder.
        pplusfilter = RaceFiles.filter();
        csvfilter = new PlusFileFilter("CSV Files", "csv");
        fileChooser = new JFileChooser();
        fileChooser.setFileFilter(pplusfilter);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        csvfileChooser = new JFileChooser();
        csvfileChooser.setFileFilter(csvfilter);
        csvfileChooser.setMultiSelectionEnabled(false);
        csvfileChooser.setAcceptAllFileFilterUsed(false);

        // Settings
        raceSettings = new RaceSettings();
        // Closing the settings window always pushes the settings into the dependent dialogs and
        // marks the race as changed, whether or not anything was edited.
        raceSettings.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {UpdateSettings(); unsavedChanges = true;}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {}
        });
        

        regFrame = new RegisterRunnerFrame();
        // The registration frame serves both adding and editing. When it is hidden,
        // DoRegisterRunner runs only if the frame reports completion, and editMode decides whether
        // a row is appended or updated.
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
        

        // Showing the e-mail dialog initializes it. Hiding it sends the message to all
        // participants only when the dialog reports that it should be sent.
        emailNotificationGUI = new EmailNotificationGUI();
        emailNotificationGUI.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {if(emailNotificationGUI.SendMessage()){sendMail();}}
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {emailNotificationGUI.Initialize();}
        });

        // Center the dialog on the screen
        regFrame.setLocationRelativeTo(null);
        // NaturalRowSorter orders rows for display only, so every handler converts a selected view
        // row to a model row before reading the model.
        runnerTable.setRowSorter(new NaturalRowSorter<UndoableTableModel>(allRunnersTableModel));
        
        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Timing values and the busy icons come from the view's resource file.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {statusMessageLabel.setText("");}
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads the fifteen busy frames, named StatusBar.busyIcons[0] through
        // StatusBar.busyIcons[14].
        for (int i = 0; i < busyIcons.length; i++) {busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");}
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The modulo wraps the index back to 0 after the last frame, so the animation
                // loops.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // Connecting busy indicator to the task manager's task property
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Maps framework task events onto the status bar. Started shows the animation and an
        // indeterminate bar, progress switches the bar to a determinate value, message shows text
        // that the message timer clears later, and done restores the idle icon and hides and
        // resets the bar.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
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
                // Row inserts and deletes (column -1) are not edits.
                if (ignoreSearchChangeEvent == false && e.getColumn() != TableModelEvent.ALL_COLUMNS) {
                    // The UUID is read from the changed search row and the new value is written to
                    // the main-model row with the same UUID. UpdateSearchResults then rebuilds the
                    // search rows from the main model, with the flag raised so that rebuild does
                    // not come back here.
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
                // getSelectedRow returns -1 while the selection is empty, for example while the
                // search rows are being rebuilt.
                if (searchTable.getSelectedRow() > -1) {
                    // The search table may be sorted, so the view row is converted to a model row
                    // before the UUID is read.
                    int rowIndex = searchTable.convertRowIndexToModel(searchTable.getSelectedRow());
                    String uuid = String.valueOf(searchRunnersModel.getValueAt(rowIndex, ColumnIndex.UUID.ordinal()));
                    SelectRunnersTableByUUID(uuid);
                }
            }
        });
        // The search tab is the second tab until division tabs are inserted in front of it.
        searchTabIndex = 1;
        // Clean up unwanted tab button mouse motion listeners
        while (runnersTabbedPane.getMouseMotionListeners().length > 0) {
            runnersTabbedPane.removeMouseMotionListener(runnersTabbedPane.getMouseMotionListeners()[0]);
        }
        shirtManager = new tShirtManagementGUI(this);
        // The search tab gets the same icon as the search label.
        runnersTabbedPane.setIconAt(searchTabIndex, resourceMap.getIcon("searchLabel.icon"));
        runnersTabbedPane.setSelectedIndex(0);
        // Search and replace works directly on the main model.
        mySearchAndReplace = new MySearchAndReplace(allRunnersTableModel);
        unsavedChanges = false;
        myRcptTable = new ReceiptGui(this);
        myVolunteerTable = new volunteerGUI(this);
        mySponsorTable = new sponsorGUI(this);
        // Embedded web server on the port from the madtown.webPort system property, 8080 when
        // unset. The Exit handler stops it.
        webServerThread = new RaceWebServerThread(Integer.getInteger("madtown.webPort", 8080), this);
        webServerThread.start();


        //Hide paid stuff


        purchaseMenu.setVisible(false);
        registerMenuItem.setText("License...");
        registerMenuItem.setVisible(true);

        //Start the remote results server
        resultsServerThread = new RemoteResultsServer(resultsServerPort, this);
        // The results server runs on its own thread.
        new Thread(resultsServerThread).start();
        // The race name is supplied through a lambda rather than as a fixed string, so it reflects
        // raceSettings at the time the lambda is called, and it gives an empty string if
        // raceSettings is null.
        DiscoveryResponder.startQuietly(resultsServerPort, resultsServerPort,
                () -> raceSettings == null ? "" : raceSettings.GetRaceName());

        //test start time offsets
        
        System.out.println(startTimeOffsetsFrame.GetAdjustedTime("01:48:00.000", "00:00:00", "00:00:00"));
        
        // The sport is applied only now because it changes menu items and the regFrame,
        // raceSettings and raceClock windows built above. StartLicenseCheck then calls
        // OnLicenseChanged, which applies the sport once more.
        ApplySport();
        StartLicenseCheck();

    }


	
	/**
	 * Moves a path to the newest position in the recent-saves table. Any record with the same path
	 * is deleted first, then the path is added with id equal to the record count plus one, and the
	 * Recent menu is rebuilt. For example, with three saved paths of which one is saved again, the
	 * delete leaves two and the re-added path gets id 3.
	 */
	public void AddToSaveTable(String fullPath, String saveName) {
		// quotes are doubled so the path cannot break out of the SQL literal
		_masterDb.DeleteSave("recentsaves", "where fullpath='" + String.valueOf(fullPath).replace("'", "''") + "'");
		_masterDb.AddSave("recentsaves",_masterDb.GetNumberOfRecords("recentsaves") + 1,fullPath, saveName);
		RefreshSaveMenu();
	}
	
	public boolean isAdminMode() {
		return true;
	}
	
	
	/**
	 * Rebuilds the Recent menu from the database, showing only the last five records by position,
	 * oldest first. With eight records firstShown is 3, so records 3 to 7 are added. Each item's
	 * text is the full path, which also serves as its action command and is turned back into a
	 * File when the item is chosen.
	 */
	public void RefreshSaveMenu() {
		recentMenu.removeAll();
		int maxRecent = 5;
		
		int firstShown = 0;
		int count = _masterDb.GetNumberOfRecords("recentsaves");
		if (count > maxRecent) {
			firstShown += (count - maxRecent);
		}
		
		for (int i = firstShown; i < _masterDb.GetNumberOfRecords("recentsaves"); i++) {
			JMenuItem recentItem = new JMenuItem(_masterDb.GetSavePath("recentsaves", i));
			recentItem.addActionListener(new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent evt) {
					// The race is replaced directly: Reinitialize empties the current race and
					// DoLoad reads the chosen path, after which the race counts as unchanged.
					myfile = new File(evt.getActionCommand());
					myfileset = true;
					Reinitialize();
					DoLoad(myfile);
					unsavedChanges = false;
					statusLabel.setText("");
	            }
	        });
			
			recentMenu.add(recentItem);
		}
		
	}

	public Image GetMainIcon() {
		return mainIcon;
	}

	public UndoableTableModel GetAllRunnersTableModel()
	{
		return allRunnersTableModel;
	}

	public RaceSettings GetRaceSettings()
	{
		return raceSettings;
	}

	public JTable GetAllRegistrationsTable()
	{
		return runnerTable;
	}

	/**
	 * Linear search of the main model by UUID text. The value is written into the first matching
	 * row, the division views are refreshed and the race is marked changed; when nothing matches,
	 * nothing changes. Cells are compared through String.valueOf, so a null UUID cell compares as
	 * the text null.
	 */
	public void EditRunnersTableByUUID(Object value, int column, String uuid)
	{
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(uuid))
			{
				allRunnersTableModel.setValueAt(value, row, column);
				RefreshFilterViews();
				unsavedChanges = true;
				return;
			}
		}
	}

	/**
	 * Clears the runner table's selection and selects the row whose UUID matches, converting the
	 * model row to its position in the sorted view. With no match the selection stays empty, which
	 * editButtonActionPerformed checks before giving up.
	 */
	public void SelectRunnersTableByUUID(String uuid)
	{
		runnerTable.clearSelection();
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(uuid))
			{
				int viewRow = runnerTable.convertRowIndexToView(row);
				runnerTable.setRowSelectionInterval(viewRow,viewRow);
				return;
			}
		}
	}
	/**
	 * Removes only the first row with this UUID, then refreshes the division tabs and marks the
	 * race changed. There is no confirmation prompt.
	 */
	public void DeleteRunnersTableByUUID(String uuid)
	{
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(uuid))
			{
				allRunnersTableModel.removeRow(row);
				RefreshFilterViews();
				unsavedChanges = true;
				return;
			}
		}
	}
	/**
	 * Returns the model row of the runner with this UUID, or -1. An id with a colon suffix is also
	 * accepted: for abc:2, a row whose UUID is exactly abc counts as a match, and that row's UUID
	 * is rewritten to abc:2 before returning, so later lookups match it exactly. Rows are checked
	 * in order, so an earlier prefix match wins over a later exact match. The runner table's
	 * selection is cleared as a side effect.
	 */
	public int doesUuidExist(String uuid)
	{
		runnerTable.clearSelection();
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(uuid))
			{
				return row;
			}
			else if (uuid.contains(":") && String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(uuid.substring(0,uuid.indexOf(":"))))
			{
				allRunnersTableModel.setValueAt(uuid,row,ColumnIndex.UUID.ordinal());
				return row;
			}
		}
		return -1;
	}

	// Whole years between the two dates, whichever comes first; 0 within the same month.
	public static int dateDifference(Date currentDate, Date otherDate) {
	    int years = 0;
	    int days = 0;
	    
	    // Both calendars use GMT, so the same instant always gives the same calendar fields
	    // whatever the local time zone.
	    GregorianCalendar cal1 = new GregorianCalendar();
	    cal1.setTimeZone(TimeZone.getTimeZone("GMT"));
	    GregorianCalendar cal2 = new GregorianCalendar();
	    cal2.setTimeZone(TimeZone.getTimeZone("GMT"));

	    // cal1 holds the later date, cal2 the earlier one
	    if (!currentDate.before(otherDate)) {
	            cal1.setTimeInMillis(currentDate.getTime());
	            cal2.setTimeInMillis(otherDate.getTime());
	    } else {
	            cal1.setTimeInMillis(otherDate.getTime());
	            cal2.setTimeInMillis(currentDate.getTime());
	    }
	    
	    // Same year and month means less than a month apart, so the result stays at 0 years.
	    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) {
	    	days = cal1.get(Calendar.DATE) - cal2.get(Calendar.DATE);
	    } else {
	    	// When the later date's day of month is smaller than the earlier date's, the earlier
	    	// date is moved forward day by day to the first of its next month. For a birthday on
	    	// day 15 and a race on day 10 of the same month ten years later, the birthday moves to
	    	// day 1 of the following month, and the year count below stops at 9.
	    	if (cal1.get(Calendar.DATE) < cal2.get(Calendar.DATE)) {
	    		int m = cal2.get(Calendar.MONTH);
	    		while (m == cal2.get(Calendar.MONTH)) {
	    			days++;
	    			cal2.add(Calendar.DATE, 1);
	    		}
	    	}
	    	
	    	// Adds one year at a time to the earlier date until it passes the later date, then
	    	// steps back one, giving the number of whole years that fit between the two.
	    	do {
	    		years++;
	    		cal2.add(Calendar.YEAR, 1);
	    	} while (!cal1.before(cal2));
	    	years--;
	    	cal2.add(Calendar.YEAR, -1);
	    }
	    
	    return years;
	}
	
	public void UpdateAges() {
	}

	/**
	 * Delegates with a null counter, which the full version treats as leaving an existing runner's
	 * COUNTER cell untouched.
	 */
	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String uuid, String participantStartTimeOffset) {
		return AddNewRunner(lastName,firstName, raceType, email, dateOfBirth, sex, bibNumber, shirtSize, paidBool, waiverBool, address, address2, city, state, zipcode, phone, team, uuid, participantStartTimeOffset, null);
	}
	/**
	 * Adds a runner or, when a UUID already in the table is given, updates that runner in place.
	 * Paid and waiver become the strings True or False, sex becomes Female when it contains an F
	 * in either case and Male otherwise, and the age is worked out from a birthday in
	 * year-month-day or month/day/year form against the race date. A bib of IGNORE leaves an
	 * existing runner's bib untouched and stores a new runner's bib as empty. The return value is
	 * the model row that was written.
	 */
	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String uuid, String participantStartTimeOffset, String counter) {
		// The counter is normalized once here and used by both the append and the update paths.
		String normalizedCounter = TeamScorer.normalizeCounter(counter);
		String dobMonth;
		String dobDay;
		String dobYear;
		Date dob;
		Date raceDate;
		if (dateOfBirth==null)
		{
			dateOfBirth="";
		}
		// Anything other than yes or true, in any letter case, including null, counts as False.
		String pb = new String("False");
		String wb = new String("False");
		if (paidBool!=null){
		if (paidBool.equalsIgnoreCase("yes") || paidBool.equalsIgnoreCase("true")){
			pb = "True";
		}}
		if (waiverBool!=null){
		if (waiverBool.equalsIgnoreCase("yes") || waiverBool.equalsIgnoreCase("true")) {
			wb = "True";
		}}
		
		// The race date is read as month/day/year. GregorianCalendar months are zero-based, hence
		// the minus one.
		String[] strs = raceSettings.GetRaceDate().split("/");
		raceDate = (new GregorianCalendar(Integer.valueOf(strs[2]).intValue(), Integer.valueOf(strs[0]).intValue() - 1, Integer.valueOf(strs[1]).intValue())).getTime();
		strs = dateOfBirth.split("-");
		
		// Three dash-separated parts are read as year-month-day, for a value in YYYY-MM-DD form,
		// and the stored birthday is rewritten as month/day/year.
		if (strs.length == 3) {
			// year-month-day
			dob = (new GregorianCalendar(Integer.valueOf(strs[0]).intValue(), Integer.valueOf(strs[1]).intValue() - 1, Integer.valueOf(strs[2]).intValue())).getTime();
			dobMonth = strs[1];
			dobDay = strs[2];
			dobYear = strs[0];
		} else {
			// month/day/year, falling back to the race date
			strs = dateOfBirth.split("/");
			if (strs.length != 3) {
				strs = raceSettings.GetRaceDate().split("/");
			}
			dob = (new GregorianCalendar(Integer.valueOf(strs[2]).intValue(), Integer.valueOf(strs[0]).intValue() - 1, Integer.valueOf(strs[1]).intValue())).getTime();
			dobMonth = strs[0];
			dobDay = strs[1];
			dobYear = strs[2];
		}
		// Age in whole years between the birthday and the race date.
		String age = String.valueOf(TorlaLorView.dateDifference(raceDate, dob));
		String birthdayDOB = dobMonth + "/" + dobDay + "/" + dobYear;
		if(dateOfBirth.trim().isEmpty()) {
			birthdayDOB = "";
			age = "";
		}
		// The row count before the change tells an append from an update further down.
		int previousRows = allRunnersTableModel.getRowCount();
		String tempSex = "Male";
		if (sex != null)
		{
			if (sex.contains("F") || sex.contains("f"))
			{
				tempSex = "Female";
			}
		}
		// uuid must not be null. An empty uuid always appends a new row with a random UUID.
		if(uuid.isEmpty()){
		// For a new runner the placeholder bib IGNORE is stored as an empty bib.
		if (bibNumber.equals("IGNORE"))
			bibNumber = "";


		// New row in ColumnIndex order, ending at COUNTER, with a fresh random UUID. RACE_TIME,
		// PLACE, ADJUSTED_RACE_TIME and SPLITS start empty, TIMESTAMP is the current time and
		// REGISTERED is 0.
		allRunnersTableModel.addRow(new Object[]{lastName,firstName, tempSex, 
				age,
				birthdayDOB, shirtSize,
				bibNumber, raceType, email, wb, pb,"", new Date(), UUID.randomUUID().toString(), "", address, address2, city, state, zipcode, phone, new Integer(0), team, "", "", participantStartTimeOffset, normalizedCounter});
		}else{			
			// A UUID that is not in the table, even after the colon-suffix match in doesUuidExist,
			// is appended with the given UUID kept.
			int uuidPositionInTable = doesUuidExist(uuid);
			//if it does not then add it
			if (uuidPositionInTable < 0) {
				if (bibNumber.equals("IGNORE"))
					bibNumber = "";
				allRunnersTableModel.addRow(new Object[]{lastName,firstName, tempSex, 
						age,
						birthdayDOB, shirtSize,
						bibNumber, raceType, email, wb, pb,"", new Date(), uuid, "", address, address2, city, state, zipcode, phone, new Integer(0), team, "", "", participantStartTimeOffset, normalizedCounter});
			} else { //otherwise update the existing row
				// Update path: names, sex, bib, team and counter are written directly, while the
				// other fields are written only when the active sport shows them, so hidden
				// columns keep their stored values. Paid, phone and the start offset are left as
				// they were.
				allRunnersTableModel.setValueAt(lastName,uuidPositionInTable, ColumnIndex.LASTNAME.ordinal());
				allRunnersTableModel.setValueAt(firstName,uuidPositionInTable, ColumnIndex.FIRSTNAME.ordinal());
				allRunnersTableModel.setValueAt(tempSex,uuidPositionInTable, ColumnIndex.SEX.ordinal());
				SetIfShown(age,uuidPositionInTable, ColumnIndex.AGE);
				SetIfShown(birthdayDOB,uuidPositionInTable, ColumnIndex.BIRTHDAY);
				SetIfShown(shirtSize,uuidPositionInTable, ColumnIndex.SHIRT_SIZE);
				if (!bibNumber.equals("IGNORE"))
					allRunnersTableModel.setValueAt(bibNumber,uuidPositionInTable, ColumnIndex.BIB_NUMBER.ordinal());
				SetIfShown(email,uuidPositionInTable, ColumnIndex.EMAIL);
				SetIfShown(wb,uuidPositionInTable, ColumnIndex.WAIVER);
				SetIfShown(address,uuidPositionInTable, ColumnIndex.ADDRESS_LINE_1);
				SetIfShown(address2,uuidPositionInTable, ColumnIndex.ADDRESS_LINE_2);
				SetIfShown(city,uuidPositionInTable, ColumnIndex.CITY);
				SetIfShown(state,uuidPositionInTable, ColumnIndex.STATE);
				SetIfShown(zipcode,uuidPositionInTable, ColumnIndex.ZIPCODE);
				allRunnersTableModel.setValueAt(team,uuidPositionInTable, ColumnIndex.TEAM.ordinal());
				// A null counter leaves the stored flag alone; any other value, even an empty one,
				// replaces it.
				if (counter != null) allRunnersTableModel.setValueAt(normalizedCounter,uuidPositionInTable, ColumnIndex.COUNTER.ordinal());
			}
		}
		
		// Only a newly appended row is blanked for the sport's hidden columns; an update leaves
		// hidden columns as they were.
		if (allRunnersTableModel.getRowCount() > previousRows)
		{
			BlankHiddenFields(allRunnersTableModel.getRowCount()-1);
		}

		MarkUnsaved();
		RefreshFilterViews();
		// An update returns the updated row, an append the new last row.
		return allRunnersTableModel.getRowCount() > previousRows ? allRunnersTableModel.getRowCount()-1 : doesUuidExist(uuid);
	}

	/**
	 * Resets every column the active sport hides, on one row, to its empty value: False for WAIVER
	 * and PAID, an Integer 0 for REGISTERED and an empty string otherwise. SIZEOF is skipped
	 * because it is not a real column.
	 */
	private void BlankHiddenFields(int row)
	{
		Sport s = Sport.current();
		for (ColumnIndex ci : ColumnIndex.values())
		{
			if (ci==ColumnIndex.SIZEOF || !s.hides(ci))
			{
				continue;
			}

			Object newValue = "";
			if (ci==ColumnIndex.WAIVER || ci==ColumnIndex.PAID)
			{
				newValue = "False";
			}
			else if (ci==ColumnIndex.REGISTERED)
			{
				newValue = new Integer(0);
			}

			allRunnersTableModel.setValueAt(newValue,row,ci.ordinal());
		}
	}

	/**
	 * Passes an empty UUID, so the runner is always appended with a fresh random UUID.
	 */
	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String participantStartTimeOffset) {
		return AddNewRunner(lastName,firstName, raceType, email, dateOfBirth, sex, bibNumber, shirtSize, paidBool, waiverBool, address, address2, city, state, zipcode, phone, team, "", participantStartTimeOffset);
	}
	
	
	/**
	 * Pushes the current shirt sizes, race types and team names from raceSettings into the
	 * registration frame and the start-offset window, then rebuilds the title. It runs when the
	 * settings window closes, after a new race is set up and at the end of a load.
	 */
	public void UpdateSettings()
	{
		regFrame.UpdateShirtSizes(raceSettings.GetShirtSizes());
		regFrame.UpdateRaceTypes(raceSettings.GetRaceTypes());
		startTimeOffsetsFrame.UpdateRaceTypes(raceSettings.GetRaceTypes());
		regFrame.UpdateTeamNames(raceSettings.GetTeamNames());
		UpdateTitle();
	}

	/**
	 * Framework action bound by name to the About menu item; the box is created on first use and
	 * reused afterwards.
	 */
	@Action
	public void showAboutBox() {
		if (aboutBox == null) {
			JFrame mainFrame = TorlaLorApp.getApplication().getMainFrame();
			aboutBox = new TorlaLorAboutBox(mainFrame);
			aboutBox.setLocationRelativeTo(mainFrame);
		}
		TorlaLorApp.getApplication().show(aboutBox);
	}

    

    /**
     * initComponents
     * Initialize the GUI
     */
    private void initComponents()
    {

        // Every widget is created first and then configured and laid out. Most tool bar buttons
        // forward to a menu item with doClick, so each action is carried out in a single menu
        // handler.
        mainPanel = new javax.swing.JPanel();
        runnersTabbedPane = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        runnerTable = new javax.swing.JTable();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        searchTable = new javax.swing.JTable();
        jPanel1 = new ThemeKit.GradientBar();
        addRunnerButton = new javax.swing.JButton();
        deleteRunnerButton = new javax.swing.JButton();
        editButton = new javax.swing.JButton();
        startRaceButton = new javax.swing.JButton();
        searchBoxTextField = new javax.swing.JTextField();
        searchLabel = new javax.swing.JLabel();
        createRaceGroup = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        resultsButton = new javax.swing.JButton();
        webImportButton = new javax.swing.JButton();
        webResultsButton = new javax.swing.JButton();
        genTestButton =  new javax.swing.JButton();
        startSheetButton = new javax.swing.JButton();
        resultsSheetButton = new javax.swing.JButton();
        
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        newMenuItem = new javax.swing.JMenuItem();
        loadMenuItem = new javax.swing.JMenuItem();
        recentMenu = new javax.swing.JMenu();
        jSeparator2 = new javax.swing.JSeparator();
        saveMenuItem = new javax.swing.JMenuItem();
        saveAsMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        postResultsOnlineMenuItem = new javax.swing.JMenuItem();
        syncOnlineMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        downloadCSVImportMenuItem = new javax.swing.JMenuItem();
        importMenuItem = new javax.swing.JMenuItem();
        exportMenuItem = new javax.swing.JMenuItem();
        jSeparator11 = new javax.swing.JPopupMenu.Separator();
        printMenuItem = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JSeparator();
        javax.swing.JMenuItem exitItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        editTableViewMenuItem = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        addRunnerMenuItem = new javax.swing.JMenuItem();
        deleteRunnerMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        searchAndReplaceMenuItem = new javax.swing.JMenuItem();
        undoMenuItem = new javax.swing.JMenuItem();
        redoMenuItem = new javax.swing.JMenuItem();
        toolsMenu = new javax.swing.JMenu();
        raceViewMenuItem = new javax.swing.JMenuItem();
        tshirtManagement = new javax.swing.JMenuItem();
        generateReportItem = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JPopupMenu.Separator();
        manageReceiptsMenuItem = new javax.swing.JMenuItem();
        manageVolunteerMenuItem = new javax.swing.JMenuItem();
        manageSponsorMenuItem = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JPopupMenu.Separator();
        emailNotificationMenuItem = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JPopupMenu.Separator();
        assignBibMenuItem = new javax.swing.JMenuItem();
        setEventTimeOffsetsMenuItem = new javax.swing.JMenuItem();
        jSeparator10 = new javax.swing.JPopupMenu.Separator();
        manualResultEntry = new javax.swing.JMenuItem();
        viewRaceResultsMenuItem = new javax.swing.JMenuItem();
        raceMenuItem = new javax.swing.JMenuItem();
        eventCowServerLoad = new javax.swing.JMenu();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        registerMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem aboutItem = new javax.swing.JMenuItem();
        purchaseMenu = new javax.swing.JMenu();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        statusLabel = new javax.swing.JLabel();

        // Every resource key used below is looked up in the resource map for TorlaLorView. Keys
        // such as "mainPanel.background" refer to that class's resources.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getResourceMap(TorlaLorView.class);
        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setToolTipText(resourceMap.getString("mainPanel.toolTipText")); // NOI18N
        mainPanel.setName("mainPanel"); // NOI18N

        runnersTabbedPane.setBackground(resourceMap.getColor("runnersTabbedPane.background")); // NOI18N
        runnersTabbedPane.setDoubleBuffered(true);
        runnersTabbedPane.setFont(resourceMap.getFont("runnersTabbedPane.font")); // NOI18N
        runnersTabbedPane.setName("runnersTabbedPane"); // NOI18N
        runnersTabbedPane.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {
            public void mouseMoved(java.awt.event.MouseEvent evt)
            {
                runnersTabbedPaneMouseMoved(evt);
            }
        });

        jPanel2.setBackground(resourceMap.getColor("jPanel2.background")); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The runner table shows the shared main model. Single selection lets the handlers treat
        // getSelectedRow as the one selected runner.
        runnerTable.setModel(allRunnersTableModel);
        runnerTable.setDoubleBuffered(true);
        runnerTable.setName("runnerTable"); // NOI18N
        runnerTable.setSelectionBackground(resourceMap.getColor("runnerTable.selectionBackground")); // NOI18N
        runnerTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        runnerTable.addPropertyChangeListener(new java.beans.PropertyChangeListener()
        {
            public void propertyChange(java.beans.PropertyChangeEvent evt)
            {
                runnerTablePropertyChange(evt);
            }
        });
        // Typing a character in the table marks the race as unsaved, whether or not a cell value
        // actually changes.
        runnerTable.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyTyped(java.awt.event.KeyEvent evt)
            {
                runnerTableKeyTyped(evt);
            }
        });
        jScrollPane1.setViewportView(runnerTable);

        runnerTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 780, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 570, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Tab 0 is the all-runners table; the search tab added next sits at index 1, which is
        // where searchTabIndex starts.
        runnersTabbedPane.addTab(resourceMap.getString("jPanel2.TabConstraints.tabTitle"), jPanel2); // NOI18N

        jPanel3.setBackground(resourceMap.getColor("jPanel3.background")); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // The search table shows searchRunnersModel, but the constructor later replaces its column
        // model with the shared one.
        searchTable.setModel(searchRunnersModel);
        searchTable.setToolTipText(resourceMap.getString("searchTable.toolTipText")); // NOI18N
        searchTable.setName("searchTable"); // NOI18N
        searchTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(searchTable);

        searchTable.getAccessibleContext().setAccessibleName(resourceMap.getString("searchTable.AccessibleContext.accessibleName")); // NOI18N

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 780, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 570, Short.MAX_VALUE)
                .addContainerGap())
        );

        runnersTabbedPane.addTab(resourceMap.getString("jPanel3.TabConstraints.tabTitle"), jPanel3); // NOI18N

        jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setName("jPanel1"); // NOI18N

        addRunnerButton.setFont(resourceMap.getFont("addRunnerButton.font")); // NOI18N
        addRunnerButton.setIcon(resourceMap.getIcon("addRunnerButton.icon")); // NOI18N
        addRunnerButton.setText(resourceMap.getString("addRunnerButton.text")); // NOI18N
        addRunnerButton.setToolTipText(resourceMap.getString("addRunnerButton.toolTipText")); // NOI18N
        addRunnerButton.setActionCommand(resourceMap.getString("addRunnerButton.actionCommand")); // NOI18N
        addRunnerButton.setName("addRunnerButton"); // NOI18N
        addRunnerButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addRunnerButtonActionPerformed(evt);
            }
        });

        deleteRunnerButton.setFont(resourceMap.getFont("deleteRunnerButton.font")); // NOI18N
        deleteRunnerButton.setIcon(resourceMap.getIcon("deleteRunnerButton.icon")); // NOI18N
        deleteRunnerButton.setText(resourceMap.getString("deleteRunnerButton.text")); // NOI18N
        deleteRunnerButton.setToolTipText(resourceMap.getString("deleteRunnerButton.toolTipText")); // NOI18N
        deleteRunnerButton.setName("deleteRunnerButton"); // NOI18N
        deleteRunnerButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteRunnerButtonActionPerformed(evt);
            }
        });

        editButton.setFont(resourceMap.getFont("editButton.font")); // NOI18N
        editButton.setIcon(resourceMap.getIcon("editButton.icon")); // NOI18N
        editButton.setText(resourceMap.getString("editButton.text")); // NOI18N
        editButton.setToolTipText(resourceMap.getString("editButton.toolTipText")); // NOI18N
        editButton.setBorderPainted(false);
        editButton.setName("editButton"); // NOI18N
        editButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editButtonActionPerformed(evt);
            }
        });

        startRaceButton.setIcon(resourceMap.getIcon("startRaceButton.icon")); // NOI18N
        startRaceButton.setText(resourceMap.getString("startRaceButton.text")); // NOI18N
        startRaceButton.setToolTipText(resourceMap.getString("startRaceButton.toolTipText")); // NOI18N
        startRaceButton.setName("startRaceButton"); // NOI18N
        startRaceButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                startRaceButtonActionPerformed(evt);
            }
        });

        searchBoxTextField.setText(resourceMap.getString("searchBoxTextField.text")); // NOI18N
        searchBoxTextField.setToolTipText(resourceMap.getString("searchBoxTextField.toolTipText")); // NOI18N
        searchBoxTextField.setName("searchBoxTextField"); // NOI18N
        // Each key release runs the search again over the whole main model.
        searchBoxTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                searchBoxTextFieldKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt)
            {
                searchBoxTextFieldKeyTyped(evt);
            }
        });

        searchLabel.setIcon(resourceMap.getIcon("searchLabel.icon")); // NOI18N
        searchLabel.setText(resourceMap.getString("searchLabel.text")); // NOI18N
        searchLabel.setName("searchLabel"); // NOI18N

        createRaceGroup.setIcon(resourceMap.getIcon("createRaceGroup.icon")); // NOI18N
        createRaceGroup.setText(resourceMap.getString("createRaceGroup.text")); // NOI18N
        createRaceGroup.setToolTipText(resourceMap.getString("createRaceGroup.toolTipText")); // NOI18N
        createRaceGroup.setName("createRaceGroup"); // NOI18N
        createRaceGroup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createRaceGroupActionPerformed(evt);
            }
        });

        saveButton.setIcon(resourceMap.getIcon("saveButton.icon")); // NOI18N
        saveButton.setText(resourceMap.getString("saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveButtonActionPerformed(evt);
            }
        });

        resultsButton.setIcon(resourceMap.getIcon("resultsButton.icon")); // NOI18N
        resultsButton.setText(resourceMap.getString("resultsButton.text")); // NOI18N
        resultsButton.setToolTipText(resourceMap.getString("resultsButton.toolTipText")); // NOI18N
        resultsButton.setName("resultsButton"); // NOI18N
        resultsButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                resultsButtonActionPerformed(evt);
            }
        });

        webImportButton.setIcon(resourceMap.getIcon("webImportButton.icon")); // NOI18N
        webImportButton.setText(resourceMap.getString("webImportButton.text")); // NOI18N
        webImportButton.setToolTipText(resourceMap.getString("webImportButton.toolTipText")); // NOI18N
        webImportButton.setName("webImportButton"); // NOI18N
        webImportButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                webImportButtonActionPerformed(evt);
            }
        });

        webResultsButton.setIcon(resourceMap.getIcon("webResultsButton.icon")); // NOI18N
        webResultsButton.setText(resourceMap.getString("webResultsButton.text")); // NOI18N
        webResultsButton.setToolTipText(resourceMap.getString("webResultsButton.toolTipText")); // NOI18N
        webResultsButton.setName("webResultsButton"); // NOI18N
        webResultsButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                webResultsButtonActionPerformed(evt);
            }
        });

        // The two sheet buttons have only an icon and a tooltip. Both call ExportMeetSheet
        // directly: true for the start sheet, false for the results sheet, which then asks whether
        // the results are provisional or final.
        startSheetButton.setIcon(resourceMap.getIcon("startSheetButton.icon")); // NOI18N
        startSheetButton.setToolTipText(resourceMap.getString("startSheetButton.toolTipText")); // NOI18N
        startSheetButton.setName("startSheetButton"); // NOI18N
        startSheetButton.addActionListener(new java.awt.event.ActionListener()
        {
           public void actionPerformed(java.awt.event.ActionEvent evt)
           {
              ExportMeetSheet(true);
           }
        });

        resultsSheetButton.setIcon(resourceMap.getIcon("resultsSheetButton.icon")); // NOI18N
        resultsSheetButton.setToolTipText(resourceMap.getString("resultsSheetButton.toolTipText")); // NOI18N
        resultsSheetButton.setName("resultsSheetButton"); // NOI18N
        resultsSheetButton.addActionListener(new java.awt.event.ActionListener()
        {
           public void actionPerformed(java.awt.event.ActionEvent evt)
           {
              ExportMeetSheet(false);
           }
        });
        
        genTestButton.setText(resourceMap.getString("genTestButton.text")); // NOI18N
        genTestButton.setName("genTestButton"); // NOI18N
        genTestButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                genTestButtonActionPerformed(evt);
            }
        });
        
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Tool bar order from left to right: save, add, delete, edit, division, web import, web
        // results, clock, results and the two sheet buttons, then a stretchable gap, the hidden
        // test button, the search label and the search box.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addRunnerButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteRunnerButton, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(createRaceGroup, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(webImportButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(webResultsButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(startRaceButton, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resultsButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)            		
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(startSheetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resultsSheetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                .addComponent(genTestButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchBoxTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 234, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(14, 14, 14))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(addRunnerButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(deleteRunnerButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(editButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(createRaceGroup, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(searchBoxTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(searchLabel)))
                    .addComponent(webImportButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(webResultsButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(startRaceButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(resultsButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(startSheetButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(resultsSheetButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(genTestButton, javax.swing.GroupLayout.DEFAULT_SIZE, 41, Short.MAX_VALUE))
                .addContainerGap())
        );

        // The header bar sits on top at a fixed 50 pixels high and the tabbed pane fills the rest.
        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(runnersTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 805, Short.MAX_VALUE)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(runnersTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 620, Short.MAX_VALUE))
        );

        runnersTabbedPane.getAccessibleContext().setAccessibleName(resourceMap.getString("runnersTabbedPane.AccessibleContext.accessibleName")); // NOI18N

        menuBar.setBackground(resourceMap.getColor("menuBar.background")); // NOI18N
        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N
        // File menu: new, load and recent files, save and save as, web posting, CSV download,
        // import and export, sheet exports, publishing, print and exit.
        fileMenu.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                fileMenuMouseClicked(evt);
            }
        });
        fileMenu.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                fileMenuActionPerformed(evt);
            }
        });

        newMenuItem.setText(resourceMap.getString("newMenuItem.text")); // NOI18N
        newMenuItem.setName("newMenuItem"); // NOI18N
        newMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                newMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(newMenuItem);

        loadMenuItem.setText(resourceMap.getString("loadMenuItem.text")); // NOI18N
        loadMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                loadMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(loadMenuItem);

        recentMenu.setText(resourceMap.getString("recentMenu.text")); // NOI18N
        recentMenu.setName("recentMenu"); // NOI18N
        fileMenu.add(recentMenu);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        saveMenuItem.setText(resourceMap.getString("saveMenuItem.text")); // NOI18N
        saveMenuItem.setName("saveMenuItem"); // NOI18N
        saveMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setText(resourceMap.getString("saveAsMenuItem.text")); // NOI18N
        saveAsMenuItem.setName("saveAsMenuItem"); // NOI18N
        saveAsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveAsMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveAsMenuItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        postResultsOnlineMenuItem.setText(resourceMap.getString("postResultsOnlineMenuItem.text")); // NOI18N
        postResultsOnlineMenuItem.setName("postResultsOnlineMenuItem"); // NOI18N
        postResultsOnlineMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                postResultsOnlineMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(postResultsOnlineMenuItem);

        syncOnlineMenuItem.setText(resourceMap.getString("syncOnlineMenuItem.text")); // NOI18N
        syncOnlineMenuItem.setName("syncOnlineMenuItem"); // NOI18N
        syncOnlineMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                syncOnlineMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(syncOnlineMenuItem);

        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        downloadCSVImportMenuItem.setText(resourceMap.getString("downloadCSVImportMenuItem.text")); // NOI18N
        downloadCSVImportMenuItem.setName("downloadCSVImportMenuItem"); // NOI18N
        downloadCSVImportMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                downloadCSVImportMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(downloadCSVImportMenuItem);

        importMenuItem.setText(resourceMap.getString("importMenuItem.text")); // NOI18N
        importMenuItem.setName("importMenuItem"); // NOI18N
        importMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                importMenuItemActionPerformed1(evt);
            }
        });
        fileMenu.add(importMenuItem);

        exportMenuItem.setText(resourceMap.getString("exportMenuItem.text")); // NOI18N
        exportMenuItem.setName("exportMenuItem"); // NOI18N
        exportMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exportMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exportMenuItem);

        // These two items build the same sheets as the tool bar sheet buttons.
        JMenuItem exportStartItem = new JMenuItem("Export Start Sheet (Excel)...");
        exportStartItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ExportMeetSheet(true);
            }
        });
        fileMenu.add(exportStartItem);

        JMenuItem exportResultsItem = new JMenuItem("Export Results Sheet (Excel)...");
        exportResultsItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ExportMeetSheet(false);
            }
        });
        fileMenu.add(exportResultsItem);

        // Publishing is handled entirely by WebFinal, which receives this view.
        JMenuItem publishFinalItem = new JMenuItem("Publish Final Results To Web...");
        publishFinalItem.setName("publishFinalMenuItem");
        publishFinalItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                WebFinal.publishFromMenu(TorlaLorView.this);
            }
        });
        fileMenu.add(publishFinalItem);

        jSeparator11.setName("jSeparator11"); // NOI18N
        fileMenu.add(jSeparator11);

        printMenuItem.setText(resourceMap.getString("printMenuItem.text")); // NOI18N
        printMenuItem.setName("printMenuItem"); // NOI18N
        printMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                printMenuItemActionPerformed1(evt);
            }
        });
        fileMenu.add(printMenuItem);

        jSeparator6.setName("jSeparator6"); // NOI18N
        fileMenu.add(jSeparator6);

        // Actions are fetched by name from the framework's ActionMap for this view instance.
        // "showAboutBox" must match an action name in that map.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getActionMap(TorlaLorView.class, this);
        // A click reaches only exitMenuItemActionPerformed below, so Cancel keeps the program open.
        exitItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
        exitItem.setName("exitMenuItem"); // NOI18N
        exitItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitItem);

        menuBar.add(fileMenu);

        editMenu.setText(resourceMap.getString("editMenu.text")); // NOI18N
        editMenu.setName("editMenu"); // NOI18N

        jMenuItem1.setText(resourceMap.getString("jMenuItem1.text")); // NOI18N
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        jMenuItem1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItem1ActionPerformed(evt);
            }
        });
        editMenu.add(jMenuItem1);

        editTableViewMenuItem.setText(resourceMap.getString("editTableViewMenuItem.text")); // NOI18N
        editTableViewMenuItem.setToolTipText(resourceMap.getString("editTableViewMenuItem.toolTipText")); // NOI18N
        editTableViewMenuItem.setName("editTableViewMenuItem"); // NOI18N
        editTableViewMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTableViewMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(editTableViewMenuItem);

        jSeparator5.setName("jSeparator5"); // NOI18N
        editMenu.add(jSeparator5);

        addRunnerMenuItem.setText(resourceMap.getString("addRunnerMenuItem.text")); // NOI18N
        addRunnerMenuItem.setName("addRunnerMenuItem"); // NOI18N
        addRunnerMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addRunnerMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(addRunnerMenuItem);

        deleteRunnerMenuItem.setText(resourceMap.getString("deleteRunnerMenuItem.text")); // NOI18N
        deleteRunnerMenuItem.setName("deleteRunnerMenuItem"); // NOI18N
        deleteRunnerMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteRunnerMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteRunnerMenuItem);

        jSeparator4.setName("jSeparator4"); // NOI18N
        editMenu.add(jSeparator4);

        searchAndReplaceMenuItem.setText(resourceMap.getString("searchAndReplaceMenuItem.text")); // NOI18N
        searchAndReplaceMenuItem.setName("searchAndReplaceMenuItem"); // NOI18N
        searchAndReplaceMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                searchAndReplaceMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(searchAndReplaceMenuItem);

        // Ctrl+Z and Ctrl+Y accelerators. Both handlers swallow the exception thrown when there is
        // nothing to undo or redo.
        undoMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, java.awt.event.InputEvent.CTRL_MASK));
        undoMenuItem.setText(resourceMap.getString("undoMenuItem.text")); // NOI18N
        undoMenuItem.setName("undoMenuItem"); // NOI18N
        undoMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                undoMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(undoMenuItem);

        redoMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, java.awt.event.InputEvent.CTRL_MASK));
        redoMenuItem.setText(resourceMap.getString("redoMenuItem.text")); // NOI18N
        redoMenuItem.setName("redoMenuItem"); // NOI18N
        redoMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // The redo item is wired to redoMenuItemActionPerformed1, which does the same work
                // as redoMenuItemActionPerformed.
                redoMenuItemActionPerformed1(evt);
            }
        });
        editMenu.add(redoMenuItem);

        menuBar.add(editMenu);

        toolsMenu.setText(resourceMap.getString("toolsMenu.text")); // NOI18N
        toolsMenu.setName("toolsMenu"); // NOI18N
        toolsMenu.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                toolsMenuActionPerformed(evt);
            }
        });

        raceViewMenuItem.setText(resourceMap.getString("raceViewMenuItem.text")); // NOI18N
        raceViewMenuItem.setName("raceViewMenuItem"); // NOI18N
        raceViewMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                raceViewMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(raceViewMenuItem);

        tshirtManagement.setText(resourceMap.getString("tshirtManagement.text")); // NOI18N
        tshirtManagement.setName("tshirtManagement"); // NOI18N
        tshirtManagement.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                tshirtManagementActionPerformed(evt);
            }
        });
        toolsMenu.add(tshirtManagement);

        generateReportItem.setText(resourceMap.getString("generateReportItem.text")); // NOI18N
        generateReportItem.setName("generateReportItem"); // NOI18N
        generateReportItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                generateReportItemActionPerformed(evt);
            }
        });
        toolsMenu.add(generateReportItem);

        jSeparator8.setName("jSeparator8"); // NOI18N
        toolsMenu.add(jSeparator8);

        manageReceiptsMenuItem.setText(resourceMap.getString("manageReceiptsMenuItem.text")); // NOI18N
        manageReceiptsMenuItem.setName("manageReceiptsMenuItem"); // NOI18N
        manageReceiptsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                manageReceiptsMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(manageReceiptsMenuItem);

        manageVolunteerMenuItem.setText(resourceMap.getString("manageVolunteerMenuItem.text")); // NOI18N
        manageVolunteerMenuItem.setName("manageVolunteerMenuItem"); // NOI18N
        manageVolunteerMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                manageVolunteerMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(manageVolunteerMenuItem);

        manageSponsorMenuItem.setText(resourceMap.getString("manageSponsorMenuItem.text")); // NOI18N
        manageSponsorMenuItem.setName("manageSponsorMenuItem"); // NOI18N
        manageSponsorMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                manageSponsorMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(manageSponsorMenuItem);

        jSeparator7.setName("jSeparator7"); // NOI18N
        toolsMenu.add(jSeparator7);

        emailNotificationMenuItem.setText(resourceMap.getString("emailNotificationMenuItem.text")); // NOI18N
        emailNotificationMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                emailNotificationMenuItemActionPerformed1(evt);
            }
        });
        toolsMenu.add(emailNotificationMenuItem);

        jSeparator9.setName("jSeparator9"); // NOI18N
        toolsMenu.add(jSeparator9);

        assignBibMenuItem.setText(resourceMap.getString("assignBibMenuItem.text")); // NOI18N
        assignBibMenuItem.setName("assignBibMenuItem"); // NOI18N
        assignBibMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                assignBibMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(assignBibMenuItem);

        setEventTimeOffsetsMenuItem.setText(resourceMap.getString("setEventTimeOffsetsMenuItem.text")); // NOI18N
        setEventTimeOffsetsMenuItem.setName("setEventTimeOffsetsMenuItem"); // NOI18N
        setEventTimeOffsetsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                setEventTimeOffsetsMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(setEventTimeOffsetsMenuItem);

        jSeparator10.setName("jSeparator10"); // NOI18N
        toolsMenu.add(jSeparator10);

        manualResultEntry.setText(resourceMap.getString("manualResultEntry.text")); // NOI18N
        manualResultEntry.setName("manualResultEntry"); // NOI18N
        manualResultEntry.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                manualResultEntryActionPerformed(evt);
            }
        });
        toolsMenu.add(manualResultEntry);

        viewRaceResultsMenuItem.setText("View Results");
        viewRaceResultsMenuItem.setName("viewRaceResultsMenuItem");
        viewRaceResultsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                viewRaceResultsMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(viewRaceResultsMenuItem);

        raceMenuItem.setText(resourceMap.getString("raceMenuItem.text")); // NOI18N
        raceMenuItem.setName("raceMenuItem"); // NOI18N
        raceMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                raceMenuItemActionPerformed1(evt);
            }
        });
        toolsMenu.add(raceMenuItem);

        toolsMenu.addSeparator();
        // Team scores window, created on first use and reused afterwards.
        JMenuItem teamScoresItem = new JMenuItem("Team Scores...");
        teamScoresItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ShowTeamScores();
            }
        });
        toolsMenu.add(teamScoresItem);
        JMenuItem teamScoringItem = new JMenuItem("Team Scoring Settings...");
        teamScoringItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                ShowTeamScoringSettings();
            }
        });
        toolsMenu.add(teamScoringItem);
        toolsMenu.addSeparator();
        // Password dialog for the embedded web server, opened over the main frame.
        JMenuItem webPasswordItem = new JMenuItem("Web Server Password...");
        webPasswordItem.setName("webPasswordMenuItem");
        webPasswordItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                WebPasswordDialog.show(getFrame());
            }
        });
        toolsMenu.add(webPasswordItem);
        toolsMenu.addSeparator();
        // multisport items
        raceFormatMenuItem = new JMenuItem("Race Format (Legs, Biathlon, Age Groups)...");
        raceFormatMenuItem.setName("raceFormatMenuItem");
        // Inside a lambda, this is the view itself, so the dialogs receive the TorlaLorView. The
        // anonymous listeners in this method need TorlaLorView.this to pass the same object.
        raceFormatMenuItem.addActionListener(evt -> RaceFormatDialog.show(this));
        toolsMenu.add(raceFormatMenuItem);
        shootingMenuItem = new JMenuItem("Shooting & Penalties...");
        shootingMenuItem.setName("shootingMenuItem");
        shootingMenuItem.addActionListener(evt -> ShootingDialog.show(this));
        toolsMenu.add(shootingMenuItem);
        relayMenuItem = new JMenuItem("Relay Teams...");
        relayMenuItem.setName("relayMenuItem");
        relayMenuItem.addActionListener(evt -> RelayTeamsDialog.show(this));
        toolsMenu.add(relayMenuItem);
        // ReportsMenu builds its own submenu, given this view.
        toolsMenu.add(ReportsMenu.create(this));
        pursuitMenuItem = new JMenuItem("Pursuit Starts From Sprint Results...");
        pursuitMenuItem.setName("pursuitMenuItem");
        pursuitMenuItem.addActionListener(evt -> PursuitStarts.show(this));
        toolsMenu.add(pursuitMenuItem);
        // The sport edition is selected at runtime from this menu.
        JMenu sportMenu = new JMenu("Sport");
        sportMenu.setName("sportMenu");
        ButtonGroup sportGroup = new ButtonGroup();
        // One radio item per Sport in enum order, grouped so only one can be selected, with the
        // current sport selected at the start. Separators follow FULL and SNOWBOARDING. Each item
        // is stored in versionItems so license changes can enable or disable it.
        for (Sport ed : Sport.values())
        {
            JRadioButtonMenuItem vmi = new JRadioButtonMenuItem(ed.getLabel());
            vmi.setName("sport_" + ed.name());
            vmi.setSelected(ed == Sport.current());
            vmi.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    // SetSport changes what is shown; it does not mark the race as changed.
                    TorlaLorView.this.SetSport(ed);
                }
            });
            sportGroup.add(vmi);
            sportMenu.add(vmi);
            if (ed == Sport.FULL || ed == Sport.SNOWBOARDING)
            {
                sportMenu.addSeparator();
            }
            versionItems.put(ed, vmi);
        }
        toolsMenu.add(sportMenu);
        menuBar.add(toolsMenu);
        
        
        // A click on this menu title opens the embedded web server's servlets page in the browser,
        // on the same port the server was started with.
        eventCowServerLoad.setText("Contoso Race Server");
        eventCowServerLoad.setName("eventCowServerLoad"); // NOI18N
        eventCowServerLoad.addMouseListener(new java.awt.event.MouseAdapter()
        {
           public void mouseClicked(java.awt.event.MouseEvent evt)
           {
              eventCowServerLoadMouseClicked(evt);
           }
        });
        menuBar.add(eventCowServerLoad);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        registerMenuItem.setText(resourceMap.getString("registerMenuItem.text")); // NOI18N
        registerMenuItem.setName("registerMenuItem"); // NOI18N
        registerMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                registerMenuItemActionPerformed(evt);
            }
        });
        // Help menu order: the race types guide, a separator, the license item, the update check
        // and About.
        JMenuItem raceTypesItem = new JMenuItem("Race Types Guide...");
        raceTypesItem.setName("raceTypesGuideMenuItem");
        raceTypesItem.addActionListener(evt -> HelpGuide.show(this));
        helpMenu.add(raceTypesItem);
        helpMenu.addSeparator();
        helpMenu.add(registerMenuItem);

        JMenuItem updatesItem = new JMenuItem("Check for Updates...");
        updatesItem.setName("updatesMenuItem");
        updatesItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // A user-started check, so an answer is always shown on screen.
                CheckForUpdates(true);
            }
        });
        helpMenu.add(updatesItem);

        // This item takes its text and behaviour from the "showAboutBox" action, so
        // it has no listener of its own.
        aboutItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);
        
        // Configured here, but the constructor hides it.
        purchaseMenu.setText(resourceMap.getString("purchaseMenu.text")); // NOI18N
        purchaseMenu.setName("purchaseMenu"); // NOI18N
        purchaseMenu.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                purchaseMenuMouseClicked(evt);
            }
        });
        purchaseMenu.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                purchaseMenuActionPerformed(evt);
            }
        });
        menuBar.add(purchaseMenu);

        // Status bar: statusLabel holds the race state text, statusMessageLabel and the busy
        // animation share the upper row, and the progress bar sits at the lower right.
        statusPanel.setBackground(resourceMap.getColor("statusPanel.background")); // NOI18N
        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new java.awt.Dimension(759, 40));

        statusSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        statusLabel.setText(resourceMap.getString("statusLabel.text")); // NOI18N
        statusLabel.setName("statusLabel"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 378, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(253, 253, 253))
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(statusMessageLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 645, Short.MAX_VALUE)
                        .addComponent(statusAnimationLabel)))
                .addGap(150, 150, 150))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(683, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 122, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addComponent(statusSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 805, Short.MAX_VALUE)
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(statusAnimationLabel)
                        .addComponent(statusMessageLabel))
                    .addComponent(statusLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Hands the panel, menu bar and status bar to FrameView, which places them in the frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    private void addRunnerButtonActionPerformed(ActionEvent evt) {
        // The tool bar button reuses the menu item's handler through doClick.
        addRunnerMenuItem.doClick();
    }

    /*
     * Opens up a window to register new runner
     */
    private void DoAddRunner() {
        // Clears the registration frame and shows it. The row is not added here but by the frame's
        // hide listener, which calls DoRegisterRunner.
        regFrame.Initialize();
        regFrame.setVisible(true);

        // Paints the panel at once with its current Graphics.
        mainPanel.update(mainPanel.getGraphics());
        // The race is marked as changed as soon as the frame opens, even if the registration is
        // then cancelled.
        unsavedChanges = true;

    }

    private void DoDeleteRunner() {
        //Brute force method, search by UUID
        if (runnerTable.getSelectedRowCount() > 0) {

            // The selected view row is converted to a model row, its UUID read, and the runner
            // deleted by UUID lookup. Nothing happens without a selection.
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
        fileChooser.setFileFilter(pplusfilter);
        int returnVal = fileChooser.showOpenDialog(mainPanel);

        // A cancelled dialog or prompt keeps the open race and its file.
        if (returnVal == JFileChooser.APPROVE_OPTION && CheckForUnsavedChanges()) {
            // Reinitialize must run before DoLoad so the loaded rows, tabs and side tables are not
            // added to those of the old race.
            myfile = fileChooser.getSelectedFile();
            myfileset = true;
            Reinitialize();
            DoLoad(myfile);
            unsavedChanges = false;
            statusLabel.setText("");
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

        // A null or empty path only raises the window.
        if (path == null || path.isEmpty()) {
            return;
        }
        File target = new File(path);
        if (myfileset && target.equals(myfile)) {
            return;   // already open
        }
        // The unsaved-changes prompt is shown here because OpenRaceFile itself does not ask.
        if (CheckForUnsavedChanges()) {
            OpenRaceFile(target);
        }
    }

    /**
     * Load a specific race file, with the same full reset as the Load menu item.
     */
    public void OpenRaceFile(File file) {
        // A missing file only shows a warning and leaves the open race untouched. This method does
        // not prompt about unsaved changes, so callers do that first.
        if (file == null || !file.isFile()) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Race file not found:\n" + file,
                    "Open Race", JOptionPane.WARNING_MESSAGE);
            return;
        }
        myfile = file;
        myfileset = true;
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
            // DoSave records the new .mad path in the recent list.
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
        // Order of steps: the unsaved-changes prompt, then the sport, then the wizard. Cancelling
        // any of them leaves the current race as it was.
        if (CheckForUnsavedChanges()) {
            // Ask for the sport of this race; cancel means no new race
            Sport sport = SportPicker.ask(this);
            if (sport == null) {
                return;
            }
            //Create a dialog and ask all the initial settings
            NewRaceWizard raceWizard = new NewRaceWizard();
            Map context = raceWizard.show();
            if (context != null) {
                //clear out any existing race view
                Reinitialize();
                // The sport is set before the race settings are applied
                SetSport(sport);
                // for now, set all the fields to the Map value
                raceSettings.SetRaceName(String.valueOf(context.get("raceNameTextField")));
                raceSettings.SetRaceDirectorName(String.valueOf(context.get("raceDirectorText")));
                raceSettings.SetDate(String.valueOf(context.get("dateText")));
                // The wizard's lists arrive as single strings joined with ~ and are split back
                // into arrays here. String.valueOf turns a missing key into the text null, so only
                // the shirt sizes are checked for absence.
                raceSettings.SetTeamNames(String.valueOf(context.get("settingsBox")).split("~"));
                raceSettings.SetRaceTypes(String.valueOf(context.get("racetypes-list")).split("~"));
                if (context.get("shirtsizes-list") != null) {
                    raceSettings.SetShirtSizes(String.valueOf(context.get("shirtsizes-list")).split("~"));
                }
                // Pushes the new lists into the dependent dialogs and the title.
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
        // Public wrapper, so other classes get the same three-way prompt.
        return CheckForUnsavedChanges();
    }

    /*
     *  Check if there is any unsaved changes.
     *  return true if user chooses to discard unsaved changes.
     *  return false if user choose to Cancel
     */
    private boolean CheckForUnsavedChanges() {
        // Without changes the caller may go ahead without a prompt.
        if (!unsavedChanges) {
            return true;
        }
        Object[] options = {"Continue (Lose Unsaved Changes)", "Save Changes", "Cancel"};
        // The buttons map to 0 for continue, 1 for save and 2 for cancel. Closing the dialog
        // returns -1, which falls through to the cancel branch.
        int answer = JOptionPane.showOptionDialog(mainPanel, "You have unsaved changes! What do you want to do?",
                "Warning!!!", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, //no icon
                options, //the titles of buttons
                options[2]); //default button title

        if (answer == 0) {
            return true;
        } else if (answer == 1) {
            // Save Changes always asks for a file name through Save As, even when a file is
            // already set. A cancelled Save As leaves the changes unsaved, like Cancel.
            DoSaveAs();
            return !unsavedChanges;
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
        // Clears the edit state so that this registration is handled as a new runner.
        DoAddRunner();
        editMode = false;
        editRow = -1;
    }

    private void deleteRunnerMenuItemActionPerformed(ActionEvent evt) {
        DoDeleteRunner();
    }

    private void undoMenuItemActionPerformed(ActionEvent evt) {
        // CannotUndoException is swallowed, so undo with an empty history does nothing.
        try {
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

    /**
     * Loads the selected runner into the registration frame and switches to edit mode. When only
     * the search tab has a selection, the runner is first found in the main table by UUID; if that
     * finds nothing, the handler returns.
     */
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
                    return;
                }
            }

            // editRow must be a model index, because DoRegisterRunner writes to the model.
            selectedRow = runnerTable.convertRowIndexToModel(selectedRow);

            // A REGISTERED cell that is not an integer makes Integer.valueOf throw; the catch
            // repeats the call with 0 for that field.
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
            // The stored age is set after Initialize, so the frame shows the stored value rather
            // than one it worked out itself.
            regFrame.SetAgeText(age == null ? "" : String.valueOf(age));

            // The counter checkbox follows whether the stored COUNTER value counts as set
            // according to TeamScorer.
            regFrame.SetCounter(TeamScorer.isCounterValue(
                    allRunnersTableModel.getValueAt(selectedRow,
                            ColumnIndex.COUNTER.ordinal())));

            // These are set before the frame is shown, so its hide listener sees editMode true and
            // updates row editRow.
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
            // A non-empty search brings the search tab to the front; the results are rebuilt on
            // every key release, including when the box has just been emptied.
            runnersTabbedPane.setSelectedIndex(searchTabIndex);
        }
        UpdateSearchResults();
    }

    private void raceViewMenuItemActionPerformed(ActionEvent evt) {
        // The division creator is given the current race types each time it opens.
        raceDivisionCreator.Initialize(raceSettings.GetRaceTypes());
        raceDivisionCreator.setVisible(true);
    }

    private void toolsMenuActionPerformed(ActionEvent evt) {
    }

    private void searchAndReplaceMenuItemActionPerformed(ActionEvent evt) {
        mySearchAndReplace.setVisible(true);
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        // Only after the unsaved-changes prompt agrees: the trial copy is uploaded if one is due,
        // the web server is stopped and the database closed, then the JVM exits. Cancel returns
        // with everything still running.
        if (CheckForUnsavedChanges()) {
            UploadTrialRace();
            webServerThread.StopServer();
            _masterDb.Close();
            System.exit(0);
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
        // A new bib assignment window is built on each use.
        new AssignBibNumbers(this).setVisible(true);
    }

    public ResultsTableModel GetTimeTable() {
        // Results time table of the race clock, or null when there is no clock.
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
        if (RaceFormat.hasLegs()) {
            // With legs every index is rebuilt from row 0; otherwise only the given row's score is
            // filled in.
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
        Object penalty = allRunnersTableModel.getValueAt(row, ColumnIndex.PENALTY.ordinal());
        Object miss = allRunnersTableModel.getValueAt(row, ColumnIndex.SHOOTING.ordinal());
        // A runner counts as having a penalty when either the PENALTY or the SHOOTING cell holds
        // non-blank text.
        boolean hasPenalty = (penalty != null && !String.valueOf(penalty).trim().isEmpty())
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
            // Start offsets are applied first by the offsets window, using the runner's event and
            // own start offset, and the result is converted to seconds. A null result means the
            // time could not be read, and the row is left alone.
            Double seconds = RaceFormat.seconds(startTimeOffsetsFrame.GetAdjustedTime(
                    raceTime,
                    String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.EVENT.ordinal())),
                    String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()))));
            if (seconds == null) {
                return;
            }

            // Penalty seconds from both cells are added to the offset-adjusted time; for example
            // 2582.5 seconds plus a 60-second penalty gives 2642.5, which RaceFormat.clock turns
            // back into clock text.
            double rawSeconds = seconds + RaceFormat.penaltySeconds(penalty, miss);
            String adjusted = RaceFormat.clock(rawSeconds);
            // Writes only when the text differs, so an unchanged row fires no table event.
            if (!adjusted.equals(String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.ADJUSTED_RACE_TIME.ordinal())))) {
                allRunnersTableModel.setValueAt(adjusted, row, ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
            }
        } catch (RuntimeException e) {
            // A runtime failure on one row is logged and the row skipped, so callers looping over
            // all rows still process the rest.
            System.err.println("Penalty not applied (row " + row + "): " + e);
        }
    }

    /**
     * Rebuild the race clock indexes and every runner's adjusted time, then
     * refresh the division views.
     */
    public void RebuildTimes() {
        // Every row is recomputed with clockChanged true, so runners without penalty entries also
        // get a fresh adjusted time.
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

        // Unlike CreateNewFilterTab, this refreshes the new view straight away and marks the race
        // as changed.
        filteredRunnerViewPanel newView = new filteredRunnerViewPanel(tabTitle, collapseByTeams, gotoRace, startLeg, endLeg, selectedGenders, this);
        newView.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                final filteredRunnerViewPanel filteredViewPanel = (filteredRunnerViewPanel) e.getComponent();
                // Only a panel that asks to be removed loses its tab; hiding it for any other
                // reason keeps the tab.
                if (filteredViewPanel.doRemoveSelf()) {
                    RemoveTab(e.getComponent());
                }
            }
        });

        filteredViewsMap.add(newView);

        //the new tab goes before the search tab, which moves one place on
        runnersTabbedPane.insertTab(tabTitle, null, newView, "", searchTabIndex);
        runnersTabbedPane.validate();
        // The search tab has moved one place to the right.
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
            // indexOfComponent returns -1 for a panel no longer in the tabbed pane, which gives
            // the empty title.
            int idx = runnersTabbedPane.indexOfComponent(panel);
            names.add(idx >= 0 ? runnersTabbedPane.getTitleAt(idx) : "");
        }
        return names;
    }

    public void PushSponsorFromWeb(Object [] sponsorLine) {
        // Adds a sponsor row received from the web to the sponsor table.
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

    private void createRaceGroupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_createRaceGroupActionPerformed
    {//GEN-HEADEREND:event_createRaceGroupActionPerformed
        // The tool bar button reuses the division menu item.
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
        try {
            undoManager.redo();
        }
        catch (CannotRedoException ex) { }
    }//GEN-LAST:event_redoMenuItemActionPerformed1

    private void importMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_importMenuItemActionPerformed1
    {//GEN-HEADEREND:event_importMenuItemActionPerformed1
        // Unlicensed installs may import only while the table has fewer than 20 rows; DoImportCSV
        // checks the same limit again before every row it adds.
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
                // The race is marked as changed after the import even when the import stopped
                // early.
                unsavedChanges = true;
                statusLabel.setText("**Unsaved Changes**");
            }
        }
    }//GEN-LAST:event_importMenuItemActionPerformed1

    private void printMenuItemActionPerformed1(java.awt.event.ActionEvent evt)//GEN-FIRST:event_printMenuItemActionPerformed1
    {//GEN-HEADEREND:event_printMenuItemActionPerformed1
        try {
            // Prints the table as it is shown, with its current sort order and visible columns.
            runnerTable.print();
        }
        catch (java.awt.print.PrinterException pex) {
            JOptionPane.showMessageDialog(mainPanel, "The table could not be printed:\n" + pex.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_printMenuItemActionPerformed1

    private void resultsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_resultsButtonActionPerformed
    {//GEN-HEADEREND:event_resultsButtonActionPerformed
        // Each use opens a new results window.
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
        // Shirt counts are refreshed before the window is shown.
        shirtManager.Refresh();
        shirtManager.setVisible(true);
    }//GEN-LAST:event_tshirtManagementActionPerformed

    private void generateReportItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_generateReportItemActionPerformed
    {//GEN-HEADEREND:event_generateReportItemActionPerformed
        new RaceStatistics(this).setVisible(true);

    }//GEN-LAST:event_generateReportItemActionPerformed

    private void manageVolunteerMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_manageVolunteerMenuItemActionPerformed
    {//GEN-HEADEREND:event_manageVolunteerMenuItemActionPerformed
        // The volunteer, sponsor and receipt windows reload their content each time they are
        // opened.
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
        // Loads race data from the web through WebRaceSync.
        WebRaceSync.loadFromWeb(this);
    }//GEN-LAST:event_syncOnlineMenuItemActionPerformed

    private void registerMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_registerMenuItemActionPerformed
    {//GEN-HEADEREND:event_registerMenuItemActionPerformed
        ShowLicenseDialog();
    }//GEN-LAST:event_registerMenuItemActionPerformed

    /** Opens the Help → License dialog. */
    public void ShowLicenseDialog() {
        // OnLicenseChanged is passed as the callback, so the menus and the title follow any
        // license change made in the dialog.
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
            // An unlicensed install sees every sport enabled. A license enables only the sports it
            // allows, and each disabled item explains why in its tooltip.
            boolean ok = !st.isLicensed() || st.allowsSport(e.getKey().getCode());
            e.getValue().setEnabled(ok);
            e.getValue().setToolTipText(ok ? null
                    : "Your license covers " + st.sportsText()
                            + ". Add this sport in the MadTown Timing store.");
            // The first enabled sport other than FULL, in EnumMap order, which is enum order, is
            // remembered as the fallback.
            if (ok && firstEnabled == null && e.getKey() != Sport.FULL) firstEnabled = e.getKey();
        }
        // The sport is switched only when licensed, the current sport is not allowed and a
        // fallback exists; otherwise the current sport stays.
        if (st.isLicensed() && !st.allowsSport(Sport.current().getCode()) && firstEnabled != null) {
            Sport.setCurrent(firstEnabled);
            var item = versionItems.get(firstEnabled);
            if (item != null) item.setSelected(true);
        }
        // Applied every time, so the title's trial marker and the sport's columns follow the new
        // state.
        ApplySport();
    }

    /** Checks for a newer version and shows the UpdateDialog when an update is due.
     *  {@code userInitiated} always results in an on-screen answer: the dialog, the
     *  "latest version" note, or the check's error message. Safe to call from the EDT:
     *  the check then runs on a background thread. */
    public void CheckForUpdates(boolean userInitiated) {
        Runnable task = () -> {
            var res = torlalor.update.UpdateChecker.checkIn();
            // The outcome is shown on the event thread. Without a user request, the dialog appears
            // only when an update exists and shouldPrompt allows it, and nothing else is shown.
            javax.swing.SwingUtilities.invokeLater(() -> {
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
        // On the event thread the network check moves to a daemon thread; on any other thread,
        // such as the license-renew thread, it runs in place.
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
        // The current license is applied to the sport menu before anything else reads it.
        OnLicenseChanged();
        var st = torlalor.license.LicenseManager.status();
        if (!st.isLicensed()) {
            // Trial install: check the trial off the EDT and apply the result there.
            Thread trial = new Thread(() -> {
                var ts = torlalor.license.Trial.check();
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
        // Renewal runs on a daemon thread. Its UI update goes back to the event thread, and only a
        // change from licensed to unlicensed shows a warning.
        Thread renew = new Thread(() -> {
            var result = torlalor.license.LicenseManager.renewIfDue();
            if (result != null) javax.swing.SwingUtilities.invokeLater(() -> {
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
        if (torlalor.license.LicenseManager.status().isLicensed()) return; // already licensed
        if (ts.ended || ts.blocked) {
            // Trial ended or blocked: keep asking until licensed or the user exits.
            while (!torlalor.license.LicenseManager.status().isLicensed()) {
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
        // The license dialog is offered on every start while the trial runs.
        ShowLicenseDialog();
    }

    /** Choice when the trial has ended or is unavailable: 0 enter a license key,
     *  1 buy a license, 2 exit (closing the dialog also counts as exit). */
    public static java.util.function.ToIntFunction<torlalor.license.Trial.Status> trialEndedChoice = ts -> {
        // Public and replaceable, so the prompt can be swapped for one without a dialog. A
        // negative answer, such as a closed dialog, becomes 2.
        int choice = JOptionPane.showOptionDialog(null, ts.message,
            ts.blocked ? "Free Trial Not Available" : "Free Trial Ended",
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
            new String[] { "Enter License Key", "Buy a License", "Exit" }, "Enter License Key");
        return choice < 0 ? 2 : choice;
    };

    /**
     * Raised while DoSave writes a temporary copy; DoSave then neither adds the path to the recent
     * list nor clears the unsaved flag.
     */
    private boolean savingCopy;

    /** Guard so at most one trial race upload is attempted. */
    private boolean trialRaceSent;

    private Boolean sheetFormatPdf;   // Excel-vs-PDF sheet choice for this session (null = default depends on whether Excel is installed)

    /**
     * Trial install: sends a copy of the race currently open to MadTown Timing, at most
     * once. Skipped when licensed or the race has no participants; any save or upload
     * trouble is only logged.
     */
    public void UploadTrialRace() {
        if (trialRaceSent || allRunnersTableModel.getRowCount() == 0
                || torlalor.license.LicenseManager.status().isLicensed()) return;
        // The flag is set before the attempt, so a failed attempt is not repeated either.
        trialRaceSent = true;
        File tmp = null;
        try {
            tmp = File.createTempFile("madtown-trial-", ".mad");
            // The copy is written as a normal save of the race but with savingCopy raised, so the
            // race stays marked as changed and the temp file stays out of the recent list.
            savingCopy = true;
            try {
                DoSave(tmp);
            } finally {
                savingCopy = false; // never strand "saving a copy" mode
            }
            // Rename the temp copy after the open file (or the race name), with a unique
            // prefix and characters unsafe in file names replaced.
            String opened = myfile != null ? myfile.getName() : (raceSettings.GetRaceName() + ".mad");
            // The temp copy is renamed to the trial prefix, the nanosecond time, a dash and the
            // open file's name with the characters \ / : * ? " < > | replaced by underscores; an
            // open file b.mad ends the new name with -b.mad. A failed rename keeps the temp name.
            File named = new File(tmp.getParentFile(), "madtown-trial-" + System.nanoTime()
                + "-" + opened.replaceAll("[\\\\/:*?\"<>|]", "_"));
            if (tmp.renameTo(named)) tmp = named;
            torlalor.license.Trial.uploadRace(tmp, raceSettings.GetRaceName(), allRunnersTableModel.getRowCount());
        } catch (Exception e) {
            System.err.println("Trial race not sent: " + e);
        } finally {
            // The temp copy is deleted whether or not the upload worked.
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
        // Fills in test results: rows are shuffled and given places 1 to N in that order, with
        // times starting at 17 minutes and growing by 0 to 9 seconds per place, and a birthday on
        // the race's month and day in the race year minus the stored age. The AGE cells must hold
        // numbers.
        int i = 0;
        int hour = 0, minute = 17, second = 0, mil = 0;
        Vector<Integer> shuffledRows = new Vector<Integer>();
        Random r = new Random();
        for(i = 0; i < GetAllRunnersTableModel().getRowCount(); i++)
        {
            shuffledRows.add(i);
        }
        Collections.shuffle(shuffledRows);
        for(i = 0; i < shuffledRows.size(); i++)
        {
            // Seconds carry into minutes at 60 and minutes into hours; for example 57 seconds plus
            // 8 gives 65, stored as one more minute and 5 seconds.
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
            allRunnersTableModel.setValueAt(i+1, shuffledRows.get(i), ColumnIndex.PLACE.ordinal());
            allRunnersTableModel.setValueAt(timeStr, shuffledRows.get(i), ColumnIndex.RACE_TIME.ordinal());
            String[] dateSplit = raceSettings.GetRaceDate().split("/");
            int birthYear = Integer.valueOf(dateSplit[2]) - Integer.valueOf(String.valueOf(allRunnersTableModel.getValueAt(shuffledRows.get(i), ColumnIndex.AGE.ordinal())));
            String birthday = dateSplit[0] + "/" + dateSplit[1] + "/" + birthYear;
            allRunnersTableModel.setValueAt(birthday, shuffledRows.get(i), ColumnIndex.BIRTHDAY.ordinal());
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
            // Opens the embedded web server's servlets page on the same port the server was
            // started with.
            Desktop.getDesktop().browse(
                    java.net.URI.create("http://127.0.0.1:" + Integer.getInteger("madtown.webPort", 8080) + "/servlets/"));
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
        // Same as the Export item: the runners are written to a CSV file, with .csv added when the
        // chosen name lacks it. The check is case-sensitive, so a name ending in .CSV gets .csv
        // added as well.
        int status = csvfileChooser.showSaveDialog(mainPanel);
        if(status == JFileChooser.APPROVE_OPTION)
        {
            if(!csvfileChooser.getSelectedFile().getName().endsWith(".csv"))
            {
                DoExport(new File(csvfileChooser.getSelectedFile().getAbsolutePath() + ".csv"));
            }
            else
            {
                DoExport(csvfileChooser.getSelectedFile());
            }
        }
    }//GEN-LAST:event_downloadCSVImportMenuItemActionPerformed

    public void sendMail()
    {
        // Sends one message to every participant with a non-empty e-mail cell, using authenticated
        // SMTPS on the host named by the madtown.smtpHost property. Addresses are joined with
        // commas and parsed without strict checking. Any failure, including one caused by an empty
        // address list, is shown in a message box and printed.
        try {
            Properties props = System.getProperties();
            String smtpHost = System.getProperty("madtown.smtpHost", "smtp.gmail.com");
            props.put("mail.smtps.host", smtpHost);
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
            // All recipients go in BCC, so none of them sees the others' addresses.
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(emailStr, false));
            msg.setSubject(emailNotificationGUI.GetSubject());
            msg.setText(emailNotificationGUI.GetMessage());
            msg.setHeader("X-Mailer", "MadTownTiming");
            msg.setSentDate(new Date());
            SMTPTransport t = (SMTPTransport)session.getTransport("smtps");
            try {
                t.connect(smtpHost, "results@mailer.example", "YOUR_SMTP_PASSWORD");
                t.sendMessage(msg, msg.getAllRecipients());
                System.out.println("Response: " + t.getLastServerResponse());
            } finally {
                // The transport is closed in finally, even when sending fails.
                t.close();
            }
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
        // Rebuilds the search results and the division views after outside code has changed the
        // model.
        UpdateSearchResults();
        RefreshFilterViews();
    }

    private void UpdateSearchResults()
    {
        // Rebuilds the search tab: the search rows and the index map are cleared, then every main
        // row where any column's text contains the search text, ignoring case, is added. A match
        // sets j to the column count, so each row is added at most once; a search for smi lists a
        // runner named Smith once even if the team name also contains it.
        ignoreSearchChangeEvent = true;

        // Clear the table and searchIndexMap so it can be in sync with the searchTextBox result
        while(searchRunnersModel.getRowCount() > 0)
        {   searchRunnersModel.removeRow(0);    }
        searchIndexMap.clear();

        if(!searchBoxTextField.getText().isEmpty())
        {
            // Add all matching participants into the searchRunnersModel
            for(int i = 0; i < allRunnersTableModel.getRowCount(); i++)
            {
                for(int j = 0; j < allRunnersTableModel.getColumnCount(); j++)
                {
                    if(String.valueOf(allRunnersTableModel.getValueAt(i,j)).toLowerCase().contains(searchBoxTextField.getText().toLowerCase()))
                    {
                        // searchIndexMap keeps the main-model row for each search row added.
                        searchIndexMap.add(i);
                        searchRunnersModel.addRow(allRunnersTableModel.getRow(i));
                        j = allRunnersTableModel.getColumnCount();  // Advance to search the next row.
                    }
                }
            }
            ignoreSearchChangeEvent = false;
        }
    }

    private void DoExportSaveAs()
    {
        // Same extension handling as the CSV download item.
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
    }

    private void DoSaveAs()
    {
        // Asks for a file and forces the .mad extension through RaceFiles.withMad. Declining the
        // replace prompt clears myfileset but leaves myfile on the declined name, so the next Save
        // goes through Save As again. Cancelling the chooser changes nothing.
        fileChooser.setFileFilter(pplusfilter);
        int status = fileChooser.showSaveDialog(mainPanel);
        if(status == JFileChooser.APPROVE_OPTION)
        {
            myfile = fileChooser.getSelectedFile();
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
    }

    private void DoLoad(File file)
    {
      // A null file shows a warning and nothing else happens.
      if( file == null )
      {
          JOptionPane.showMessageDialog(null, "Failed to Load File", "Try Again...", JOptionPane.WARNING_MESSAGE);
      }
      else
      {
        boolean limitReached = false;
        // Reads the file line by line into the current race, which must already be empty. Tagged
        // lines start with a word between tildes and carry fields separated by ~; any other line
        // is a runner row split on commas in ColumnIndex order. A read error shows a message and
        // skips the recent list, but whatever was read before it stays loaded.
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
          String nextLine;

          //set once a ~TABLEVIEW~ line has been read
          boolean loadTableViewSettings = false;

          // The side tables, clock results, column visibility and scoring settings are reset
          // before the file fills them.
          myVolunteerTable.ClearTable();
          myRcptTable.ClearTable();
          raceClock.GetTimeTable().RemoveAll();
          allRunnersColumnModel.setAllColumnsVisible();
          raceSettings.ResetScoringSettings();

          while((nextLine = in.readLine()) != null)
          {
            if(nextLine.startsWith("~SCORING~") )
            {
              // The ~SCORING~ tag is 9 characters long. The -1 limit keeps trailing empty fields,
              // so field positions stay fixed: significant count, maximum counters and hosted-by
              // come first, and the whole array then goes to RaceFormat.
              String[] fields = nextLine.substring(9).split("~", -1);
              // A count that is not numeric is logged, and the line's remaining fields are still
              // applied.
              try {
                  RaceSettings.setSignificant(Integer.parseInt(fields[0].trim()));
                  if (fields.length > 1) {
                  raceSettings.SetMaxCounters(Integer.parseInt(fields[1].trim()));
                  }
              } catch (NumberFormatException e) {
                  System.out.println("Bad ~SCORING~ line: " + nextLine);
              }
              if (fields.length > 2) {
                  raceSettings.SetHostedBy(fields[2]);
              }
              RaceFormat.readScoringFields(fields);

            }
            else if(nextLine.startsWith("~NAME~"))
            {
              // The prefix lengths are the tag lengths: ~NAME~ has 6 characters, ~DIRECTOR~ and
              // ~RACEDATE~ have 10.
              raceSettings.SetRaceName(nextLine.substring(6));
            }
            else if(nextLine.startsWith("~DIRECTOR~"))
            {
              raceSettings.SetRaceDirectorName(nextLine.substring(10));
            }
            else if(nextLine.startsWith("~RACEDATE~"))
            {
              raceSettings.SetDate(nextLine.substring(10));
            }
            else if(nextLine.startsWith("~SHIRTS~"))
            {
              // Each size is stored as size%runnerCount%volunteerCount, for example M%12%3. The
              // size is always kept; a count is applied only when present and numeric.
              String parts[] = nextLine.substring(8).split("~");
              String shirtSizes[] = new String[parts.length];
              for(int i=0; i<parts.length; i++)
              {
                shirtSizes[i] = parts[i].split("%")[0];
                try {
                    // size%runnerCount%volunteerCount
                    if(parts[i].split("%").length>1)
                    shirtManager.SetShirtCountForSize(parts[i].split("%")[0], Integer.valueOf(parts[i].split("%")[1]));
                    if(parts[i].split("%").length>2)
                    shirtManager.SetVolunteerShirtCountForSize(parts[i].split("%")[0], Integer.valueOf(parts[i].split("%")[2]));
                } catch (Exception e) {
                    // malformed counts are ignored
                }
              }
              raceSettings.SetShirtSizes(shirtSizes);
            }
            else if(nextLine.startsWith("~RACES~"))
            {
              // Race types go both to the settings and to the offsets window. DoSave writes
              // ~RACES~ before ~OFFSETS~, with one offset per race type in the same order, so
              // offsets pair with types by position.
              raceSettings.SetRaceTypes(nextLine.substring(7).split("~"));
              startTimeOffsetsFrame.UpdateRaceTypes( nextLine.substring(7).split("~") );
            }
            else if(nextLine.startsWith("~OFFSETS~"))
            {
              startTimeOffsetsFrame.SetRaceOffsets( nextLine.substring(9).split("~") );
            }
            else if(nextLine.startsWith("~TEAMS~"))
            {
              raceSettings.SetTeamNames(nextLine.substring(7).split("~"));
            }
            else if (nextLine.startsWith("~VOLUNTEER~"))
            {
              myVolunteerTable.AddRow(nextLine.substring(11).split("~"));
            }
            else if (nextLine.startsWith("~RECEIPT~"))
            {
              myRcptTable.AddRow(nextLine.substring(9).split("~"));
            }
            else if (nextLine.startsWith("~SPONSOR~"))
            {
              mySponsorTable.AddRow(nextLine.substring(9).split("~"));
            }
            else if (nextLine.startsWith("~FILTER~"))
            {
              // Fields are the name, the event filter joined with <_>, the minimum and maximum
              // age, and a word for the sexes; a line with fewer than five fields is ignored. NONE
              // or any other word leaves both sexes off. Unlike AddDivisionTab, the restored tab
              // is not refreshed here.
              String[] fields = nextLine.substring(8).split("~");
              boolean male = false;
              boolean female = false;
              if(fields.length > 4)
              {
                if(fields[4].equals("BOTH")){
                  male = true;
                  female = true;
                }
                else if(fields[4].equals("MALE")){
                  male = true;
                  female = false;
                }
                else if(fields[4].equals("FEMALE")){
                  female = true;
                  male = false;
                }
                filteredRunnerViewPanel filteredVP = new filteredRunnerViewPanel(fields[0],
                    male,
                    female,
                    Integer.valueOf(fields[2]),
                    Integer.valueOf(fields[3]),
                    fields[1].split("<_>"), this);
                filteredVP.addComponentListener(new java.awt.event.ComponentAdapter()
                {
                  @Override
                  public void componentHidden(java.awt.event.ComponentEvent evt)
                  {
                    if( ((filteredRunnerViewPanel)evt.getComponent()).doRemoveSelf() )
                      RemoveTab(evt.getComponent());
                  }
                  @Override
                  public void componentShown(java.awt.event.ComponentEvent evt)
                  {
                  }
                });
                filteredViewsMap.add(filteredVP);
                runnersTabbedPane.insertTab(fields[0], null, filteredVP, null, searchTabIndex);
                searchTabIndex ++;
              }
            }
            else if(nextLine.startsWith("~TABLEVIEW~"))
            {
              // The line lists hidden columns by header name. Every column starts visible and each
              // listed name is switched off; a name not found in columnNames is ignored.
              loadTableViewSettings = true;
              //make all of the checkboxes true
              for(int i = 0; i < myTableColumnFilter.length; i++)
              {
                myTableColumnFilter[i] = true;
              }
              //then we want to uncheck only those in the line
              String[] fields = nextLine.substring(11).split("~");
              for(int i = 0; i < fields.length; i++)
              {
                for(int j = 0; j < columnNames.length; j++)
                {
                  if(columnNames[j].equals(fields[i]))
                  {
                    myTableColumnFilter[j] = false;
                  }
                }
              }
            }
            else if(nextLine.startsWith("~RESULT~"))
            {
              // Result cells are joined with <<>>. Only the text before the first ~ is used,
              // because the split on ~ comes first, and a trailing <<>> adds no extra empty cell
              // because String.split drops trailing empty strings.
              String[] fields = nextLine.substring(8).split("~");
              raceClock.GetTimeTable().addRow(fields[0].split("<<>>"));
            }
            else
            {
              // Runner row split on commas, which is why DoSave replaces commas inside values with
              // spaces. String.split drops trailing empty fields, so a row ending in empty columns
              // comes back shorter, and the loop below pads it with empty strings up to SIZEOF.
              // Every value comes back as a String, so Date and Integer cells saved by DoSave
              // return as their text.
              String[] fields = nextLine.split(",");
              for(int i = 0; i < fields.length; i++)
              {
                if(fields[i] == null || fields[i].isEmpty())
                  fields[i] = "";
              }

              Object[] allRunners = new String[ColumnIndex.SIZEOF.ordinal()];
              for(int i = 0; i < fields.length; i++)
              {
                allRunners[i] = fields[i];
              }
              for(int i = fields.length; i < ColumnIndex.SIZEOF.ordinal(); i++){
                if(allRunners[i] == null || fields[i].isEmpty()){
                  allRunners[i] = "";
                }
              }

              allRunnersTableModel.addRow((String[])allRunners);
              //ADD TIMESTAMP
              if("".equals(allRunnersTableModel.getValueAt(allRunnersTableModel.getRowCount() - 1, ColumnIndex.TIMESTAMP.ordinal())))
              {
                Date now = new Date();
                allRunnersTableModel.setValueAt(now, allRunnersTableModel.getRowCount() - 1, ColumnIndex.TIMESTAMP.ordinal() );
              }
              //end ADD TIMESTAMP
              //ADD UUID
              Object uuid = allRunnersTableModel.getValueAt(allRunnersTableModel.getRowCount() - 1, ColumnIndex.UUID.ordinal());
              // A missing UUID, including the text null saved for a null cell, is replaced by a
              // new random one, so every loaded row can be found by UUID.
              if(uuid == null || String.valueOf(uuid).trim().isEmpty() || "null".equals(String.valueOf(uuid)))
              {
                String genUUID = UUID.randomUUID().toString();
                allRunnersTableModel.setValueAt(genUUID, allRunnersTableModel.getRowCount() - 1, ColumnIndex.UUID.ordinal());
              }
              //END ADD UUID
            }
          }
          //default column view if the file has no tableview settings
          if(!loadTableViewSettings)
          {
            // A file without a ~TABLEVIEW~ line shows every column except UUID and TIMESTAMP, a
            // smaller hidden set than the constructor's defaults.
            for(int i = 0; i < myTableColumnFilter.length; i++)
            {
              myTableColumnFilter[i] = true;
            }
            myTableColumnFilter[ColumnIndex.UUID.ordinal()] = false;
            myTableColumnFilter[ColumnIndex.TIMESTAMP.ordinal()] = false;
          }
          // The column view, the selected tab and the dependent dialogs are refreshed once, after
          // all lines have been read.
          InitializeColumnView();
          runnersTabbedPane.setSelectedIndex( 0 );
          UpdateSettings();
          LiveResults.raceOpened(this);
          WebRaceSync.checkDnsAfterLoad(this);

          if(limitReached)
          {
            JOptionPane.showMessageDialog(null, "You will need to purchase the full version to import any more participants.", "Trial Limit Reached!", JOptionPane.WARNING_MESSAGE);
          }
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(mainPanel, "The race file could not be read:\n" + ex.getMessage(), "Open Race", JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Only a file read to the end is recorded.
        AddToSaveTable(file.getAbsolutePath(), raceSettings.GetRaceName());
      }
    }
    private String GetCSVString(String[] fields, String column, java.util.HashMap map)
    {
      // Returns the trimmed CSV field mapped to a column name, with carriage returns and line
      // feeds turned into spaces. The map holds -1 for an unmapped column, which gives an empty
      // string, as does an index past the end of a short record; with Last Name mapped to 2, the
      // record a,b,Smith gives Smith.
      if( Integer.valueOf(map.get( column ).toString()).intValue() < 0) {
        return "";
      }
      return fields.length > Integer.valueOf(map.get( column ).toString()) ? fields[ Integer.valueOf(map.get(column).toString()) ].replace('\r', ' ').replace('\n', ' ').trim(): "";
    }
    private void DoImportCSV(File file)
    {
      // Imports runners from a CSV file. The first record is the header, and for each header cell
      // a dialog asks which table column it fills, offering only the columns the active sport
      // shows. Every later non-blank record goes through AddNewRunner with a fresh random UUID, so
      // each imported row is appended rather than merged with an existing runner.
      java.util.HashMap csvMap = new java.util.HashMap();
      try (BufferedReader in = new BufferedReader(new FileReader(file))) {
        String[] nextLine;
        boolean newHeaderMode = true;
        while((nextLine = CsvUtil.readRecord(in)) != null) {
          if( newHeaderMode )
          {
            // Every column starts unmapped at -1. Each dialog answer is an index into options, the
            // visible column names, and maps that column to the header cell's position; a later
            // header cell mapped to the same column replaces the earlier one.
            for(int i = 0; i < columnNames.length; i++)
            {
              csvMap.put(columnNames[i], -1);
            }
            java.util.List<String> columnsInUse = new java.util.ArrayList<String>();
            for(int i = 0; i < columnNames.length; ++i) {
                if(!Sport.current().hides(i)) {
                    columnsInUse.add(columnNames[i]);
                }
            }
            final String[] options = columnsInUse.toArray(new String[0]);
            for(int i = 0; i<nextLine.length; i++)
            {
              ImportSelectDialog dialog = new ImportSelectDialog(getFrame(), true, nextLine[i], options);
              dialog.setVisible(true);
              if( dialog.getReturnStatus() >= 0 )
              {
                csvMap.put( options[dialog.getReturnStatus()], i );
              }
            }
          }
          else
          {
            if(CsvUtil.isBlank(nextLine)) {
              continue;
            }
            // Unlicensed installs stop the import once the table has 20 rows; the rows already
            // added stay.
            if( !registered && runnerTable.getRowCount() >= 20)
            {
              JOptionPane.showMessageDialog(null, "You will need to purchase the full version to import any more participants.", "Trial Limit Reached!", JOptionPane.WARNING_MESSAGE);
              return;
            }
            AddNewRunner(GetCSVString(nextLine, columnNames[ColumnIndex.LASTNAME.ordinal()], csvMap),
                         GetCSVString(nextLine, columnNames[ColumnIndex.FIRSTNAME.ordinal()], csvMap),
                         GetCSVString(nextLine, columnNames[ColumnIndex.EVENT.ordinal()], csvMap),
                         GetCSVString(nextLine, columnNames[ColumnIndex.EMAIL.ordinal()], csvMap),
                         GetCSVString(nextLine, columnNames[ColumnIndex.BIRTHDAY.ordinal()], csvMap),//birthday
                         GetCSVString(nextLine, columnNames[ColumnIndex.SEX.ordinal()], csvMap),//SEX.ordinal()
                         GetCSVString(nextLine, columnNames[ColumnIndex.BIB_NUMBER.ordinal()], csvMap), //BIB_NUMBER.ordinal()
                         GetCSVString(nextLine, columnNames[ColumnIndex.SHIRT_SIZE.ordinal()], csvMap), //shirt
                         GetCSVString(nextLine, columnNames[ColumnIndex.PAID.ordinal()], csvMap), //PAID.ordinal()
                         GetCSVString(nextLine, columnNames[ColumnIndex.WAIVER.ordinal()], csvMap), //WAIVER.ordinal()
                         GetCSVString(nextLine, columnNames[ColumnIndex.ADDRESS_LINE_1.ordinal()], csvMap), //address1
                         GetCSVString(nextLine, columnNames[ColumnIndex.ADDRESS_LINE_2.ordinal()], csvMap), //address2
                         GetCSVString(nextLine, columnNames[ColumnIndex.CITY.ordinal()], csvMap), //city
                         GetCSVString(nextLine, columnNames[ColumnIndex.STATE.ordinal()], csvMap), //state
                         GetCSVString(nextLine, columnNames[ColumnIndex.ZIPCODE.ordinal()], csvMap), //zip
                         GetCSVString(nextLine, columnNames[ColumnIndex.PHONE.ordinal()], csvMap), //phone
                         GetCSVString(nextLine, columnNames[ColumnIndex.TEAM.ordinal()], csvMap), //team
                         java.util.UUID.randomUUID().toString(), //UUID
                         GetCSVString(nextLine, columnNames[ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()], csvMap), //start time offset
                         GetCSVString(nextLine, columnNames[ColumnIndex.COUNTER.ordinal()], csvMap)); //Counter
            // AddNewRunner appended the runner, so it is the last model row.
            int rn = allRunnersTableModel.getRowCount() - 1;
            //the imported age is only used when no birthday is given
            String age = GetCSVString(nextLine, columnNames[ColumnIndex.AGE.ordinal()], csvMap).trim();
            boolean hasBirthday = !GetCSVString(nextLine, columnNames[ColumnIndex.BIRTHDAY.ordinal()], csvMap).trim().isEmpty();
            // For example, a record with age 34 and no birthday stores 34; when a birthday is
            // present, the age AddNewRunner worked out is kept.
            if( !age.isEmpty() && !hasBirthday && !Sport.current().hides(ColumnIndex.AGE) ) {
              allRunnersTableModel.setValueAt(age, rn, ColumnIndex.AGE.ordinal());
            }
            // A new event or team name from the file is added to the race settings; the offsets
            // window gets the updated race types only when AddRaceType reports an addition.
            if( !GetCSVString(nextLine, columnNames[ColumnIndex.EVENT.ordinal()], csvMap).isEmpty() )
              if( raceSettings.AddRaceType( GetCSVString(nextLine, columnNames[ColumnIndex.EVENT.ordinal()], csvMap)) )
                startTimeOffsetsFrame.UpdateRaceTypes( raceSettings.GetRaceTypes() );
            if( !GetCSVString(nextLine, columnNames[ColumnIndex.TEAM.ordinal()], csvMap).isEmpty() )
            raceSettings.AddTeam( GetCSVString(nextLine, columnNames[ColumnIndex.TEAM.ordinal()], csvMap) );
          }
          // After the first record every record is treated as data.
          newHeaderMode = false;
        }
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(mainPanel, "The import stopped, the file could not be read:\n" + ex.getMessage(), "Import", JOptionPane.ERROR_MESSAGE);
        }
    }

  public void UpdateTabTitle(String text, filteredRunnerViewPanel frvp)
  {
    // The panel must still be in the tabbed pane, since indexOfComponent gives -1 otherwise.
    runnersTabbedPane.setTitleAt(runnersTabbedPane.indexOfComponent(frvp), text);
  }

  /**
   * Left-pads a place number with zeros to a width chosen from the participant count, so places
   * sort correctly as text. With 50 runners the width is 3, so place 7 becomes 007 and place 42
   * becomes 042; with 5000 runners the width is 4, giving 0007. Places of 100000 or more get no
   * zeros.
   */
  public String GetPlaceString(int place){
        int numDigits = 1;
        int numPlaces = GetAllRunnersTableModel().getRowCount();
        if(numPlaces < 99){
            numDigits = 2;
        }
        if(numPlaces < 999){
            numDigits = 3;
        }else if(numPlaces < 9999){
            numDigits = 4;
        }else if(numPlaces < 99999){
            numDigits = 5;
        }else{
            numDigits = 6;
        }

        int numZeros = 0;
        String placeStr = "";
        if(place < 10){
            numZeros = numDigits - 1;
        }else if(place < 100){
            numZeros = numDigits - 2;
        }else if(place < 1000){
            numZeros = numDigits - 3;
        }else if(place < 10000){
            numZeros = numDigits - 4;
        }else if(place < 100000){
            numZeros = numDigits - 5;
        }
        for(int i = 0; i < numZeros; i++){
            placeStr = placeStr.concat("0");
        }
        return placeStr.concat(String.valueOf(place));
    }

  public void RefreshFilterViews(){
    // Refreshes every division tab from the main model and notifies the live results; most model
    // changes in this class end with this call.
    for(int i=0; i<filteredViewsMap.size(); i++)
    {
      filteredViewsMap.get(i).RefreshTableView();
    }
    LiveResults.changed();
  }

  public void RefreshFinishOrders(){
    // Same loop, refreshing only the finish order of each division tab.
    for(int i=0; i<filteredViewsMap.size(); i++)
    {
      filteredViewsMap.get(i).RefreshFinishOrder();
    }
    LiveResults.changed();
  }

    /**
     * Updates the status message bar for web server messages.
     */
    public void SetWebStatus(final String message) {
        // A null message clears the label. Any non-empty message is also set as the tooltip, so a
        // long message can still be read in full.
        statusMessageLabel.setText(message == null ? "" : message);
        statusMessageLabel.setToolTipText(message == null || message.isEmpty()
                ? null
                : message);
    }

    public File GetLastSheetFolder() {
        return lastSheetFolder;
    }

    /**
     * @return always true; the program always reports itself as registered.
     */
    public boolean IsRegistered() {
        return true;
    }

    private void Reinitialize() {
        // Empties the current race so a new one can be loaded or created. The settings are reset,
        // every tab between the all-runners tab and the last (search) tab is removed, the search
        // and main rows are removed, the side tables and clock results are cleared and the undo
        // history is dropped.
        LiveResults.raceOpened(this);
        raceSettings.Reinitialize();
        // The search tab returns to index 1, because the loop below removes every division tab in
        // front of it.
        searchTabIndex = 1;

        while (runnersTabbedPane.getComponentCount() > 2) {
            runnersTabbedPane.remove(1);
        }
        while (searchRunnersModel.getRowCount() > 0) {
            searchRunnersModel.removeRow(0, false);
        }
        while (allRunnersTableModel.getRowCount() > 0) {
            allRunnersTableModel.removeRow(0, false);
        }

        filteredViewsMap.clear();
        searchIndexMap.clear();
        searchBoxTextField.setText("");
        statusLabel.setText("");
        // The old race's volunteers, receipts, sponsors, clock times and undo history go too.
        myVolunteerTable.ClearTable();
        myRcptTable.ClearTable();
        mySponsorTable.ClearTable();
        raceClock.GetTimeTable().RemoveAll();
        // Dropping the undo history keeps an undo from reaching rows of the previous race.
        undoManager.discardAllEdits();
    }

    public int BibNumberToRowNumber(String bibNumber) {
        // The first row whose bib equals the text, ignoring case, wins when bibs repeat.
        for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
            if (bibNumber.equalsIgnoreCase(String.valueOf(allRunnersTableModel.getValueAt(i, ColumnIndex.BIB_NUMBER.ordinal())))) {
                return i;
            }
        }
        // -1 means no runner has this bib, as with doesUuidExist.
        return -1;
    }

    public void AutoSaveTemporaryFile( ) {
        File tempFile;
        try {
            // Each call writes a full copy to a new temp file with savingCopy raised, so the
            // recent list and the unsaved flag are left alone. The file is kept and its path
            // printed; a file that cannot be created is ignored, while a write error inside DoSave
            // still shows DoSave's message.
            tempFile = File.createTempFile("_madtown", ".autosave");
            savingCopy = true;
            try {
                DoSave(tempFile);
            } finally {
                savingCopy = false;
            }
            System.out.println( "Saved " + tempFile.getAbsolutePath() );
        } catch( IOException ignored ) {
            // autosave failures are silently ignored
        }
    }

    /**
     * Save the race data to a csv file
     *
     * @param file
     */
    public void DoSave(File file) {
        // The path is recorded in the recent list before writing, unless this is a temporary copy.
        if (!savingCopy) {
            AddToSaveTable(file.getAbsolutePath(), raceSettings.GetRaceName());
        }

        // File layout in order: ~NAME~, ~DIRECTOR~, ~RACEDATE~, ~SHIRTS~, ~RACES~, ~OFFSETS~,
        // ~TEAMS~ and ~SCORING~, one comma-separated row per runner, then the ~VOLUNTEER~,
        // ~RECEIPT~, ~SPONSOR~ and ~FILTER~ lines, one ~TABLEVIEW~ line and the ~RESULT~ lines.
        // Commas inside runner values become spaces so DoLoad can split the rows on commas.
        try (FileWriter fw = new FileWriter(file)) {

            //write header out: name, director, race date, sizes, races, offsets, teams, scoring
            fw.write("~NAME~" + raceSettings.GetRaceName().replace(',', ' ') + "\n");
            fw.write("~DIRECTOR~" + raceSettings.GetRaceDirectorName().replace(',', ' ') + "\n");
            fw.write("~RACEDATE~" + raceSettings.GetRaceDate().replace(',', ' ') + "\n");
            fw.write("~SHIRTS~");
            for (int i = 0; i < raceSettings.GetShirtSizes().length; i++) {
                fw.write(String.valueOf(raceSettings.GetShirtSizes()[i]));
                // For example, size M with 12 runner shirts and 3 volunteer shirts is written
                // M%12%3.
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
            // One offset per race type, in the same order and with the same separator, so DoLoad
            // pairs them with the types by position.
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
            // Significant count, maximum counters and hosted-by with tildes and commas replaced by
            // spaces, followed directly by whatever RaceFormat.scoringFields returns.
            fw.write("~SCORING~" + RaceSettings.getSignificant()
                    + "~" + raceSettings.GetMaxCounters() + "~" + raceSettings.GetHostedBy().replace('~', ' ').replace(',', ' ')
                    + RaceFormat.scoringFields() + '\n');

            //write runner data out
            for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
                for (int j = 0; j < allRunnersTableModel.getColumnCount(); j++) {
                    // Each cell is written through String.valueOf, so a null cell is saved as the
                    // text null and a Date as its toString text; DoLoad reads both back as
                    // strings.
                    fw.write(String.valueOf(allRunnersTableModel.getValueAt(i, j)).replace(',', ' '));
                    if (j + 1 < allRunnersTableModel.getColumnCount()) {
                        fw.write(',');
                    }
                }
                fw.write('\n');
            }
            int i, j;
            for (i = 0; i < myVolunteerTable.GetRowCount(); i++) {

                // Side-table rows: the tag, then each value followed by ~, so the line ends with a
                // ~ whose empty trailing field DoLoad's split drops.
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
                // Filter line: name, event filter string, minimum and maximum age, then BOTH,
                // FEMALE, MALE or NONE from the panel's two sex flags.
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
                    // Each result cell is followed by <<>>, the separator DoLoad splits on.
                    fw.write(raceClock.GetTimeTable().getValueAt(i, j) + "<<>>");

                }
                fw.write('\n');
            }

            //close
            fw.close();
            // Only a save of the race itself clears the unsaved flag.
            if (!savingCopy) {
                unsavedChanges = false;
                statusLabel.setText("");
            }
        } catch (IOException ie) {
            JOptionPane.showMessageDialog(mainPanel, "The race was not saved:\n" + ie.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void AddVolunteerFromWeb(Object[] values) {
        // Adds a volunteer row received from the web to the volunteer table.
        myVolunteerTable.AddRow(values);

    }

    private void DoExport(File file) {
        //export the runner table as is to a cleaner table format
        try (FileWriter fw = new FileWriter(file)) {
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
        } catch (IOException ie) {
            JOptionPane.showMessageDialog(mainPanel, "The runners could not be exported:\n" + ie.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes a value into the runners table only when the active sport shows
     * that column.
     */
    private void SetIfShown(Object value, int row, ColumnIndex col) {
        if (!Sport.current().hides(col)) {
            allRunnersTableModel.setValueAt(value, row, col.ordinal());
        }
    }

    /**
     * Updates the table model and appropriate views when the Add Runner button
     * is pressed
     */
    private void DoRegisterRunner() {
        // The sport is read once so the whole registration uses the same set of hidden columns.
        final Sport sport = Sport.current();
        // Age is derived from the birthday only when the sport shows the birthday.
        boolean birthdayShown = !sport.hides(ColumnIndex.BIRTHDAY);

        String age;
        if (birthdayShown) {
            //calculate age based on dob & race date
            String[] raceDate = raceSettings.GetRaceDate().split("/");
            GregorianCalendar prCal = new GregorianCalendar(Integer.valueOf(raceDate[2]),
                    Integer.valueOf(raceDate[0]) - 1, Integer.valueOf(raceDate[1]));
            Date raceDay = prCal.getTime();
            String[] birthday = regFrame.GetBirthday().split("/");
            GregorianCalendar cal = new GregorianCalendar(
                    Integer.valueOf(birthday[2]), Integer.valueOf(birthday[0]) - 1, Integer.valueOf(birthday[1]));
            Date dob = cal.getTime();
            // By default the age is the whole number of years from dateDifference. With race age
            // switched on it is the race year minus the birth year, so someone born in the last
            // month of one year and racing in the first month of the next gets race age 1 and
            // actual age 0.
            age = String.valueOf(dateDifference(raceDay, dob));
            //race age: race year minus birth year
            if (RaceFormat.raceAge()) {
                int raceYear = Integer.valueOf(raceSettings.GetRaceDate().split("/")[2].trim());
                age = String.valueOf(raceYear - Integer.valueOf(birthday[2].trim()));
            }
        } else {
            // No DOB: keep the age the user typed.
            age = regFrame.GetAgeText();
        }

        // A new runner whose birthday was never entered gets no age and no birthday.
        boolean birthdayNotEntered = birthdayShown && !editMode && !regFrame.IsBirthdayChanged();
        if (birthdayNotEntered) {
            age = "";
        }
        //add record
        if (!editMode) {
            // Row in ColumnIndex order up to COUNTER. Waiver and paid are stored as the frame's
            // values here, not the True/False strings AddNewRunner writes, and a counter is stored
            // as X.
            final Object[] newRow = {
                regFrame.GetLastName(),
                regFrame.GetFirstName(),
                regFrame.GetSex(),
                age,
                (birthdayNotEntered ? "" : regFrame.GetBirthday()), //birthday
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
            // The loop covers newRow only, which ends at COUNTER.
            for (int i = 0; i < newRow.length; i++) {
                if (sport.hides(i)) {
                    newRow[i] = (typedRow[i] != null) ? typedRow[i] : "";
                }
            }
            allRunnersTableModel.addRow(newRow);
        } else if (editRow >= 0) {
            // Edit mode ends before the writes below.
            editMode = false;
            allRunnersTableModel.setValueAt(regFrame.GetLastName(), editRow, ColumnIndex.LASTNAME.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetFirstName(), editRow, ColumnIndex.FIRSTNAME.ordinal());
            allRunnersTableModel.setValueAt(regFrame.GetSex(), editRow, ColumnIndex.SEX.ordinal());
            //only update age & DOB if no DOB is set yet or the birthday was changed
            Object currDob = allRunnersTableModel.getValueAt(editRow, ColumnIndex.BIRTHDAY.ordinal());

            boolean hasDob = (currDob != null) && !String.valueOf(currDob).trim().isEmpty();
            // For example, editing only the name of a runner with a stored birthday keeps the
            // stored age and birthday; changing the birthday, or a sport without a birthday
            // column, writes the newly worked-out age.
            if (!birthdayShown || !hasDob || regFrame.IsBirthdayChanged()) {
                SetIfShown(age, editRow, ColumnIndex.AGE);
                SetIfShown(regFrame.GetBirthday(), editRow, ColumnIndex.BIRTHDAY);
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

            // The counter is written as X or empty whatever the sport.
            allRunnersTableModel.setValueAt(regFrame.IsCounter() ? "X" : "", editRow, ColumnIndex.COUNTER.ordinal());
            editRow = -1;
            // Search rows are rebuilt so an edit started from the search tab shows there too.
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
        // Removes the panel from the division list and from the tabbed pane and moves the search
        // tab index back one. The count stays right only for panels that were inserted in front of
        // the search tab.
        filteredViewsMap.remove(c);
        runnersTabbedPane.remove(c);
        searchTabIndex--;
    }

    /**
     * Creates a new filtered table view based on the criteria selected
     */
    private void CreateNewFilterTab() {
        // Builds a division tab from the division creator's choices and inserts it in front of the
        // search tab. Unlike AddDivisionTab, it neither refreshes the new view nor marks the race
        // as changed.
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

                if (((filteredRunnerViewPanel) evt.getComponent()).doRemoveSelf()) {
                    RemoveTab(evt.getComponent());
                }
            }
        });
        filteredViewsMap.add(filteredRunnerTableView);
        runnersTabbedPane.insertTab(raceDivisionCreator.GetDivisionName(),
                null, filteredRunnerTableView, "", searchTabIndex);

        runnersTabbedPane.validate();

        searchTabIndex++;
    }

    public EventTimeOffsetsGUI GetStartTimeOffsetsFrame() {
        return startTimeOffsetsFrame;
    }

    private void MarkUnsavedChanges() {
        // Same effect as MarkUnsaved.
        unsavedChanges = true;
        statusLabel.setText("**Unsaved Changes**");
    }

    /**
     * Show the computed team scores window.
     */
    public void ShowTeamScores() {
        // The scores window is created on first use and reused afterwards.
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
        // The dialog returns true for a confirmed change; only then is the race marked as changed
        // and an open scores window refreshed.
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
            // Choosing Cancel or closing this dialog returns without writing anything.
            Object[] options = {"Provisional", "Final", "Cancel"};
            int choice = JOptionPane.showOptionDialog(getFrame(),
                "Provisional: the race is still running. Racers without a time are left blank\n"
                + "and scored as not finished.\n\n"
                + "Final: the race is over. Racers marked DNF stay DNF; racers without a time are marked DNS.",
                "Results Sheet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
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

        // The file name is the race name plus the label, with characters not allowed in Windows
        // file names replaced by spaces; a race named A/B gives A B Final Results.
        String base = (raceSettings.GetRaceName() + label)
                .replaceAll("[\\\\/:*?\"<>|]", " ").trim();

        // Which file format? The workbook, or a PDF.
        Boolean wantPdf = ChooseSheetFormat(start ? "Start Sheet" : "Results Sheet");
        if (wantPdf == null) {
            return; // cancelled
        }
        String extension = wantPdf ? "pdf" : "xlsx";

        // The chooser opens in the folder of the last sheet saved this session; a null folder
        // gives the chooser's default folder.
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
        // The extension check ignores case, so a name like Race.PDF is kept as it is.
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
        // The folder is remembered only after the replace check has passed.
        lastSheetFolder = file.getParentFile();

        // The sheet data is built after the file has been chosen, so it reflects the model at that
        // moment.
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
        // Warnings from the builder are listed only for results sheets.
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
            WebFinal.offerAfterExport(this, file, meet);
        }
    }
    public Boolean ChooseSheetFormat(String sheetName) {
        // Asks for a workbook or a PDF and returns true for PDF, false for workbook, or null when
        // the dialog is cancelled or closed. The preselected button is the format chosen earlier
        // this session or, without one, PDF when ExcelCheck finds no spreadsheet program
        // installed. A choice is remembered only when it is not cancelled.
        boolean excelInstalled = ExcelCheck.installed();
        boolean dflt = (sheetFormatPdf != null) ? sheetFormatPdf : !excelInstalled;
        String[] options = {"Excel (.xlsx)", "PDF (.pdf)", "Cancel"};
        int choice = JOptionPane.showOptionDialog(getFrame(),
                "Save the " + sheetName.toLowerCase() + " as:\n\nExcel: opens in Microsoft Excel (or another spreadsheet program)."
                        + "\nPDF: the same layout; opens in any web browser or PDF reader. Use this if the PC doesn't have Excel."
                        + (excelInstalled ? "" : "\n\nMicrosoft Excel wasn't found on this PC."),
                sheetName, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[dflt ? 1 : 0]);
        if (choice == 0 || choice == 1) {
            sheetFormatPdf = (choice == 1); // Excel or PDF picked, we will remember this picked format for the rest of the session
        } else {
            return null;
        }
        return sheetFormatPdf;
    }

    public XTableColumnModel GetTableColumnModel() { return allRunnersColumnModel; }
    public boolean[] GetColumnFilterArray() { return myTableColumnFilter; }
    public String[] GetColumnNames() { return columnNames; }

    public void InitializeColumnView() {
        Sport sport = Sport.current();
        // getColumnByModelIndex finds a column even while it is hidden, so every column can be
        // shown again.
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
        // The new sport is set before ApplySport reads it.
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
            // The shooting and penalties item shows when either column is shown; pursuit starts
            // need SHOOTING and relay teams need RELAY_MEMBERS.
            shootingMenuItem.setVisible(!sport.hides(ColumnIndex.PENALTY) || !sport.hides(ColumnIndex.SHOOTING));
            pursuitMenuItem.setVisible(!sport.hides(ColumnIndex.SHOOTING));
            relayMenuItem.setVisible(!sport.hides(ColumnIndex.RELAY_MEMBERS));
        }
        // The columns follow the sport first, then the registration frame, settings and clock
        // receive it, and the title is rebuilt last.
        InitializeColumnView();
        regFrame.SetSport(sport);
        raceSettings.SetSport(sport);
        raceClock.SetSport(sport);
        UpdateTitle();
    }

    /** Rebuild the window title from app name + race + sport + registration. */
    private void UpdateTitle() {
        // For example, a race named Town Run in a sport other than FULL on a trial install gives
        // appTitle - Town Run [sport label] ** Free Trial **.
        String title = appTitle;
        if (raceSettings != null && raceSettings.GetRaceName() != null
                && !raceSettings.GetRaceName().isEmpty()) {
            title += " - " + raceSettings.GetRaceName();
        }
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
        // The count includes the all-runners tab and the search tab.
        return runnersTabbedPane.getTabCount();
    }
    public String GetTabTitle(int i) {
        return runnersTabbedPane.getTitleAt(i);
    }
    public int GetMyTab(filteredRunnerViewPanel view) {
        // Finds a division panel by identity and returns its list position plus one for the
        // all-runners tab. It returns 0 when the panel is not found, which is also the all-runners
        // tab's index.
        for (int i=0; i < filteredViewsMap.size(); i++) {
            if (filteredViewsMap.get(i) == view) return i+1; // tab 0 is the full data view...
        }
        return 0;
    }
    public UndoableTableModel GetTableModelFromTab(int tabIndex) {
        // Tab 0 gives the main model and tabs 1 to n the division models; the search tab and any
        // index beyond it give null.
        if (tabIndex == 0) {
            return allRunnersTableModel;
        }
        if (tabIndex - 1 < filteredViewsMap.size()) {
            return filteredViewsMap.get(tabIndex - 1).GetTableModel();
        }
        return null;
    }
}
