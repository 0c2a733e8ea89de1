/*
 * Draws the race results as text on a white Swing panel: the race name, then for each event tab a
 * table of finishers in order of adjusted time, with place, time, bib, name, optional age and sex.
 * paintComponent walks the view's tabs, or one selected tab, and chains paintEventResults calls,
 * passing the vertical position from one to the next. CalculateResults sets a top-N limit and
 * repaints. Printing goes through a PrintPreview built around the panel.
 */
package torlalor;

import MaiArch.Infrastructure.PrintPreview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ResultsGraphicsPanel extends javax.swing.JPanel implements Printable
{

    TorlaLorView _raceViewPtr;
    /**
     * _filterNum is the number of places shown per event (0 or less shows all); _resultsToPaint is
     * the tab index, or -1 for all tabs.
     */
    int _filterNum,_resultsToPaint;

    /** Creates new form ResultsGraphicsPanel */
    public ResultsGraphicsPanel(TorlaLorView rtv) {
        _raceViewPtr = rtv;
        initComponents();

        _filterNum = -1;
        _resultsToPaint = -1;
        this.setBackground(Color.WHITE);
    }
    
    
    
    PrintPreview pp = null;
	@Override
	public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
		 // Created on the first print call and reused for every later page and job.
		 if (pp==null) pp = new PrintPreview(this);
		    return pp.print(g, pf, pi);
	}
    

    /** Selects the tab to render; -1 renders all tabs */
    public void SetTabToRender(int tab)
    {
        // Only stores the index; it takes effect on the next paint.
        _resultsToPaint = tab;
    }

    public void CalculateResults(int filterNum)
    {
        this._filterNum = filterNum;

        this.repaint();
    }

    /*
     * Renders the results of one table starting at height h and returns the
     * height of the last line drawn.
     */
    public int paintEventResults(UndoableTableModel m, String eventTitle,int h, Graphics g)
    {
        // Fixed x positions in pixels for each column; the title is centred roughly on nameColumn.
        int ordinalColumn    = 50;
        int timeColumn       = 110;
        int bibColumn        = 200;
        int nameColumn       = 240;
        int ageColumn        = 400;
        int sexColumn        = 470;
        


        g.setFont(new Font("TimesRoman",Font.BOLD, 14));
        // The x offset assumes about 8 pixels per character. Example: a 20-character title starts
        // at 240 - 10*4 = 200.
        g.drawString(eventTitle, (nameColumn - (eventTitle.length()/2)*(4)), h);
        h+=24;

        g.setFont(new Font("TimesRoman",Font.BOLD, 12));
        g.drawString("Place", ordinalColumn, h);
        // The header labels are drawn at h - 13 and the dashes at h, so h ends on the underline
        // row and the first data row falls 13 pixels below it.
        h+=13;
        g.drawString("-------", ordinalColumn, h);

        g.drawString("Time", timeColumn, h - 13);
        g.drawString("-----", timeColumn, h);

        g.drawString("Bib#", bibColumn, h - 13);
        g.drawString("-----", bibColumn, h);

        g.drawString("Name", nameColumn, h - 13);
        g.drawString("-----", nameColumn, h);

        boolean printAge = !Sport.current().hides(TorlaLorView.ColumnIndex.AGE);
        if (printAge)
        {
            g.drawString("Age", ageColumn, h - 13);
            g.drawString("-----", ageColumn, h );
        }

        g.drawString("Sex", sexColumn, h -13);
        g.drawString("-----", sexColumn, h );

        int i =0,j= 1;

        // finished runners keyed by adjusted time and row (equal times keep both), sorted to get the placings
        Hashtable order = new Hashtable();
        for (i = 0; i < m.getRowCount(); i ++) {
            // Only rows whose adjusted time and raw race time both count as finished are placed.
            if (!(FinishStatus.notFinished(m.getValueAt(i, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal())) || FinishStatus.notFinished(m.getValueAt(i, TorlaLorView.ColumnIndex.RACE_TIME.ordinal()))))
            {
                // The zero-padded row index makes every key unique, so runners with equal times
                // both appear. Example: two rows at "00:20:00" give "00:20:00#000003" and
                // "00:20:00#000007".
                order.put(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal())) + String.format("#%06d", i), i);
            }
        }
        Vector v = new Vector(order.keySet());
        // Keys are sorted as strings, so places follow the text order of the adjusted time, and
        // the row index breaks ties.
        Collections.sort(v);
        Iterator it = v.iterator();
        Object key = null;
        g.setFont(new Font("TimesRoman",Font.PLAIN, 12));
        boolean quitAfterN = false;
        while(it.hasNext() && !quitAfterN)
        {
            key = it.next();

            // The row that triggers the stop is still drawn, so exactly _filterNum places appear.
            // Example with 3: j=1 and j=2 draw, and j=3 sets the flag and draws place 3 before the
            // loop ends.
            if(_filterNum > 0 && j >=_filterNum)
            {
                quitAfterN = true;
            }
            j++;
            i = (Integer)order.get(key);
            h += 13;

            String suffix = new String("");

            {

                // j was already incremented, so j - 1 is this row's place, starting at 1.
                g.drawString(String.valueOf(j - 1), ordinalColumn, h);
                g.drawString(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal())), timeColumn, h);
                g.drawString(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())), bibColumn , h);
                g.drawString(suffix.concat(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.LASTNAME.ordinal()))).concat(", ").concat(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.FIRSTNAME.ordinal()))) , nameColumn , h);
                if (printAge)
                    g.drawString(String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.AGE.ordinal())), ageColumn, h);
                g.drawString( String.valueOf(m.getValueAt(i, TorlaLorView.ColumnIndex.SEX.ordinal())), sexColumn, h);
            }
        }

         // The panel grows to fit what it just drew, so the enclosing scroll pane can reach the
         // last lines.
         if(this.getHeight() < h)
                {
                    this.setSize(this.getWidth(), h + 20);
                    this.setPreferredSize(this.getSize());
                    this.revalidate();
                }

        
        // The next event's block starts below this value.
        return h;
    }

    

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getResourceMap(ResultsGraphicsPanel.class);
        setBackground(resourceMap.getColor("Form.background")); // NOI18N
        setForeground(resourceMap.getColor("Form.foreground")); // NOI18N
        setName("Form"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }// </editor-fold>

    /** Renders the results of all tabs, or of the selected one */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int x, y;
	Font f;

	f = new Font("TimesRoman",Font.BOLD, 16);
	g.setFont(f);
	g.setColor(Color.black);
	x = 1;
	y = 1;
    // Baseline 17, so the 16-point race name sits at the top edge.
    g.drawString(_raceViewPtr.GetRaceSettings().GetRaceName(),x,y+16);

    // The first event starts at y = 45, below the race name.
    int h = 45;
    if(this._resultsToPaint == -1)
    {
            // Covers every tab except the last one; each event starts 40 pixels below the previous
            // event's last line.
            for(int k=0;k<_raceViewPtr.GetTabCount() - 1;k++)
        {
               h = paintEventResults( _raceViewPtr.GetTableModelFromTab(k) , _raceViewPtr.GetTabTitle(k), h, g);

               h+=40;
        }
    }
    else
    {
         // The returned height is not needed when only one event is drawn.
         paintEventResults( _raceViewPtr.GetTableModelFromTab(_resultsToPaint) , _raceViewPtr.GetTabTitle(_resultsToPaint), h, g);
    }
    }

}
