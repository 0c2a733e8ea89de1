package torlalor;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import torlalor.scoring.TeamScorer;

public class TorlaLorView extends FrameView {

	private boolean unsavedChanges = false;

	private boolean myfileset = false;
	private File myfile = null;
	
	private final UndoableTableModel allRunnersTableModel;
	private final RegisterRunnerFrame regFrame;
	private final RaceSettings raceSettings;

	private Image mainIcon;

	private MasterDatabase _masterDb;
	
	EventTimeOffsetsGUI startTimeOffsetsFrame;

	private JMenu recentMenu;
	private JTable runnerTable;

	private JLabel statusLabel;


	/**
	 * Each constant's ordinal is its column position in the runner table model, so reordering or
	 * inserting constants shifts every column read or written by ordinal.
	 */
	public static enum ColumnIndex
	{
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
		// NEVER USE THIS: Add new indices ONLY before it
		SIZEOF;
	}

	
	public void AddToSaveTable(String fullPath, String saveName) {
		// quotes are doubled so the path cannot break out of the SQL literal
		_masterDb.DeleteSave("recentsaves", "where fullpath='" + String.valueOf(fullPath).replace("'", "''") + "'");
		// The old entry for this path is deleted first, so each path appears once and moves to the
		// newest slot.
		_masterDb.AddSave("recentsaves",_masterDb.GetNumberOfRecords("recentsaves") + 1,fullPath, saveName);
		RefreshSaveMenu();
	}
	
	public boolean isAdminMode() {
		return true;
	}
	
	
	public void RefreshSaveMenu() {
		recentMenu.removeAll();
		// Shows only the newest five saves. For example, with 8 records the menu lists indices 3
		// to 7.
		int maxRecent = 5;
		
		int a = 0;
		int count = _masterDb.GetNumberOfRecords("recentsaves");
		if (count > maxRecent) {
			a += (count - maxRecent);
		}
		
		for (int i = a; i < _masterDb.GetNumberOfRecords("recentsaves"); i++) {
			JMenuItem temp = new JMenuItem(_masterDb.GetSavePath("recentsaves", i));
			temp.addActionListener(new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent evt) {
					// The action command defaults to the item text, which is the saved path.
					myfile = new File(evt.getActionCommand());
					myfileset = true;
					// The current race is cleared before the file is loaded so that rows from the
					// two do not mix.
					Reinitialize();
					DoLoad(myfile);
					// Cleared after loading so that the freshly loaded file counts as saved.
					unsavedChanges = false;
					statusLabel.setText("");
	            }
	        });
			
			recentMenu.add(temp);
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

	public void EditRunnersTableByUUID(Object value, int column, String UUID)
	{
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(UUID))
			{
				allRunnersTableModel.setValueAt(value, row, column);
				// Only the first matching row changes. With no match, nothing is refreshed or
				// marked unsaved.
				RefreshFilterViews();
				unsavedChanges = true;
				return;
			}
		}
	}

	public void SelectRunnersTableByUUID(String UUID)
	{
		runnerTable.clearSelection();
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(UUID))
			{
				runnerTable.setRowSelectionInterval(row,row);
				unsavedChanges = true;
				return;
			}
		}
	}
	public void DeleteRunnersTableByUUID(String UUID)
	{
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(UUID))
			{
				allRunnersTableModel.removeRow(row);
				RefreshFilterViews();
				unsavedChanges = true;
				return;
			}
		}
	}
	public int doesUuidExist(String UUID)
	{
		// Clears any selection as a side effect, even when nothing matches.
		runnerTable.clearSelection();
		for (int row=0; row<allRunnersTableModel.getRowCount(); row++)
		{
			if (String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(UUID))
			{
				return row;
			}
			else if (UUID.contains(":") && String.valueOf(allRunnersTableModel.getValueAt(row, ColumnIndex.UUID.ordinal())).equals(UUID.substring(0,UUID.indexOf(":"))))
			{
				allRunnersTableModel.setValueAt(UUID,row,ColumnIndex.UUID.ordinal());
				return row;
			}
		}
		// -1 means no row holds this UUID.
		return -1;
	}

	// Whole years between the two dates, whichever comes first; 0 within the same month.
	public static int dateDifference(Date currentDate, Date otherDate) {
	    int years = 0;
	    int days = 0;
	    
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
	    
	    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) {
	    	days = cal1.get(Calendar.DATE) - cal2.get(Calendar.DATE);
	    } else {
	    	// When the later day-of-month is smaller, the earlier date is advanced to the first of
	    	// its next month so that an unfinished final month does not count as a full year.
	    	if (cal1.get(Calendar.DATE) < cal2.get(Calendar.DATE)) {
	    		int m = cal2.get(Calendar.MONTH);
	    		while (m == cal2.get(Calendar.MONTH)) {
	    			days++;
	    			cal2.add(Calendar.DATE, 1);
	    		}
	    	}
	    	
	    	// Counts whole years by stepping the earlier date a year at a time until it passes the
	    	// later one, then backs off one step. For example, 2010-03-15 to 2020-03-15 gives 10,
	    	// and 2010-03-15 to 2020-03-10 gives 9, because the earlier date is first moved to
	    	// 2010-04-01.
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

	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String uUID, String participantStartTimeOffset) {
		// A null counter leaves an existing runner's counter unchanged.
		return AddNewRunner(lastName,firstName, raceType, email, dateOfBirth, sex, bibNumber, shirtSize, paidBool, waiverBool, address, address2, city, state, zipcode, phone, team, uUID, participantStartTimeOffset, null);
	}
	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String uUID, String participantStartTimeOffset, String counter) {
		String normalizedCounter = TeamScorer.normalizeCounter(counter);
		String dobMonth;
		String dobDay;
		String dobYear;
		Date dob;
		Date annDate;
		if (dateOfBirth==null)
		{
			dateOfBirth="";
		}
		// Only "yes" or "true" in any case gives "True". Null or anything else gives "False".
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
		
		// The race date must be "month/day/year" with numeric parts, otherwise parsing throws.
		String[] strs = raceSettings.GetRaceDate().split("/");
		annDate = (new GregorianCalendar(Integer.valueOf(strs[2]).intValue(), Integer.valueOf(strs[0]).intValue(), Integer.valueOf(strs[1]).intValue())).getTime();
		strs = dateOfBirth.split("-");
		
		if (strs.length == 3) {
			// year-month-day
			dob = (new GregorianCalendar(Integer.valueOf(strs[0]).intValue(), Integer.valueOf(strs[1]).intValue(), Integer.valueOf(strs[2]).intValue())).getTime();
			dobMonth = strs[1];
			dobDay = strs[2];
			dobYear = strs[0];
		} else {
			// month/day/year, falling back to the race date
			strs = dateOfBirth.split("/");
			// An unparseable birth date falls back to the race date. When the input is blank, the
			// age and birthday are cleared right after.
			if (strs.length != 3) {
				strs = raceSettings.GetRaceDate().split("/");
			}
			dob = (new GregorianCalendar(Integer.valueOf(strs[2]).intValue(), Integer.valueOf(strs[0]).intValue(), Integer.valueOf(strs[1]).intValue())).getTime();
			dobMonth = strs[0];
			dobDay = strs[1];
			dobYear = strs[2];
		}
		String age = String.valueOf(TorlaLorView.dateDifference(annDate, dob));
		String birthdayDOB = dobMonth + "/" + dobDay + "/" + dobYear;
		if(dateOfBirth.trim().isEmpty()) {
			birthdayDOB = "";
			age = "";
		}
		int previousRows = allRunnersTableModel.getRowCount();
		String tempSex = "Male";
		if (sex != null)
		{
			// Any "F" or "f" counts as Female. Everything else, including null, counts as Male.
			if (sex.contains("F") || sex.contains("f"))
			{
				tempSex = "Female";
			}
		}
		// uUID must not be null. An empty uUID always appends a new row with a random UUID.
		if(uUID.isEmpty()){
		// "IGNORE" becomes an empty bib on new rows. On an existing row it leaves the stored bib
		// untouched. bibNumber must not be null.
		if (bibNumber.equals("IGNORE"))
			bibNumber = "";


		// Values follow ColumnIndex order from LASTNAME through COUNTER (27 entries), so any new
		// column must be added here and at the second addRow call.
		allRunnersTableModel.addRow(new Object[]{lastName,firstName, tempSex, 
				age,
				birthdayDOB, shirtSize,
				bibNumber, raceType, email, wb, pb,"", new Date(), UUID.randomUUID().toString(), "", address, address2, city, state, zipcode, phone, new Integer(0), team, "", "", participantStartTimeOffset, normalizedCounter});
		}else{			
			int uuidPositionInTable = doesUuidExist(uUID);
			//if it does not then add it
			if (uuidPositionInTable < 0) {
				if (bibNumber.equals("IGNORE"))
					bibNumber = "";
				allRunnersTableModel.addRow(new Object[]{lastName,firstName, tempSex, 
						age,
						birthdayDOB, shirtSize,
						bibNumber, raceType, email, wb, pb,"", new Date(), uUID, "", address, address2, city, state, zipcode, phone, new Integer(0), team, "", "", participantStartTimeOffset, normalizedCounter});
			} else { //otherwise update the existing row
				// Updating writes only these fields. Phone, paid, event and start offset keep
				// their existing values.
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
				// A null counter keeps the stored counter.
				if (counter != null) allRunnersTableModel.setValueAt(normalizedCounter,uuidPositionInTable, ColumnIndex.COUNTER.ordinal());
			}
		}
		
		// Hidden fields are blanked only on a newly appended row, so an update never wipes
		// existing data.
		if (allRunnersTableModel.getRowCount() > previousRows)
		{
			BlankHiddenFields(allRunnersTableModel.getRowCount()-1);
		}

		RefreshFilterViews();
		return allRunnersTableModel.getRowCount()-1;
	}

	private void BlankHiddenFields(int row)
	{
		Sport s = Sport.current();
		for (ColumnIndex ci : ColumnIndex.values())
		{
			// SIZEOF is a count, not a column.
			if (ci==ColumnIndex.SIZEOF || !s.hides(ci))
			{
				continue;
			}

			Object newValue = "";
			// Paid and waiver hold "True"/"False" strings and registered holds an Integer, so the
			// blanks keep those types.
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

	public int AddNewRunner(String lastName,String firstName, String raceType,
			String email, String dateOfBirth, String sex, String bibNumber,
			String shirtSize, String paidBool, String waiverBool,
			String address, String address2, String city, String state,
			String zipcode, String phone, String team, String participantStartTimeOffset) {
		// Passes an empty UUID, so this overload always appends a new runner.
		return AddNewRunner(lastName,firstName, raceType, email, dateOfBirth, sex, bibNumber, shirtSize, paidBool, waiverBool, address, address2, city, state, zipcode, phone, team, "", participantStartTimeOffset);
	}
	
	
	public void UpdateSettings()
	{
		regFrame.UpdateShirtSizes(raceSettings.GetShirtSizes());
		regFrame.UpdateRaceTypes(raceSettings.GetRaceTypes());
		startTimeOffsetsFrame.UpdateRaceTypes(raceSettings.GetRaceTypes());
		regFrame.UpdateTeamNames(raceSettings.GetTeamNames());
		UpdateTitle();
	}

	@Action
	public void showAboutBox() {
		// The dialog is created once and reused on later calls.
		if (aboutBox == null) {
			JFrame mainFrame = TorlaLorApp.getApplication().getMainFrame();
			aboutBox = new TorlaLorAboutBox(mainFrame);
			aboutBox.setLocationRelativeTo(mainFrame);
		}
		TorlaLorApp.getApplication().show(aboutBox);
	}

	private JDialog aboutBox;

}
