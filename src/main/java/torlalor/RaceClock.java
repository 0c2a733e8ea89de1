/*
 * Runs the race-timing window: a stopwatch is shown every 5 ms, and each time taken appends a row
 * holding a place, the raw clock time and an optional typed bib to the results model.
 * RebuildIndexes is the one pass that turns these rows into results. It renumbers places, counts
 * rows still lacking a bib, and scores each bib's last crossing into the runners model shared with
 * the main view; in multisport mode it maps crossings to legs instead. Edits to a row's time or
 * bib, and the take, insert and delete actions, all end in that pass. Between passes it keeps
 * per-bib score counts, the bibs timed last pass and the no-bib count.
 */
package torlalor;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import torlalor.theme.ThemeKit;

/**
 * Timetable columns as this class uses them: 0 place, 1 raw clock time, 2 bib, 3 "Last, First"
 * name, 4 sex, 5 age, 6 event, 7 adjusted time, 8 split string or a SPLIT/FINISH label, 9 team,
 * and 10 a scorer point when the model has more than ten columns.
 */
public class RaceClock extends javax.swing.JFrame
{
    /**
     * The same stopwatch instance is handed to the manual reset window, so a reset there changes
     * what takeTime records and what UpdateTask displays.
     */
    StopWatchThread myStopWatch;
    /**
     * Runs UpdateTask on its own background thread; it is scheduled once, in the constructor.
     */
    java.util.Timer tTimer;
    /**
     * Rows are found by matching the BIB_NUMBER column. Writes to this model change the main
     * view's data directly.
     */
    UndoableTableModel _allRunners;
    ResultsTableModel _timetable;    
    TorlaLorView _mainPanel;
    manualClockResetGUI _resetGUI;
    StandaloneClock _clock;
    /**
     * Count of timetable rows with an empty bib. A full rebuild recounts it from zero, and
     * takeTime and the insert action raise it between rebuilds.
     */
    int bibsNeeded = 0;
    /**
     * Maps bib to how many times PopulateRunnerScore has scored it. Values are read back by
     * parsing their string form. A delete decrements an entry, and only the clear action empties
     * the table.
     */
    java.util.Hashtable _scoreHash;
    
    /**
     * Classpath resource path resolved through the class loader, so it has no leading slash.
     */
    String clickSoundPath = "torlalor/resources/FNGRSNAP.wav";
    java.net.URL soundUrl;

    public RaceClock(TorlaLorView MainPanel)
    {
        // Assigned before initComponents, which passes it to RemainingRacers.Panel.
        _mainPanel = MainPanel;
        // Must exist before initComponents, which installs it as resultsTable's model.
        _timetable = new ResultsTableModel();
        initComponents();
        bibsNeeded = 0;
        this.setLocationRelativeTo(null); //Center
        _scoreHash = new java.util.Hashtable();
        myStopWatch = new StopWatchThread();     
        // The reset window gets the stopwatch created on the line above, so this order is
        // required.
        _resetGUI = new manualClockResetGUI(myStopWatch);
        tTimer = new java.util.Timer();
        // The first run comes after 60 ms, then one every 5 ms. UpdateTask writes to timeLabel, so
        // it is scheduled only after initComponents has built the label.
        tTimer.schedule(new UpdateTask(), 60, 5);  
        // Created after the timer is scheduled. This is why UpdateTask checks _clock for null
        // before using it.
        _clock = new StandaloneClock();
        this.setTitle("Race Timer");
        this.setIconImages(ThemeKit.appIcons());
        //shared runners model owned by the main view
        _allRunners = _mainPanel.GetAllRunnersTableModel();
        // Only UPDATE events on the time (1) or bib (2) column start a rebuild. The rebuild's own
        // writes go to columns 0 and 3 to 9.
        _timetable.addTableModelListener(new TableModelListener() {
            @Override            
            public void tableChanged(TableModelEvent e) {
                // INSERT and DELETE events are ignored here. The insert, take-time and delete
                // actions call RebuildIndexes themselves.
                if(e.getType() == TableModelEvent.UPDATE)
                {
                    //a time or bib was edited
                    if(e.getColumn() == 2 || e.getColumn() == 1) {
                        // This is a full rebuild from row 0, because changing one bib can change
                        // which rows of that bib, and of the old bib, count as the finish.
                        RebuildIndexes(0);
                        // Called after the rebuild so it runs on the runner times the rebuild has
                        // just written.
                        _mainPanel.RefreshFinishOrders();
                    }
                }
            }
        });
        // The URL is looked up once; playClickSound opens a fresh stream from it on each click.
        loadClickSound();
        
        // Runs last, after the listener and the sound are in place, to put the buttons and the
        // display into the stopped state.
        Initialize();
    }
    
    public void loadClickSound() {
        // ClassLoader.getResource returns null when the resource is not on the classpath.
        soundUrl = this.getClass().getClassLoader().getResource(clickSoundPath);
    }
    
    /**
     * A new clip is opened on every click and closed when it stops. Audio errors are only printed
     * and never stop timing.
     */
    public void playClickSound() {
        try {
            // A new stream is opened for each click, because a clip consumes its stream when it is
            // opened.
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(soundUrl);
            Clip clip = AudioSystem.getClip();
            // The clip closes itself when playback stops, so repeated clicks don't leave audio
            // lines open.
            clip.addLineListener(e -> { if (e.getType() == javax.sound.sampled.LineEvent.Type.STOP) clip.close(); });
            clip.open(audioInputStream);
            clip.start();
        } catch(IOException ex) {
            ex.printStackTrace();
        } catch (LineUnavailableException ex) {
            ex.printStackTrace();
        } catch (UnsupportedAudioFileException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the live model, so changes callers make to its time or bib cells reach the rebuild
     * listener.
     */
    public ResultsTableModel GetTimeTable(){
        return _timetable;
    }
    
    //cleanup after deleting row - parameter is bib number before it's deleted
    private void PostDeleteRefreshTable(int row, String bib)
    {
        // Decrements the deleted bib's score count. If the bib was never scored, the lookup gives
        // null, which parses as "null" and throws. The catch then only prints, rebuilds and
        // returns, so the runner's fields are not blanked.
        if(bib != null && !bib.isEmpty()) {
            try{                
                _scoreHash.put(bib, Integer.valueOf(String.valueOf(_scoreHash.get(bib))) - 1);                
            } catch (NumberFormatException e) {
                System.out.println(e.getMessage());
                RebuildIndexes(0);
                return;
            }
        }
        
        // Blanks race time, adjusted time and place on the first runner whose untrimmed bib
        // matches. The rebuild below writes them back if another row with this bib still remains.
        if(bib != null && !bib.isEmpty()) {
            for(int jj = 0; jj < (_allRunners.getRowCount()); jj++)
            {
                if((String.valueOf(_allRunners.getValueAt(jj, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())).equals(bib)))
                {
                    //blank out the scores...
                    _allRunners.setValueAt("", jj, TorlaLorView.ColumnIndex.RACE_TIME.ordinal());
                    _allRunners.setValueAt("", jj, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
                    _allRunners.setValueAt("", jj, TorlaLorView.ColumnIndex.PLACE.ordinal());
                    break;
                }
            }          
        }
        // The rebuild renumbers places so the rows below the deleted one move up by one.
        RebuildIndexes(0);
    }
    
    // Bibs that currently appear in the results table with a valid time, as
    // last seen by RebuildIndexes. Used to detect times whose bib assignment changed.
    private final java.util.Map<String, String> timedBibs = new java.util.HashMap<String, String>();

    /**
     * A start row above 0 keeps the current bibsNeeded, skips the timedBibs snapshot and does no
     * moved-time clearing. Every call in this class passes 0.
     */
    public void RebuildIndexes(int rowToStartAt) {
        java.util.Map<String, String> previousTimes = null;
        if(rowToStartAt == 0) {
            bibsNeeded = 0;
            // The snapshot is copied before clearing, so clearMovedTimes can compare the bibs
            // timed by the last pass with those timed by this one.
            previousTimes = new java.util.HashMap<String, String>(timedBibs);
            timedBibs.clear();
        }

        for (int row = rowToStartAt; row < _timetable.getRowCount(); row++) {
            
            // A bib counts as missing only when it is exactly empty; a whitespace-only bib is not
            // counted.
            String cmpString = _timetable.getValueAt(row, 2).toString();
            if (cmpString.isEmpty()) {
                bibsNeeded++;
            }
            
            // Place is the 1-based row position, so after an insert or delete the numbering stays
            // contiguous. For example, row index 3 gets "4". PopulateRunnerScore later parses this
            // value back into a number.
            _timetable.setValueAt(String.valueOf(row + 1), row, 0);
            
            // In multisport mode every row with a bib goes to legCrossing, and the split-index
            // rule below is not used.
            if (torlalor.multisport.RaceFormat.hasLegs()) {
                legCrossing(row);
            } else {
                //this is a split (duplicate bib number)
                if (GetSplitIndex(row) == 0) {                
                    PopulateRunnerScore(row);
                } else {
                    // Earlier rows with an empty bib are left unlabelled.
                    if(!_timetable.getValueAt(row, 2).toString().isEmpty()) {
                        _timetable.setValueAt("SPLIT", row, 8);
                        // The finish row builds the runner's splits from this row's adjusted time.
                        int dataRow = runnerRow(_timetable.getValueAt(row, 2).toString().trim());
                        if(dataRow >= 0)
                            _timetable.setValueAt(adjustedFor(row, dataRow), row, 7);
                    }
                }
            }
        }

        // Only a full rebuild has a snapshot to compare against.
        if(previousTimes != null)
            clearMovedTimes(previousTimes);

        // Penalties and tab reloads run once, after every row has been written.
        _mainPanel.ApplyPenalties();
        _mainPanel.ReloadTabs();
        ValidateScoreTable();
    }

    /**
     * For each bib timed by the previous pass but not by this one, clears the first matching
     * runner's time fields. It does so only if the runner's race time still equals the time
     * recorded then. Example: bib 7 finished at 00:41:10.200 and its row is retyped to 17; bib 7
     * is now untimed and its runner still shows 00:41:10.200, so the fields are cleared. A race
     * time set to another value since then is kept.
     */
    private void clearMovedTimes(java.util.Map<String, String> previousTimes) {
        for(java.util.Map.Entry<String, String> entry : previousTimes.entrySet()) {
            if(timedBibs.containsKey(entry.getKey()))
                continue;
            //this bib no longer times anywhere - clear the runner's times
            for (int kk = 0; kk < (_allRunners.getRowCount()); kk++) {
                if (String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())).trim().equals(entry.getKey())) {
                    if(entry.getValue().equals(String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.RACE_TIME.ordinal())))) {
                        _allRunners.setValueAt("", kk, TorlaLorView.ColumnIndex.RACE_TIME.ordinal());
                        _allRunners.setValueAt("", kk, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
                        _allRunners.setValueAt("", kk, TorlaLorView.ColumnIndex.PLACE.ordinal());
                        _allRunners.setValueAt("", kk, TorlaLorView.ColumnIndex.SPLITS.ordinal());
                    }
                    break;
                }
            }
        }
    }

    //Multisport: a row is either the finish or a split of the leg assigned to it by assignLegs.
    //Crossings beyond the number of legs are ignored.
    private void legCrossing(int row) {
        // The bib is trimmed, so " 12 " and "12" are the same bib here. Rows with an empty bib get
        // no label at all.
        String bib = String.valueOf(_timetable.getValueAt(row, 2)).trim();
        if(bib.isEmpty())
            return;
        java.util.List<String> legs = torlalor.multisport.RaceFormat.legs();
        int legCount = legs.size();
        // Leg assignment is recomputed for each row from the whole table, so every row of a bib
        // sees the same mapping.
        java.util.Map<Integer, Integer> assigned = assignLegs(bib, legCount);
        // A row left out of the map gets 0, meaning it is a crossing beyond the available legs.
        int legIdx = assigned.containsKey(row) ? assigned.get(row) : 0;  //1-based leg, or 0 if unassigned

        if(legIdx == 0) {
            //extra crossings beyond the race format never count
            _timetable.setValueAt("EXTRA (ignored)", row, 8);
            return;
        }

        int dataRow = runnerRow(bib);
        // True when any crossing of this bib holds the final leg, wherever that row sits in the
        // table.
        boolean finished = assigned.containsValue(legCount);

        // With legs [Swim, Bike, Run], a row assigned leg 3 is the finish and is labelled "FINISH
        // (Run)". The label and splits are written after PopulateRunnerScore, because that call
        // writes its own split string to column 8 and to SPLITS.
        if(legIdx == legCount) {
            //final leg is the real finish
            PopulateRunnerScore(row);
            _timetable.setValueAt("FINISH (" + legs.get(legCount - 1) + ")", row, 8);
            if(dataRow >= 0)
                _allRunners.setValueAt(legSplits(bib, assigned, legCount, dataRow), dataRow, torlalor.TorlaLorView.ColumnIndex.SPLITS.ordinal());
        } else if(dataRow < 0) {
            //unregistered runner - can't attribute the time to a runner, just label the split
            _timetable.setValueAt("SPLIT", row, 8);
        } else {
            //intermediate leg - copy the runner's data into the timetable row; unless the
            //runner already has a finish crossing, their race time is cleared.
            String event = String.valueOf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.EVENT.ordinal()));
            _timetable.setValueAt(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.LASTNAME.ordinal()) + ", " + _allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.FIRSTNAME.ordinal()), row, 3);
            _timetable.setValueAt(String.valueOf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.SEX.ordinal())), row, 4);
            _timetable.setValueAt(String.valueOf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.AGE.ordinal())), row, 5);
            _timetable.setValueAt(event, row, 6);
            _timetable.setValueAt(adjustedFor(row, dataRow), row, 7);
            // Example: leg 2 of [Swim, Bike, Run] gives "SPLIT 2 (Bike)".
            _timetable.setValueAt("SPLIT " + legIdx + " (" + legs.get(legIdx - 1) + ")", row, 8);
            _timetable.setValueAt(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.TEAM.ordinal()), row, 9);
            // The guard matters because the finish crossing may sit above this row. Without it,
            // this row would wipe the time and splits the finish row has just written.
            if(!finished) {
                _allRunners.setValueAt(legSplits(bib, assigned, legCount, dataRow), dataRow, torlalor.TorlaLorView.ColumnIndex.SPLITS.ordinal());
                // A DNS or DNF value in the race time is left alone, so an intermediate split
                // never erases that status.
                if(!FinishStatus.isDns(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.RACE_TIME.ordinal()))
                        && !FinishStatus.isDnf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.RACE_TIME.ordinal()))) {
                    _allRunners.setValueAt("", dataRow, TorlaLorView.ColumnIndex.RACE_TIME.ordinal());
                    _allRunners.setValueAt("", dataRow, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
                    _allRunners.setValueAt("", dataRow, TorlaLorView.ColumnIndex.PLACE.ordinal());
                }
            }
        }
    }

    //Maps timetable rows for this bib to a leg. Primary rule is the scorer point each crossing
    //is tagged with. A crossing with no valid point takes the lowest leg not yet used.
    Map<Integer, Integer> assignLegs(String bib, int legCount) {
        // Tagged rows are inserted first and untagged rows after them, so iteration order is not
        // table order.
        Map<Integer, Integer> assigned = new LinkedHashMap<Integer, Integer>();
        // Indexed by 1-based leg, so slot 0 is never used.
        boolean[] taken = new boolean[legCount + 1];
        List<Integer> untagged = new ArrayList<Integer>();

        for(int i = 0; i < _timetable.getRowCount(); i++) {
            // The bib match is trimmed and ignores case.
            if(!bib.equalsIgnoreCase(String.valueOf(_timetable.getValueAt(i, 2)).trim()))
                continue;
            // A point outside 1..legCount, including 0 for untagged, sends the row to the untagged
            // list.
            int p = pointOf(i);
            if(p >= 1 && p <= legCount) {
                // A second row tagged with an already-taken point is dropped: it is neither
                // assigned nor queued. Example with 3 legs: rows 1 (untagged), 4 (point 2), 6
                // (untagged) and 9 (point 2). Row 4 takes leg 2 and row 9 is dropped. Rows 1 and 6
                // then take legs 1 and 3.
                if(!taken[p]) {
                    taken[p] = true;
                    assigned.put(i, p);
                }
            } else {
                untagged.add(i);
            }
        }

        int next = 1;
        // Untagged rows are taken in table order and each one gets the lowest leg still free.
        for(int i : untagged) {
            while(next <= legCount && taken[next])
                next++;
            // Once every leg is taken, the remaining untagged rows stay unassigned, and
            // legCrossing marks them as extra.
            if(next > legCount)
                break;
            taken[next] = true;
            assigned.put(i, next);
        }
        return assigned;
    }

    //scorer point for a timetable row, 0 if not tagged / column absent
    int pointOf(int row) {
        // Column 10 exists only when the model has more than ten columns.
        if(_timetable.getColumnCount() <= 10)
            return 0;
        try {
            // A blank or null cell becomes "" or "null", fails to parse and gives 0, the same as
            // untagged.
            return Integer.parseInt(String.valueOf(_timetable.getValueAt(row, 10)).trim());
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    //running splits string of the leg times, every leg except the last; "-" for a leg with no crossing
    private String legSplits(String bib, java.util.Map<Integer, Integer> assigned, int legCount, int dataRow) {
        //leg -> its completed time, slotted in by leg so the card never shows a leg twice
        String[] splits = new String[legCount];
        // Each leg holds at most one row, because assignLegs never assigns a leg twice.
        for(java.util.Map.Entry<Integer, Integer> e : assigned.entrySet())
            splits[e.getValue() - 1] = adjustedFor(e.getKey(), dataRow);
        StringBuilder sb = new StringBuilder();
        // The last leg is left out because its time is the finish. Example with 3 legs where legs
        // 1 and 3 are assigned: the result is "00:12:03.100   -   ", each entry followed by three
        // spaces.
        for(int i = 0; i < legCount - 1; i++)
            sb.append(splits[i] == null ? "-" : splits[i]).append("   ");
        return sb.toString();
    }

    //an individual (offset-adjusted) time of some other timetable row
    private String adjustedFor(int sourceRow, int dataRow) {
        // Uses the raw time from column 1 of the source row, with the event and start offset of
        // the runner in dataRow.
        String raw = String.valueOf(_timetable.getValueAt(sourceRow, 1));
        try {
            return GetAdjustedTime(raw, String.valueOf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.EVENT.ordinal())), String.valueOf(_allRunners.getValueAt(dataRow, TorlaLorView.ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal())));
        } catch(RuntimeException e) {
            // Any runtime failure in the adjustment gives back the raw time, so one bad offset
            // does not stop the rebuild.
            return raw;
        }
    }

    //Row in _allRunners whose bib matches, or -1 for an unregistered bib
    private int runnerRow(String bib) {
        // Returns the first runner whose trimmed bib equals the given bib exactly, with case
        // mattering.
        for(int kk = 0; kk < (_allRunners.getRowCount()); kk++) {
            if(String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())).trim().equals(bib))
                return kk;
        }
        return -1;
    }

	public int GetSplitIndex(int row)
	{
		//Looks for other rows with same bib
		//returns 0 if this row is the last occurrence of its bib, otherwise its occurrence number plus one
		int howManyFound = 0;
		int whichOneAmIIn = -1;
		
		String bib = String.valueOf(_timetable.getValueAt(row, 2));
		
		for(int kk = 0; kk < (_timetable.getRowCount()); kk++)
		{
			// Compared ignoring case but not trimmed, and counted across the whole table,
			// including rows below this one.
			if(String.valueOf(_timetable.getValueAt(kk, 2)).equalsIgnoreCase(bib))
			{
				howManyFound++;
			}
			// Set after this row has been counted, so it is this row's 1-based occurrence. For bib
			// 12 in rows 2, 5 and 8, row 2 gives occurrence 1 of 3 and returns 2, row 5 returns 3,
			// and row 8 returns 0.
			if(kk == row)
				whichOneAmIIn = howManyFound;
		}
		
		return (whichOneAmIIn < howManyFound) ? (whichOneAmIIn + 1) : 0;
	}
	
    public void PopulateRunnerScore(int row) {
        //Use this row to populate remaining columns - times, places, splits
        int place = Integer.valueOf(String.valueOf(_timetable.getValueAt(row, 0)));
        String runnerTime = String.valueOf(_timetable.getValueAt(row, 1));
        String bib = String.valueOf(_timetable.getValueAt(row, 2));
         
        //Increment score
        java.lang.Object timesScored = _scoreHash.get(bib);
        // Counts one more scoring of this bib on every call. Repeated rebuilds therefore add to
        // the count again.
        if (timesScored != null) {
            _scoreHash.put(bib, Integer.valueOf(String.valueOf(timesScored)) + 1);
        } else {
            _scoreHash.put(bib, new Integer(1));
        }
        //Add to runner's split hash
        String splitString = "";
        String sep = "   ";
        // Joins column 7 of every earlier row with the same bib, ignoring case, each followed by
        // three spaces. Example: bib 12 in rows 2 and 5 with adjusted times A and B gives row 5
        // the string "A   ".
        for (int i = 0; i < row; i++) {
            if (String.valueOf(_timetable.getValueAt(i, 2)).equalsIgnoreCase(bib)) {
                splitString = splitString + _timetable.getValueAt(i, 7);
                splitString = splitString + sep; //"   "
            }
        }
        
        //Match this runner to the allRunners model
        for (int kk = 0; kk < (_allRunners.getRowCount()); kk++) {
            // Empty bibs never match. When no runner has this bib, only the score count changes,
            // and the row's columns 3 to 9 keep their old values.
            if (!bib.trim().isEmpty() && String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())).trim().equals(bib.trim())) {
                _allRunners.setValueAt(runnerTime, kk, TorlaLorView.ColumnIndex.RACE_TIME.ordinal());
                // Records the raw time under the trimmed bib so the next full rebuild can tell
                // whether this bib is still timed.
                timedBibs.put(bib.trim(), runnerTime);
                String placeName = _mainPanel.GetPlaceString(place);
                _allRunners.setValueAt(placeName, kk, TorlaLorView.ColumnIndex.PLACE.ordinal());
                
                //Copy runner data to scoring table
                _timetable.setValueAt(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.LASTNAME.ordinal()) + ", " + _allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.FIRSTNAME.ordinal()), row, 3);
                _timetable.setValueAt(String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.SEX.ordinal())), row, 4);
                _timetable.setValueAt(String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.AGE.ordinal())), row, 5);                
                _timetable.setValueAt(String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.EVENT.ordinal())), row, 6);
                // The same adjusted time goes to column 7 and to the runner's ADJUSTED_RACE_TIME,
                // so the timetable and the runners model agree.
                String adjustedTime = GetAdjustedTime(runnerTime, String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.EVENT.ordinal())), String.valueOf(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal())));
                _timetable.setValueAt(adjustedTime, row, 7);
                _timetable.setValueAt(splitString, row, 8);
                _timetable.setValueAt(_allRunners.getValueAt(kk, TorlaLorView.ColumnIndex.TEAM.ordinal()), row, 9);
                
                //Write the same adjusted time to the master model as well
                _allRunners.setValueAt(adjustedTime, kk, TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
                _allRunners.setValueAt(splitString, kk, TorlaLorView.ColumnIndex.SPLITS.ordinal());
                break;
            }
        }
    }
    
    public String GetAdjustedTime(String runnerTime, String race, String offset) {
        // Adjustment is delegated to the main view's start-offsets frame, using the runner's event
        // and personal start offset.
        return _mainPanel.startTimeOffsetsFrame.GetAdjustedTime(runnerTime, race, offset);
    }
    
    public void Initialize() {
        // The buttons then allow only play. The displayed time is reset to zero until UpdateTask
        // next writes it.
        myStopWatch.run();
        playButton.setEnabled(true);
        stopButton.setEnabled(false);
        pauseButton.setEnabled(false);
        takeTimeButton.setEnabled(false);
        timeLabel.setText("00:00:00.000");
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">                          
    private void initComponents() {

    jPanel1 = new javax.swing.JPanel();
    timeLabel = new javax.swing.JLabel();
    split0Label = new javax.swing.JLabel();
    jLabel1 = new javax.swing.JLabel();
    nextBibLabel = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    resultsTable = new javax.swing.JTable();
    deleteTimeButton = new javax.swing.JButton();
    takeTimeButton = new javax.swing.JButton();
    printTimesButton = new javax.swing.JButton();
    playButton = new javax.swing.JButton();
    viewAllResults = new javax.swing.JButton();
    pauseButton = new javax.swing.JButton();
    stopButton = new javax.swing.JButton();
    exportToCsvButton = new javax.swing.JButton();
    clearButton = new javax.swing.JButton();
    standaloneClockButton = new javax.swing.JButton();
    insertTimeButton = new javax.swing.JButton();
    resetTimeButton = new javax.swing.JButton();
    // Needs _mainPanel, which the constructor sets before calling this method.
    remainingPanel = new RemainingRacers.Panel(_mainPanel);
    //periodically refresh the remaining-racers display while this window is in use
    new javax.swing.Timer(500, e -> remainingPanel.refresh()).start();

    // Titles, colours, fonts, icons and tooltips below are looked up in this map by component-name
    // keys.
    org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(torlalor.TorlaLorApp.class).getContext().getResourceMap(RaceClock.class);
    setTitle(resourceMap.getString("Form.title")); // NOI18N
    setBackground(resourceMap.getColor("Form.background")); // NOI18N
    setName("Form"); // NOI18N
    addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
        public void keyTyped(java.awt.event.KeyEvent evt) {
            formKeyTyped(evt);
        }
    });

    jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
    jPanel1.setName("jPanel1"); // NOI18N
    // A click on the clock panel gives focus back to the take-time button, which is where typed
    // bib keys are received.
    jPanel1.addMouseListener(new java.awt.event.MouseAdapter() {
        @Override
        public void mouseClicked(java.awt.event.MouseEvent evt) {
            jPanel1MouseClicked(evt);
        }
    });

    timeLabel.setFont(resourceMap.getFont("timeLabel.font")); // NOI18N
    timeLabel.setForeground(resourceMap.getColor("timeLabel.foreground")); // NOI18N
    timeLabel.setText(resourceMap.getString("timeLabel.text")); // NOI18N
    timeLabel.setName("timeLabel"); // NOI18N

    split0Label.setFont(resourceMap.getFont("split0Label.font")); // NOI18N
    split0Label.setForeground(resourceMap.getColor("split0Label.foreground")); // NOI18N
    split0Label.setText(resourceMap.getString("split0Label.text")); // NOI18N
    split0Label.setName("split0Label"); // NOI18N

    jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
    jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
    jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
    jLabel1.setName("jLabel1"); // NOI18N

    nextBibLabel.setFont(resourceMap.getFont("nextBibLabel.font")); // NOI18N
    nextBibLabel.setForeground(resourceMap.getColor("nextBibLabel.foreground")); // NOI18N
    nextBibLabel.setText(resourceMap.getString("nextBibLabel.text")); // NOI18N
    nextBibLabel.setName("nextBibLabel"); // NOI18N

    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
        jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(timeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jLabel1)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(nextBibLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
                    .addGap(34, 34, 34)
                    .addComponent(split0Label)))
            .addContainerGap())
    );
    jPanel1Layout.setVerticalGroup(
        jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(timeLabel)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(jLabel1)
                .addComponent(nextBibLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(split0Label))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jScrollPane1.setName("jScrollPane1"); // NOI18N

    resultsTable.setBackground(resourceMap.getColor("resultsTable.background")); // NOI18N
    resultsTable.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
    resultsTable.setFont(resourceMap.getFont("resultsTable.font")); // NOI18N
    resultsTable.setForeground(resourceMap.getColor("resultsTable.foreground")); // NOI18N
    // The model is set first, then the custom column model, then columns are created into it.
    // SetSport depends on this, because it later hides columns through that XTableColumnModel.
    resultsTable.setModel(_timetable);
    resultsTable.setColumnModel(new XTableColumnModel());
    resultsTable.createDefaultColumnsFromModel();
    resultsTable.setToolTipText(resourceMap.getString("resultsTable.toolTipText")); // NOI18N
    resultsTable.setName("resultsTable"); // NOI18N
    resultsTable.setSelectionBackground(resourceMap.getColor("resultsTable.selectionBackground")); // NOI18N
    // Single selection, so delete and insert act on one row.
    resultsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    jScrollPane1.setViewportView(resultsTable);

    deleteTimeButton.setIcon(resourceMap.getIcon("deleteTimeButton.icon")); // NOI18N
    deleteTimeButton.setText(resourceMap.getString("deleteTimeButton.text")); // NOI18N
    deleteTimeButton.setToolTipText(resourceMap.getString("deleteTimeButton.toolTipText")); // NOI18N
    deleteTimeButton.setName("deleteTimeButton"); // NOI18N
    deleteTimeButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            deleteTimeButtonActionPerformed(evt);
        }
    });

    takeTimeButton.setFont(resourceMap.getFont("takeTimeButton.font")); // NOI18N
    takeTimeButton.setIcon(resourceMap.getIcon("takeTimeButton.icon")); // NOI18N
    takeTimeButton.setText(resourceMap.getString("takeTimeButton.text")); // NOI18N
    takeTimeButton.setToolTipText(resourceMap.getString("takeTimeButton.toolTipText")); // NOI18N
    takeTimeButton.setName("takeTimeButton"); // NOI18N
    takeTimeButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            takeTimeButtonActionPerformed(evt);
        }
    });
    // Bib typing works only while this button has focus, because the key listener is attached to
    // it and not to the window.
    takeTimeButton.addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
        public void keyPressed(java.awt.event.KeyEvent evt) {
            takeTimeButtonKeyPressed(evt);
        }
    });
    takeTimeButton.setFocusable(true);
    // Gives the button focus at build time so bib keys go straight to appendToNextBib.
    takeTimeButton.requestFocus();

    printTimesButton.setIcon(resourceMap.getIcon("printTimesButton.icon")); // NOI18N
    printTimesButton.setText(resourceMap.getString("printTimesButton.text")); // NOI18N
    printTimesButton.setToolTipText(resourceMap.getString("printTimesButton.toolTipText")); // NOI18N
    printTimesButton.setName("printTimesButton"); // NOI18N
    printTimesButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            printTimesButtonActionPerformed(evt);
        }
    });

    playButton.setIcon(resourceMap.getIcon("playButton.icon")); // NOI18N
    playButton.setText(resourceMap.getString("playButton.text")); // NOI18N
    playButton.setToolTipText(resourceMap.getString("playButton.toolTipText")); // NOI18N
    playButton.setName("playButton"); // NOI18N
    playButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            playButtonActionPerformed(evt);
        }
    });

    viewAllResults.setIcon(resourceMap.getIcon("viewAllResults.icon")); // NOI18N
    viewAllResults.setText(resourceMap.getString("viewAllResults.text")); // NOI18N
    viewAllResults.setToolTipText(resourceMap.getString("viewAllResults.toolTipText")); // NOI18N
    viewAllResults.setName("viewAllResults"); // NOI18N
    viewAllResults.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            viewAllResultsActionPerformed(evt);
        }
    });

    pauseButton.setIcon(resourceMap.getIcon("pauseButton.icon")); // NOI18N
    pauseButton.setText(resourceMap.getString("pauseButton.text")); // NOI18N
    pauseButton.setToolTipText(resourceMap.getString("pauseButton.toolTipText")); // NOI18N
    pauseButton.setName("pauseButton"); // NOI18N
    pauseButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            pauseButtonActionPerformed(evt);
        }
    });

    stopButton.setIcon(resourceMap.getIcon("stopButton.icon")); // NOI18N
    stopButton.setText(resourceMap.getString("stopButton.text")); // NOI18N
    stopButton.setToolTipText(resourceMap.getString("stopButton.toolTipText")); // NOI18N
    stopButton.setName("stopButton"); // NOI18N
    stopButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            stopButtonActionPerformed(evt);
        }
    });

    exportToCsvButton.setIcon(resourceMap.getIcon("exportToCsvButton.icon")); // NOI18N
    exportToCsvButton.setText(resourceMap.getString("exportToCsvButton.text")); // NOI18N
    exportToCsvButton.setToolTipText(resourceMap.getString("exportToCsvButton.toolTipText")); // NOI18N
    exportToCsvButton.setName("exportToCsvButton"); // NOI18N
    exportToCsvButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            exportToCsvButtonActionPerformed(evt);
        }
    });

    clearButton.setIcon(resourceMap.getIcon("clearButton.icon")); // NOI18N
    clearButton.setText(resourceMap.getString("clearButton.text")); // NOI18N
    clearButton.setToolTipText(resourceMap.getString("clearButton.toolTipText")); // NOI18N
    clearButton.setName("clearButton"); // NOI18N
    clearButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            clearButtonActionPerformed(evt);
        }
    });

    standaloneClockButton.setIcon(resourceMap.getIcon("standaloneClockButton.icon")); // NOI18N
    standaloneClockButton.setText(resourceMap.getString("standaloneClockButton.text")); // NOI18N
    standaloneClockButton.setName("standaloneClockButton"); // NOI18N
    standaloneClockButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            standaloneClockButtonActionPerformed(evt);
        }
    });

    insertTimeButton.setIcon(resourceMap.getIcon("insertTimeButton.icon")); // NOI18N
    insertTimeButton.setText(resourceMap.getString("insertTimeButton.text")); // NOI18N
    insertTimeButton.setToolTipText(resourceMap.getString("insertTimeButton.toolTipText")); // NOI18N
    insertTimeButton.setName("insertTimeButton"); // NOI18N
    insertTimeButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            insertTimeButtonActionPerformed(evt);
        }
    });

    resetTimeButton.setIcon(resourceMap.getIcon("resetTimeButton.icon")); // NOI18N
    resetTimeButton.setText(resourceMap.getString("resetTimeButton.text")); // NOI18N
    resetTimeButton.setName("resetTimeButton"); // NOI18N
    resetTimeButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            resetTimeButtonActionPerformed(evt);
        }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(takeTimeButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(stopButton, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                        .addComponent(pauseButton, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                        .addComponent(playButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(remainingPanel, 260, 300, Short.MAX_VALUE)
                    )
                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                    .addComponent(viewAllResults, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(printTimesButton, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(exportToCsvButton, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(standaloneClockButton)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(resetTimeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(insertTimeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 43, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(deleteTimeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                    .addComponent(clearButton, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addContainerGap())
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(takeTimeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 61, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(playButton)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(pauseButton)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(stopButton))
                .addComponent(remainingPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(standaloneClockButton)
                .addComponent(printTimesButton, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(exportToCsvButton, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(viewAllResults, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(insertTimeButton)
                .addComponent(deleteTimeButton)
                .addComponent(clearButton)
                .addComponent(resetTimeButton))
            )
    );

    // Sizes the window to the preferred sizes of the layout above.
    pack();
    }// </editor-fold>                        

    private void playButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        // Focus moves to the take-time button so the operator can type bibs at once.
        myStopWatch.startWatch();
        playButton.setEnabled(false);
        stopButton.setEnabled(true);
        pauseButton.setEnabled(true);
        takeTimeButton.setEnabled(true);
        takeTimeButton.grabFocus();
    }                                          

    private void pauseButtonActionPerformed(java.awt.event.ActionEvent evt) {                                            
        // Saves before pausing, so the saved state holds every time taken so far.
        _mainPanel.AutoSaveTemporaryFile();
        myStopWatch.pauseWatch();
        playButton.setEnabled(true);
        stopButton.setEnabled(false);
        pauseButton.setEnabled(false);
        takeTimeButton.setEnabled(false);
    }                                           

    private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        // The save runs before the dialog, so it happens even if the operator cancels.
        _mainPanel.AutoSaveTemporaryFile();
        Object[] options = {"Stop Clock (End Race)", "Cancel"}; 
        // With custom options the dialog returns the chosen index. 0 means "Stop Clock", 1 means
        // Cancel, and closing the dialog returns -1. Cancel is the default button.
        int result = JOptionPane.showOptionDialog(this, "You are about to reset the clock which will stop the active race...\nWhat do you want to do?", "Warning!!!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        
        if (result == JOptionPane.YES_OPTION) {
            // Pauses before resetting, so the stopwatch is stopped at zero and waits for play.
            myStopWatch.pauseWatch();
            myStopWatch.resetWatch();
            playButton.setEnabled(true);
            stopButton.setEnabled(false);
            pauseButton.setEnabled(false);
            takeTimeButton.setEnabled(false);
        }
    }                                          
    
    public String GetCurrentClockTime(){    
        return myStopWatch.getTime();
    }

    public String GetBibsNeededCount() {    
        // Returns the count as of the last rebuild or take.
        return String.valueOf(bibsNeeded);
    }

    // whatever was last counted successfully, returned when counting fails
    private volatile String lastRemaining = "0#0";

    public String GetRemainingCounts() {

        try {
            UndoableTableModel model = _mainPanel.GetAllRunnersTableModel();
            int[] counts = RemainingRacers.counts(model);
            // Example: counts of 12 and 3 give "12#3".
            lastRemaining = counts[0] + "#" + counts[1];
        } catch(RuntimeException e) {
            //keep last good value
        }

        return lastRemaining;
    }

    public String GetFinisherCount(){
        // Counts every row, including splits and rows with no bib.
        return String.valueOf(_timetable.getRowCount());
    }
    
    private void takeTimeButtonActionPerformed(java.awt.event.ActionEvent evt) {                                               
        // The time is recorded before the sound starts, so the time of opening the audio never
        // delays the captured time.
        takeTime();
        playClickSound();
    }
    
    public void takeTime() {                                               
        // The stopwatch is read once and the label text is reused for the row, so the displayed
        // split and the stored time are the same.
        split0Label.setText(myStopWatch.getTime());

        //+optional bib 
        _timetable.addRow(new Object[] { String.valueOf(_timetable.getRowCount() + 1), split0Label.getText(), nextBibLabel.getText(), "", "", "" });        
        // Scrolls so the newest row is visible.
        resultsTable.scrollRectToVisible(resultsTable.getCellRect(resultsTable.getRowCount() - 1, 0, true));

        // With a bib, the label is cleared for the next runner and a full rebuild scores the row.
        // Without one, the row waits unscored until a bib is entered in column 2, and that edit
        // then starts the rebuild through the listener.
        if (!nextBibLabel.getText().isEmpty()) {            
            nextBibLabel.setText("");              
            RebuildIndexes(0);
            _mainPanel.ReloadTabs();            
            ValidateScoreTable();
        } else {
            bibsNeeded++;
        }
    }
    
    //returns the timetable row of the newly added entry
    public int takeTimeWithBib(String bib) {
        // Scores with no scorer point, so legs are assigned by table order.
        return takeTimeWithBib(bib, 0);
    }

    //points == 0 leaves the scorer field blank
    public int takeTimeWithBib(String bib, int points) {
        // Unlike takeTime, this leaves the typed-bib label untouched.
        String time = myStopWatch.getTime();
        split0Label.setText(time);
        // Fills all eleven columns; column 10 carries the scorer point that assignLegs reads.
        _timetable.addRow(new Object[] { String.valueOf(_timetable.getRowCount() + 1), time, bib, "", "", "", "", "", "", "",
                points > 0 ? String.valueOf(points) : "" });
        // The index stays valid after the rebuild, because rebuilding rewrites cells but never
        // reorders rows.
        int newRow = _timetable.getRowCount() - 1;
        resultsTable.scrollRectToVisible(resultsTable.getCellRect(resultsTable.getRowCount() - 1, 0, true));
        // Always a full rebuild, so bibsNeeded is recounted here rather than incremented.
        RebuildIndexes(0);
        _mainPanel.ReloadTabs();
        ValidateScoreTable();
        return newRow;
    }

    private void viewAllResultsActionPerformed(java.awt.event.ActionEvent evt) {                                               
        ResultsViewGUI rv = new ResultsViewGUI(_mainPanel);
        // Passes -1 as the tab argument when opening the results view.
        rv.SetTabToRenderResults(-1);
        rv.setVisible(true);    
    }                                              

    private void printTimesButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        try
        {
                // Prints the table as it is shown, including any columns SetSport has hidden.
                resultsTable.print();
        }
        catch (java.awt.print.PrinterException e)
        {
                //Printer not found or not ready.
                JOptionPane.showMessageDialog(this, "The times could not be printed:\n" + e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
        }
    }                                                

    private void deleteTimeButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        if(resultsTable.getSelectedRowCount() > 0)
        {
            int selectedRow = resultsTable.getSelectedRow();
            // The bib is read before removal, because the row is gone afterwards.
            String bib = String.valueOf(_timetable.getValueAt(selectedRow, 2));
            // The table uses single selection, so exactly one row is removed.
            _timetable.removeRow(resultsTable.getSelectedRow());
            PostDeleteRefreshTable(selectedRow, bib);
            takeTimeButton.grabFocus();
        }
    }                                                

    private void exportToCsvButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        DoExportSaveAs();
    }                                                
    
    private void DoExportSaveAs()
    {
            JFileChooser fc = new JFileChooser();
        // A cancelled dialog writes nothing.
        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            DoExport(fc.getSelectedFile());
        }
    }

    private void DoExport(java.io.File saveFile)
    {        
        // try-with-resources closes the writer on both success and failure.
        try (java.io.FileWriter out = new java.io.FileWriter(saveFile)) {
             //do header items
            for(int aa = 0; aa < _timetable.getColumnCount(); aa++)
            {            
                // Column names are written as they are, separated by commas.
                out.write(_timetable.getColumnName(aa));
                if((aa + 1) < _timetable.getColumnCount())
                out.write(',');
            }
            out.write('\n');
            for(int aa = 0; aa < _timetable.getRowCount(); aa++)
            {
                for (int zz = 0; zz < _timetable.getColumnCount(); zz++) {
                    // Every cell is passed through CsvUtil.escape. Each row ends with a single
                    // "\n".
                    out.write(CsvUtil.escape(_timetable.getValueAt(aa, zz)));
                    if ((zz + 1) < _timetable.getColumnCount()) {
                        out.write(',');
                    }
                }
                out.write('\n');
            }
        } catch (java.io.IOException e) {
            JOptionPane.showMessageDialog(this, "The results could not be exported:\n" + e.getMessage(), "Export CSV", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void formKeyTyped(java.awt.event.KeyEvent evt) {                              
    }                             

    private void takeTimeButtonKeyPressed(java.awt.event.KeyEvent evt){                                    
        appendToNextBib(evt);
    }

    private void jPanel1MouseClicked(java.awt.event.MouseEvent evt) {                                     
        // Clicking the clock panel gives the take-time button focus again so bib keys are
        // received.
        takeTimeButton.grabFocus();
    }                                    

    private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        // The dialog offers yes, no and cancel; only yes clears anything.
        int answer = JOptionPane.showConfirmDialog(this, "Warning! You are about to delete \n all timing results.\n\nDo you want to continue?");
        // The runners' own times and timedBibs are left as they are.
        if(answer == JOptionPane.YES_OPTION){        
            resultsTable.removeAll();
            // Rows are dropped from the model itself, and the score counts and the no-bib count
            // are reset with them.
            _timetable.RemoveAll();
            _scoreHash.clear();            
            bibsNeeded = 0;
        }
    }                                             

    private void standaloneClockButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                      
        _clock.setVisible(true);        
    }                                                     

    private void insertTimeButtonActionPerformed(java.awt.event.ActionEvent evt){                                                                                  
        // RebuildIndexes(0) at the end recounts bibsNeeded from zero, so the final count comes
        // from that pass.
        bibsNeeded++;
        if(resultsTable.getSelectedRowCount() > 0)
        {                
            // Example: selecting row index 3 (place 4) inserts a row at index 4 holding a copy of
            // that row's raw time. After the rebuild the new row is place 5 and the rows below
            // move down one.
            int resultsInsertPoint = resultsTable.getSelectedRow();
            //+optional bib
            _timetable.insertRow(resultsInsertPoint + 1, new Object[] { "", _timetable.getValueAt(resultsTable.getSelectedRow(), 1), "", "", "", "" });
        }
        else
        {                
            // With no selection, a copy of the last row's time is appended, or zero when the table
            // is empty. The new row has no place and no bib until the rebuild numbers it.
            String lastTime = "00:00:00.000";
            if (_timetable.getRowCount() > 0) {                
                lastTime = String.valueOf(_timetable.getValueAt(resultsTable.getRowCount() - 1, 1));
            }            
            //+optional bib
            _timetable.addRow(new Object[] { "", lastTime, "", "", "", "" });  
        }
        RebuildIndexes(0);
    }                                                    

    private void resetTimeButtonActionPerformed(java.awt.event.ActionEvent evt){                                       
        _resetGUI.setVisible(true);
    }  
    
    private void ValidateScoreTable()
    {     
    }
    
    private void appendToNextBib(java.awt.event.KeyEvent evt){
        char keyChar = evt.getKeyChar();        
        // Key code 32 is the space bar, which is ignored completely.
        if(keyChar != 32){
            //F11 takes a time
            if(evt.getKeyCode() == java.awt.event.KeyEvent.VK_F11) { 
                // F11 is detected by key code. Its key char is not in the accepted range, so it is
                // never appended to the bib.
                takeTimeButton.doClick();
            }
            // Key char 8 is backspace, which removes the last typed character.
            if(keyChar == 8 && nextBibLabel.getText().length() > 0) 
                nextBibLabel.setText(nextBibLabel.getText().substring(0, nextBibLabel.getText().length() -1)); 
            // Characters are appended only while the label holds at most 10, so a bib can reach 11
            // characters. The accepted range 48 to 122 runs from ASCII '0' to 'z' and includes the
            // punctuation between them.
            if (nextBibLabel.getText().length() <= 10) { 
                if ((keyChar >= 48 && keyChar <= 122))
                nextBibLabel.setText(nextBibLabel.getText() + keyChar);
            }
        }
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton clearButton;
    private javax.swing.JButton deleteTimeButton;
    private javax.swing.JButton exportToCsvButton;
    private javax.swing.JButton insertTimeButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel nextBibLabel;
    private javax.swing.JButton pauseButton;
    private javax.swing.JButton playButton;
    private javax.swing.JButton printTimesButton;
    private javax.swing.JButton resetTimeButton;
    private javax.swing.JTable resultsTable;
    //timetable columns the sport can hide
    private static final int TIMETABLE_SEX_COL = 4;
    private static final int TIMETABLE_AGE_COL = 5;
    private javax.swing.JLabel split0Label;
    private javax.swing.JButton standaloneClockButton;
    private javax.swing.JButton stopButton;
    private javax.swing.JButton takeTimeButton;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JButton viewAllResults;
    /**
     * Refreshed every 500 ms by the Swing timer started in initComponents.
     */
    private RemainingRacers.Panel remainingPanel;

    // End of variables declaration                   
    class UpdateTask extends TimerTask {
        /**
         * Runs on the timer thread every 5 ms and hands the displays to the event thread. It reads
         * the stopwatch separately for each display, so the displays can differ by the time
         * between reads.
         */
        public void run(){   
            // Swing components are updated only on the event thread, so one runnable is queued per
            // 5 ms tick.
            javax.swing.SwingUtilities.invokeLater(() -> {
                timeLabel.setText(myStopWatch.getTime()); 
                // The offsets frame may not exist yet, so it is checked before each update.
                if(_mainPanel.startTimeOffsetsFrame != null) {
                    _mainPanel.startTimeOffsetsFrame.SetRaceTime(myStopWatch.getTime());
                }
                if(_clock != null){
                    _clock.UpdateTime(myStopWatch.getTime());
                }
            });
        }
    }
    
    //Show or hide the sex and age columns to suit the sport in the timetable
    public void SetSport(Sport sport){
        // The cast relies on the XTableColumnModel installed in initComponents.
        XTableColumnModel cm = (XTableColumnModel)resultsTable.getColumnModel();
        // A column is shown unless the sport asks the race timer to hide it.
        cm.setColumnVisible(cm.getColumnByModelIndex(TIMETABLE_SEX_COL), !sport.hidesInRaceTimer(TorlaLorView.ColumnIndex.SEX));
        cm.setColumnVisible(cm.getColumnByModelIndex(TIMETABLE_AGE_COL), !sport.hidesInRaceTimer(TorlaLorView.ColumnIndex.AGE));
    }

	/**
	 * Returns the live JTable, not a copy, to code in the same package.
	 */
	JTable GetResultsTable(){
		return resultsTable;
	}
}
