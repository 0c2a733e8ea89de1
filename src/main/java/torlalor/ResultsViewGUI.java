/*
 * Frame that shows the results panel in a scroll pane, above a toolbar with print, refresh and
 * exit buttons and a spinner that limits how many places are shown per event. The spinner's value
 * passes to the panel through CalculateResults. The tab choice passes through
 * SetTabToRenderResults. Both only change panel state that is read on the next paint. The print
 * button opens a new PrinterJob's dialog and prints the panel through its own Printable, with
 * errors shown in a message box.
 */
package torlalor;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import torlalor.theme.ThemeKit;

/*
 *
 * Window showing the race results, drawn by a ResultsGraphicsPanel, with
 * printing support.
 *
 */
public class ResultsViewGUI extends javax.swing.JFrame {
    TorlaLorView _raceViewPtr;
    PrinterJob job;    
	/**
	 * _raceViewPtr must be set before initComponents, because the results panel is built there
	 * with it.
	 */
	public ResultsViewGUI(TorlaLorView rt) {
        _raceViewPtr = rt;
        job = PrinterJob.getPrinterJob();
        // This Printable prints page 0 only, by painting the panel straight onto the page
        // graphics, and reports no further pages.
        job.setPrintable(new Printable() {
        	public int print(Graphics g, PageFormat pf, int pi) {
        		// _graphicsPanel is read when a page is printed, not here, so creating it later in
        		// initComponents is in time.
        		if (pi==0) { _graphicsPanel.print(g); return PAGE_EXISTS; }
                else return NO_SUCH_PAGE;
        	}
        });
        initComponents();
        setLocationRelativeTo(null);
        // Set after initComponents, so it replaces the title loaded from the resource map.
        setTitle("View Results");
        setIconImages(ThemeKit.appIcons());
        // Fires the spinner's change listener, so the panel starts out limited to the top 3 places
        // per event.
        topSpinner.setValue(3);
    }


    /*Tells the graphics panel that it should render the tab specified */
    public void SetTabToRenderResults(int tab)
    {
        ((ResultsGraphicsPanel)_graphicsPanel).SetTabToRender(tab);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {

        exitButton = new javax.swing.JButton();
        printButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Built with the view pointer, which the constructor assigned before calling
        // initComponents.
        _graphicsPanel = new ResultsGraphicsPanel(_raceViewPtr);
        jPanel1 = new javax.swing.JPanel();
        topSpinner = new javax.swing.JSpinner();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        refreshButton = new javax.swing.JButton();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getResourceMap(ResultsViewGUI.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        // The window has a fixed size; the results are reached by scrolling instead.
        setResizable(false);

        exitButton.setIcon(resourceMap.getIcon("exitButton.icon")); // NOI18N
        exitButton.setText(resourceMap.getString("exitButton.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        printButton.setIcon(resourceMap.getIcon("printButton.icon")); // NOI18N
        printButton.setText(resourceMap.getString("printButton.text")); // NOI18N
        printButton.setName("printButton"); // NOI18N
        printButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printButtonActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        // A zero preferred size leaves the scroll pane's actual size to the group layout below.
        jScrollPane1.setPreferredSize(new java.awt.Dimension(0, 0));

        _graphicsPanel.setName("_graphicsPanel"); // NOI18N

        javax.swing.GroupLayout _graphicsPanelLayout = new javax.swing.GroupLayout(_graphicsPanel);
        _graphicsPanel.setLayout(_graphicsPanelLayout);
        // A minimum size of 0 lets the panel shrink, while paintEventResults resizes it to fit its
        // contents.
        _graphicsPanelLayout.setHorizontalGroup(
            _graphicsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 609, Short.MAX_VALUE)
        );
        _graphicsPanelLayout.setVerticalGroup(
            _graphicsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 553, Short.MAX_VALUE)
        );

        // The panel sits in the viewport, so when it grows while painting the scroll bars follow.
        jScrollPane1.setViewportView(_graphicsPanel);

        jPanel1.setName("jPanel1"); // NOI18N

        topSpinner.setName("topSpinner"); // NOI18N
        topSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                topSpinnerStateChanged(evt);
            }
        });

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Lays out the label, spinner and second label in one row, with the spinner fixed at 51
        // pixels wide.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(23, 23, 23)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(topSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(11, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(topSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addContainerGap())
        );

        refreshButton.setIcon(resourceMap.getIcon("refreshButton.icon")); // NOI18N
        refreshButton.setText(resourceMap.getString("refreshButton.text")); // NOI18N
        refreshButton.setName("refreshButton"); // NOI18N
        refreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane fills the width; below it sits the button row of print, refresh, the
        // spinner panel and exit, with exit pushed right by a stretchable gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 628, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(printButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(refreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(68, 68, 68)
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 180, Short.MAX_VALUE)
                        .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The buttons stretch to the height of the spinner panel, and the scroll pane takes the
        // remaining height, at least 441 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(refreshButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(exitButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(printButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The frame is hidden, not disposed, so it can be shown again with the same spinner and
        // tab settings.
        this.setVisible(false);
    }

    private void printButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	// Goes through ResultsGraphicsPanel.print, and so through its PrintPreview, not through
    	// the Printable set on the constructor's job.
    	printComponent((Printable)_graphicsPanel);
    }
    
    void printComponent(Printable c) {
        // A new job for each button press; printing starts only if the user confirms the dialog.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(c);
        if (job.printDialog()) 
            try { job.print(); 
            }catch (Exception e) { javax.swing.JOptionPane.showMessageDialog(this, "The results could not be printed:\n" + e.getMessage(), "Print", javax.swing.JOptionPane.ERROR_MESSAGE); }
    }

    private void topSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        // Values below 1 are raised to 1. That setValue fires this listener again, so
        // CalculateResults runs with 1 in both calls.
        if(((Integer)topSpinner.getValue()).intValue() < 1)
        {
            topSpinner.setValue(1);
        }

        ((ResultsGraphicsPanel)_graphicsPanel).CalculateResults(((Integer)topSpinner.getValue()).intValue());
    }

    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Repainting the frame repaints the panel, which re-reads the current table data and sorts
        // the finishers again.
        this.repaint();
    }

    /**
     * Holds the ResultsGraphicsPanel made in initComponents; its JPanel type is why the calls to
     * the panel cast it.
     */
    private javax.swing.JPanel _graphicsPanel;
    private javax.swing.JButton exitButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton printButton;
    private javax.swing.JButton refreshButton;
    private javax.swing.JSpinner topSpinner;

}
