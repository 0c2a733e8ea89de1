package torlalor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import javax.swing.JOptionPane;
import org.jdesktop.application.FrameView;
import torlalor.license.LicenseManager;
import torlalor.multisport.RaceFormat;
import torlalor.web.LiveResults;
import torlalor.web.WebRaceSync;

public class TorlaLorView extends FrameView {

  /**
   * Evaluated once when the view is built.
   */
  private boolean registered=LicenseManager.status().isLicensed();

  RaceClock raceClock;

  boolean[] myTableColumnFilter;

  /**
   * Ordinals are column indexes into the table models and columnNames, and runner lines are read
   * by position, so inserting a constant mid-list shifts every later column in saved files. SIZEOF
   * must stay last because it is the column count.
   */
  public enum ColumnIndex {
      //****** KEEP IN SYNC WITH String[] columnNames in this class! ******
      LASTNAME, FIRSTNAME, SEX, AGE, BIRTHDAY, SHIRT_SIZE, BIB_NUMBER,
      EVENT, EMAIL, WAIVER, PAID, RACE_TIME, TIMESTAMP, UUID, PLACE, ADDRESS_LINE_1,
      ADDRESS_LINE_2, CITY, STATE, ZIPCODE, PHONE, REGISTERED, TEAM,
      ADJUSTED_RACE_TIME, SPLITS, PARTICIPANT_START_TIME_OFFSET,
      COUNTER, PENALTY, SHOOTING, RELAY_MEMBERS, SIZEOF};

  private int searchTabIndex;
  private java.util.Vector searchIndexMap;
  private java.util.Vector<filteredRunnerViewPanel> filteredViewsMap;
  final XTableColumnModel allRunnersColumnModel;
  private final UndoableTableModel allRunnersTableModel;
  private final UndoableTableModel searchRunnersModel;
  private final RaceSettings raceSettings;
  private  tShirtManagementGUI shirtManager;
  private volunteerGUI myVolunteerTable;
  private ReceiptGui myRcptTable;
  private sponsorGUI mySponsorTable;
  EventTimeOffsetsGUI  startTimeOffsetsFrame;
  private javax.swing.JTable runnerTable;
  private javax.swing.JTabbedPane runnersTabbedPane;
  private javax.swing.JTextField searchBoxTextField;
  private javax.swing.JLabel statusLabel;
  private javax.swing.JLabel statusMessageLabel;
  private File lastSheetFolder;

    private void DoLoad(File file)
    {
      if( file == null )
      {
          JOptionPane.showMessageDialog(null, "Failed to Load File", "Try Again...", JOptionPane.WARNING_MESSAGE);
      }
      else
      {
        boolean limitReached = false;
        try
        {
          FileReader fr = new FileReader(file);
          BufferedReader in = new BufferedReader(fr);
          String nextLine;

          //set once a ~TABLEVIEW~ line has been read
          boolean loadTableViewSettings = false;

          // Volunteer, receipt and result tables and scoring settings are reset first so the
          // file's lines replace them. All columns are shown so a ~TABLEVIEW~ line starts from a
          // full set.
          myVolunteerTable.ClearTable();
          myRcptTable.ClearTable();
          raceClock.GetTimeTable().RemoveAll();
          allRunnersColumnModel.setAllColumnsVisible();
          raceSettings.ResetScoringSettings();

          while((nextLine = in.readLine()) != null)
          {
            if(nextLine.startsWith("~SCORING~") )
            {
              // The -1 limit keeps trailing empty fields, so an empty hosted-by still counts as
              // fields[2] and RaceFormat sees the full field list.
              String[] fields = nextLine.substring(9).split("~", -1);
              try {
                  // If the first field is not a number, max counters is skipped too, but hosted-by
                  // and RaceFormat are still applied.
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
              String parts[] = nextLine.substring(8).split("~");
              String shirtSizes[] = new String[parts.length];
              for(int i=0; i<parts.length; i++)
              {
                // The size is kept even when its counts are malformed, because it is stored before
                // the try. Example "M%12%3" gives size M, 12 runner shirts and 3 volunteer shirts.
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
              String[] fields = nextLine.substring(8).split("~");
              boolean male = false;
              boolean female = false;
              // Fields are name~columns joined by <_>~number~number~sex. Lines with five or fewer
              // fields are ignored, and an unknown sex value leaves both flags false.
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
                fields[1].split("<_>");
                // A non-numeric third or fourth field throws NumberFormatException, which the
                // IOException handler does not catch.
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
                // Filter tabs are inserted in file order starting at searchTabIndex, ahead of the
                // tabs that follow them.
                runnersTabbedPane.insertTab(fields[0], null, filteredVP, null, searchTabIndex);
                searchTabIndex ++;
              }
            }
            else if(nextLine.startsWith("~TABLEVIEW~"))
            {
              loadTableViewSettings = true;
              //make all of the checkboxes true
              for(int i = 0; i < myTableColumnFilter.length; i++)
              {
                myTableColumnFilter[i] = true;
              }
              //then we want to uncheck only those in the line
              String[] fields = nextLine.substring(11).split("~");
              // Names are matched exactly and case-sensitively; names with no matching column are
              // ignored.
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
              String[] fields = nextLine.substring(8).split("~");
              // Only the first field is used, split on <<>> into one time table row.
              raceClock.GetTimeTable().addRow(fields[0].split("<<>>"));
            }
            else
            {
              String[] fields = nextLine.split(",");
              for(int i = 0; i < fields.length; i++)
              {
                if(fields[i] == null || fields[i].isEmpty())
                  fields[i] = "";
              }

              // The array is typed String[] so the cast in addRow below succeeds; its length is
              // SIZEOF, 30 columns, so a runner line must hold at most 30 comma-separated fields.
              Object[] allRunners = new String[ColumnIndex.SIZEOF.ordinal()];
              for(int i = 0; i < fields.length; i++)
              {
                allRunners[i] = fields[i];
              }
              for(int i = fields.length; i < ColumnIndex.SIZEOF.ordinal(); i++){
                // Every slot past the read fields is still null in a new array, so the first test
                // is always true and fields[i] is never evaluated here; this fills the trailing
                // columns that split(",") drops as empty.
                if(allRunners[i] == null || fields[i].isEmpty()){
                  allRunners[i] = "";
                }
              }

              allRunnersTableModel.addRow((String[])allRunners);
              //ADD TIMESTAMP
              if(allRunnersTableModel.getValueAt(allRunnersTableModel.getRowCount() - 1, ColumnIndex.TIMESTAMP.ordinal()) == null)
              {
                Date now = new Date();
                allRunnersTableModel.setValueAt(now, allRunnersTableModel.getRowCount() - 1, ColumnIndex.TIMESTAMP.ordinal() );
              }
              //end ADD TIMESTAMP
              //ADD UUID
              Object uuid = allRunnersTableModel.getValueAt(allRunnersTableModel.getRowCount() - 1, ColumnIndex.UUID.ordinal());
              // An id counts as missing when it is null, blank, or the text "null", as
              // String.valueOf writes for a null value.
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
            for(int i = 0; i < myTableColumnFilter.length; i++)
            {
              myTableColumnFilter[i] = true;
            }
            myTableColumnFilter[ColumnIndex.UUID.ordinal()] = false;
            myTableColumnFilter[ColumnIndex.TIMESTAMP.ordinal()] = false;
          }
          // Runs after the read loop so it sees the final column filter and settings.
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
          System.out.println(ex.getMessage());
        }
        // Runs even after an IOException, so a partly read file is still recorded.
        AddToSaveTable(file.getAbsolutePath(), raceSettings.GetRaceName());
      }
    }
    private String GetCSVString(String[] fields, String column, java.util.HashMap map)
    {
      if( Integer.valueOf(map.get( column ).toString()).intValue() < 0) {
        return "";
      }
      // CR and LF become spaces before trimming, so a multi-line quoted cell is stored on one
      // line: "x\ny" gives "x y". An index past the row's length gives "".
      return fields.length > Integer.valueOf(map.get( column ).toString()) ? fields[ Integer.valueOf(map.get(column).toString()) ].replace('\r', ' ').replace('\n', ' ').trim(): "";
    }
    private void DoImportCSV(File file)
    {
      java.util.HashMap csvMap = new java.util.HashMap();
      try {
        FileReader fr = new FileReader(file);
        BufferedReader in = new BufferedReader(fr);
        String[] nextLine;
        boolean newHeaderMode = true;
        while((nextLine = CsvUtil.readRecord(in)) != null) {
          if( newHeaderMode )
          {
            // Every column starts mapped to -1 so GetCSVString finds a key for each name and
            // returns "" for unmapped ones.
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
                // The return status indexes options, which omits hidden columns, not columnNames.
                // If two header cells pick the same column, the later cell wins.
                csvMap.put( options[dialog.getReturnStatus()], i );
              }
            }
          }
          else
          {
            if(CsvUtil.isBlank(nextLine)) {
              continue;
            }
            // Uses the registered field, read once at construction, not IsRegistered(). It counts
            // runnerTable rows, and returning stops the whole import while keeping rows already
            // added.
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
            // Relies on AddNewRunner having appended its row at the end of the model.
            int rn = allRunnersTableModel.getRowCount() - 1;
            //the imported age is only used when no birthday is given
            String age = GetCSVString(nextLine, columnNames[ColumnIndex.AGE.ordinal()], csvMap).trim();
            boolean hasBirthday = !GetCSVString(nextLine, columnNames[ColumnIndex.BIRTHDAY.ordinal()], csvMap).trim().isEmpty();
            // The imported age is kept only when there is no birthday and the sport shows the age
            // column.
            if( !age.isEmpty() && !hasBirthday && !Sport.current().hides(ColumnIndex.AGE) ) {
              allRunnersTableModel.setValueAt(age, rn, ColumnIndex.AGE.ordinal());
            }
            if( !GetCSVString(nextLine, columnNames[ColumnIndex.EVENT.ordinal()], csvMap).isEmpty() )
              if( raceSettings.AddRaceType( GetCSVString(nextLine, columnNames[ColumnIndex.EVENT.ordinal()], csvMap)) )
                startTimeOffsetsFrame.UpdateRaceTypes( raceSettings.GetRaceTypes() );
            if( !GetCSVString(nextLine, columnNames[ColumnIndex.TEAM.ordinal()], csvMap).isEmpty() )
            raceSettings.AddTeam( GetCSVString(nextLine, columnNames[ColumnIndex.TEAM.ordinal()], csvMap) );
          }
          newHeaderMode = false;
        }
        } catch (IOException ex) {
          System.out.println(ex.getMessage());
        }
    }

  public void UpdateTabTitle(String text, filteredRunnerViewPanel frvp)
  {
    // indexOfComponent gives -1 for a panel that is not a tab, and setTitleAt then throws.
    runnersTabbedPane.setTitleAt(runnersTabbedPane.indexOfComponent(frvp), text);
  }

  public String GetPlaceString(int place){
        // Width depends on row count: under 999 rows it is 3, so place 7 gives "007"; with 5000
        // rows, place 42 gives "0042". When place has more digits than the width, the zero count
        // is negative and place is returned unpadded.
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
        String placeStr = new String("");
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
    for(int i=0; i<filteredViewsMap.size(); i++)
    {
      filteredViewsMap.get(i).RefreshTableView();
    }
    LiveResults.changed();
  }

  public void RefreshFinishOrders(){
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
        // A null message shows as empty text; null or empty removes the tooltip.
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
        LiveResults.raceOpened(this);
        raceSettings.Reinitialize();
        // Filter tabs added later go straight after tab 0.
        searchTabIndex = 1;

        // Keeps the first and last tabs and removes everything between them.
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
    }

    public int BibNumberToRowNumber(String bibNumber) {
        for (int i = 0; i < allRunnersTableModel.getRowCount(); i++) {
            if (bibNumber.equalsIgnoreCase(String.valueOf(allRunnersTableModel.getValueAt(i, ColumnIndex.BIB_NUMBER.ordinal())))) {
                return i;
            }
        }
        return 0;
    }

    public void AutoSaveTemporaryFile( ) {
        File tempFile;
        try {
            // Each call creates a new temp file, so earlier autosaves are not overwritten.
            tempFile = File.createTempFile("_madtown", ".autosave");
            DoSave(tempFile);
            System.out.println( "Saved " + tempFile.getAbsolutePath() );
        } catch( IOException ignored ) {
            // autosave failures are silently ignored
        }
    }
}
