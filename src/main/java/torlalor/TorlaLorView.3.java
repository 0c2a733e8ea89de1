package torlalor;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import torlalor.multisport.HelpGuide;
import torlalor.multisport.PursuitStarts;
import torlalor.multisport.RaceFormatDialog;
import torlalor.multisport.RelayTeamsDialog;
import torlalor.multisport.ReportsMenu;
import torlalor.multisport.ShootingDialog;
import torlalor.theme.ThemeKit;
import torlalor.web.WebFinal;

/**
 *  TorlaLorView
 *  The main interactive view of the application.
 */
public class TorlaLorView extends FrameView
{
    /**
     * Holds one radio item per Sport, filled by the Sport menu loop in initComponents. EnumMap
     * iterates in Sport declaration order.
     */
    private final java.util.Map<Sport, JRadioButtonMenuItem> versionItems =
            new java.util.EnumMap<>(Sport.class);

    /**
     * The multisport items are fields, unlike the other items built inline in initComponents, so
     * they stay reachable after it returns.
     */
    private JMenuItem raceFormatMenuItem;

    private JMenuItem shootingMenuItem;

    private JMenuItem pursuitMenuItem;

    private JMenuItem relayMenuItem;

   
    /**
     * Both models are final and must be set before initComponents runs, because it installs them
     * on runnerTable and searchTable.
     */
    private final UndoableTableModel allRunnersTableModel;
    private final UndoableTableModel searchRunnersModel; 
   
    private JButton addRunnerButton;
    private JMenuItem addRunnerMenuItem;
    private JMenuItem assignBibMenuItem;
    private JButton createRaceGroup;
    private JButton deleteRunnerButton;
    private JMenuItem deleteRunnerMenuItem;
    private JMenuItem downloadCSVImportMenuItem;
    private JButton editButton;
    private JMenu editMenu;
    private JMenuItem editTableViewMenuItem;
    private JMenuItem emailNotificationMenuItem;
    private JMenu eventCowServerLoad;
    private JMenuItem exportMenuItem;
    private JButton genTestButton;
    private JMenuItem generateReportItem;
    private JMenuItem importMenuItem;
    private JMenuItem jMenuItem1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JPopupMenu.Separator jSeparator10;
    private JPopupMenu.Separator jSeparator11;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JPopupMenu.Separator jSeparator7;
    private JPopupMenu.Separator jSeparator8;
    private JPopupMenu.Separator jSeparator9;
    private JMenuItem loadMenuItem;
    private JPanel mainPanel;
    private JMenuItem manageReceiptsMenuItem;
    private JMenuItem manageSponsorMenuItem;
    private JMenuItem manageVolunteerMenuItem;
    private JMenuItem manualResultEntry;
    private JMenuBar menuBar;
    private JMenuItem newMenuItem;
    private JMenuItem postResultsOnlineMenuItem;
    private JMenuItem printMenuItem;
    private JProgressBar progressBar;
    private JMenu purchaseMenu;
    private JMenuItem raceMenuItem;
    private JMenuItem raceViewMenuItem;
    private JMenu recentMenu;
    private JMenuItem redoMenuItem;
    private JMenuItem registerMenuItem;
    private JButton resultsButton;
    private JTable runnerTable;
    private JTabbedPane runnersTabbedPane;
    private JMenuItem saveAsMenuItem;
    private JButton saveButton;
    private JMenuItem saveMenuItem;
    private JMenuItem searchAndReplaceMenuItem;
    private JTextField searchBoxTextField;
    private JLabel searchLabel;
    private JTable searchTable;
    private JMenuItem setEventTimeOffsetsMenuItem;
    private JButton startRaceButton;
    private JLabel statusAnimationLabel;
    private JLabel statusLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JMenuItem syncOnlineMenuItem;
    private JMenu toolsMenu;
    private JMenuItem tshirtManagement;
    private JMenuItem undoMenuItem;
    private JMenuItem viewRaceResultsMenuItem;
    private JButton webImportButton;
    private JButton webResultsButton;
    private JButton startSheetButton;
    private JButton resultsSheetButton;
    

    
    private static TorlaLorView current;

    

    /**
     * initComponents
     * Initialize the GUI
     */
    private void initComponents()
    {

        // Creates every component first. Then it sets resources, listeners and layouts, and
        // finally hands the main panel, menu bar and status panel to FrameView.
        mainPanel = new javax.swing.JPanel();
        runnersTabbedPane = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        runnerTable = new javax.swing.JTable();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        searchTable = new javax.swing.JTable();
        // jPanel1 is created as a ThemeKit.GradientBar but is held and laid out as a plain JPanel
        // toolbar.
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
        // The application framework identifies components by the names given with setName, for
        // example when saving and restoring window state. These names should stay unique and
        // unchanged.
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

        // runnerTable and searchTable each get their own final model. Both models must already be
        // assigned when initComponents runs.
        runnerTable.setModel(allRunnersTableModel);
        runnerTable.setDoubleBuffered(true);
        runnerTable.setName("runnerTable"); // NOI18N
        runnerTable.setSelectionBackground(resourceMap.getColor("runnerTable.selectionBackground")); // NOI18N
        // Row selection is limited to one row here, and the column model is limited further down.
        // Together they keep the selection to a single row and column.
        runnerTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // A JTable fires this for every bound property, for example "tableCellEditor" when cell
        // editing starts and when it stops. runnerTablePropertyChange therefore receives far more
        // than edit events.
        runnerTable.addPropertyChangeListener(new java.beans.PropertyChangeListener()
        {
            public void propertyChange(java.beans.PropertyChangeEvent evt)
            {
                runnerTablePropertyChange(evt);
            }
        });
        runnerTable.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyTyped(java.awt.event.KeyEvent evt)
            {
                runnerTableKeyTyped(evt);
            }
        });
        jScrollPane1.setViewportView(runnerTable);

        // Limits column selection to one column, matching the single-row mode set on the table
        // above.
        runnerTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The scroll pane fills the tab with a container gap on each side. It prefers 780 × 570 px
        // and can grow without limit, and the search tab uses the same sizes.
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

        // Added first, so the all-runners panel is tab index 0 and the search panel added below
        // becomes index 1.
        runnersTabbedPane.addTab(resourceMap.getString("jPanel2.TabConstraints.tabTitle"), jPanel2); // NOI18N

        jPanel3.setBackground(resourceMap.getColor("jPanel3.background")); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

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
        // Only this button sets an action command from resources. The other buttons fall back to
        // the default command, which is their text.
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
        // Only the edit button hides its border; the other toolbar buttons keep theirs.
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
        // Both key events are handled. keyTyped arrives before the typed character is inserted, so
        // the field text there is still the old value. keyReleased comes after the document has
        // been updated, so code that must see the new text has to run there.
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

        // This button and resultsSheetButton show only an icon and tooltip, with no text from the
        // resource map.
        startSheetButton.setIcon(resourceMap.getIcon("startSheetButton.icon")); // NOI18N
        startSheetButton.setToolTipText(resourceMap.getString("startSheetButton.toolTipText")); // NOI18N
        startSheetButton.setName("startSheetButton"); // NOI18N
        startSheetButton.addActionListener(new java.awt.event.ActionListener()
        {
           public void actionPerformed(java.awt.event.ActionEvent evt)
           {
              // true exports the start sheet and false the results sheet. The "Export Start Sheet"
              // and "Export Results Sheet" File menu items make the same two calls.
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
              // false selects the results sheet, matching exportResultsItem in the File menu.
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
        // The buttons have fixed widths of 40 to 44 px. The single gap before genTestButton can
        // grow from 25 px to Short.MAX_VALUE, so it takes all spare width. This keeps the test
        // button, search label and 234 px search box pinned to the right edge with a 14 px margin.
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
        // The toolbar buttons stretch to the bar's height. The search field sits below a container
        // gap at a fixed 20 px, bottom-aligned with its label. genTestButton alone has a 41 px
        // preferred height.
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

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Both rows span the full width; 805 px is only the tabbed pane's preferred width.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(runnersTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 805, Short.MAX_VALUE)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The toolbar is fixed at 50 px tall. The tabbed pane takes all remaining height,
        // preferring 620 px.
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

        // This label is a fixed string rather than a resource-map value, so resource files do not
        // change it. The same holds for the other items built inline in this method.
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

        JMenuItem publishFinalItem = new JMenuItem("Publish Final Results To Web...");
        publishFinalItem.setName("publishFinalMenuItem");
        publishFinalItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Inside the anonymous ActionListener, plain this would be the listener, so the
                // outer view is passed explicitly.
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
        // "quit" and "showAboutBox" must match action names in that map.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getActionMap(TorlaLorView.class, this);
        // setAction takes the text, icon, tooltip and enabled state from the framework's "quit"
        // action, which is why this item gets no setText. The action also becomes a listener, so a
        // click reaches both the quit action and exitMenuItemActionPerformed below.
        exitItem.setAction(actionMap.get("quit")); // NOI18N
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

        // Ctrl+Z and Ctrl+Y trigger undo and redo through these accelerators even while the Edit
        // menu is closed.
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
        // ReportsMenu builds its own entry, which is placed between the relay and pursuit items.
        toolsMenu.add(ReportsMenu.create(this));
        pursuitMenuItem = new JMenuItem("Pursuit Starts From Sprint Results...");
        pursuitMenuItem.setName("pursuitMenuItem");
        pursuitMenuItem.addActionListener(evt -> PursuitStarts.show(this));
        toolsMenu.add(pursuitMenuItem);
        // The sport edition is selected at runtime from this menu.
        JMenu sportMenu = new JMenu("Sport");
        sportMenu.setName("sportMenu");
        // The group allows only one sport item to be selected at a time.
        ButtonGroup sportGroup = new ButtonGroup();
        for (Sport ed : Sport.values())
        {
            // The name is "sport_" plus the constant name, for example "sport_FULL", so each
            // item's name is unique.
            JRadioButtonMenuItem vmi = new JRadioButtonMenuItem(ed.getLabel());
            vmi.setName("sport_" + ed.name());
            // setSelected changes the button model without firing an ActionEvent, so marking the
            // current sport here never calls SetSport while the menu is being built. Only a user
            // click, or doClick, reaches the listener.
            vmi.setSelected(ed == Sport.current());
            vmi.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    // The enhanced-for variable is a new, effectively final binding on each pass,
                    // so each listener captures its own Sport. Clicking the "sport_FULL" item
                    // calls SetSport(Sport.FULL), not the sport from the last loop pass.
                    TorlaLorView.this.SetSport(ed);
                }
            });
            // ButtonGroup.add keeps an already selected button as the group's selection, so adding
            // after setSelected is fine. Because Sport.current() equals exactly one constant,
            // exactly one item starts selected.
            sportGroup.add(vmi);
            sportMenu.add(vmi);
            // The separators follow FULL and SNOWBOARDING in Sport declaration order, so
            // reordering the constants moves these dividers with them.
            if (ed == Sport.FULL || ed == Sport.SNOWBOARDING)
            {
                sportMenu.addSeparator();
            }
            // Each sport maps to the one radio item built for it on this pass. EnumMap keeps
            // entries in Sport declaration order.
            versionItems.put(ed, vmi);
        }
        toolsMenu.add(sportMenu);
        menuBar.add(toolsMenu);
        
        
        // The menu title is a fixed string and the menu gets no items. Clicks are handled through
        // a mouse listener instead.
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
        // The guide item goes at the top of Help, separated from the register item that follows
        // it.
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
                CheckForUpdates(true);
            }
        });
        helpMenu.add(updatesItem);

        // Like exitItem, this item takes its text and behaviour from the "showAboutBox" action, so
        // it has no listener of its own.
        aboutItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);
        
        purchaseMenu.setText(resourceMap.getString("purchaseMenu.text")); // NOI18N
        purchaseMenu.setName("purchaseMenu"); // NOI18N
        // No items are added to this menu here. It reacts to a mouse click and also has an action
        // listener.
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
        // The progress bar is a fixed 122 px at the right edge, with at least 683 px of gap to its
        // left. The separator spans the full width and prefers 805 px, matching the main panel.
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
        // A fixed 20 px gap sits above the labels and the separator is 2 px high. A flexible gap
        // then pushes the 23 px progress bar to the bottom of the panel.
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

        // The finished main panel, menu bar and status panel are handed to FrameView only after
        // everything is built and wired, which installs them into the view's frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }
}
