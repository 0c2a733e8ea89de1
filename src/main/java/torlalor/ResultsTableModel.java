/*
 * Table model for finish times and runner details, with eleven fixed columns. Rows always hold
 * strings: short rows are padded and null cells blanked on insert. Only TIME and BIB # can be
 * edited.
 */
package torlalor;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/*
 *
 * Table model holding the finish times and the runner details of each finish.
 *
 */
public class ResultsTableModel extends DefaultTableModel {

    
	public ResultsTableModel() {
		super();
		// The column order matters to other code: index 2 is read as the bib, and indices 0 to 7
		// are sent in PASS lines.
		addColumn("FINISH");
		addColumn("TIME");
		addColumn("BIB #");
		addColumn("NAME");
		addColumn("SEX");
		addColumn("AGE");
		addColumn("EVENT");
		addColumn("ADJUSTED");
		addColumn("SPLITS");
		addColumn("TEAM");
		addColumn("POINT");
	}

    @Override
    public void insertRow(int row, Vector rowData) {
        // Pad short rows to the column count and turn null or "null" cells
        // into empty strings, so every cell holds a string.
        if (rowData != null) {
            while (rowData.size() < getColumnCount()) rowData.add("");
            for (int i = 0; i < rowData.size(); i++)
                if (rowData.get(i) == null || "null".equals(rowData.get(i)))
                    rowData.set(i, "");
        }
        super.insertRow(row, rowData);
    }

    

        
    public ResultsTableModel(Object[][] data, Object[] columnNames)
	{
		super(data, columnNames);
	}

    /**
     * Removes from the top until empty, firing one row-removed event per row.
     */
    public void RemoveAll()
    {
        while(getRowCount() > 0)
         {
              this.removeRow(0);
         } 
    }

   
    @Override
	public Class getColumnClass(int col)
	{
        // Uses the inherited behaviour, so every column is reported as plain Object.
        return super.getColumnClass(col);
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// only the BIB # and TIME columns can be edited
		if(col == 2 || col == 1)
		    return true;
		else
		    return false;
	}
	
}
