/*
 * Runs a TCP server that lets remote clients read and change the race times held in the view's
 * results table. The accept loop in run() gives each connection a Client with its own thread. Each
 * client receives periodic heartbeats and sends line commands (PLUNGE:, BIB:, TIME) that take
 * times or fill in bib numbers. Every change to the times happens under the static TIMES_LOCK.
 * After a change, the affected row goes out as a PASS line to every connected client through
 * writeToAll.
 */
package torlalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import torlalor.multisport.RaceFormat;

public class RemoteResultsServer implements Runnable {

    /**
     * Used both as the heartbeat interval and as the socket read timeout, so a client loop wakes
     * at least this often to check whether a heartbeat is due.
     */
    private static final int HEARTBEAT_MS = 100;
    /**
     * Sent in every heartbeat so clients can tell that the PLUNGE: command is accepted.
     */
    static final String PLUNGE_CAPABLE = "plunge";

    // Serializes changes to the race times made from the client threads.
    private static final Object TIMES_LOCK = new Object();


    /**
     * Copy-on-write, so writeToAll can iterate while client threads remove themselves in
     * disconnect() without a ConcurrentModificationException.
     */
    private final List<Client> connectedClients = new java.util.concurrent.CopyOnWriteArrayList<>();
    private ServerSocket resultsSocket;
    /**
     * False when the port could not be bound; run() then returns at once and no clients are ever
     * accepted.
     */
    private boolean isValid;
    private TorlaLorView _rtvPointer;
    /**
     * Only touched by the accept thread; ids start at 1 and grow by one per connection.
     */
    private int curID;

    public RemoteResultsServer(int resultPort, TorlaLorView rtvPointer) {
        _rtvPointer = rtvPointer;
        try {
            // Binding happens in the constructor, so a port already in use shows up as isValid ==
            // false rather than as an exception to the caller.
            resultsSocket = new ServerSocket(resultPort);
            isValid = true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            isValid = false;
        }

    }

    private void writeToAll(String msg) {
        for (Client c : connectedClients)
            c.write(msg);
    }

    @Override
    public void run() {
        Client newClient;
        // Loops for the life of the server; an exception from accept or from setting up a client
        // is printed and the loop goes on.
        while(isValid)
        {
            try {

                Socket sock = resultsSocket.accept();
                curID++;
                // The client joins the broadcast list before its thread starts, so it also
                // receives PASS lines from changes made by other clients.
                connectedClients.add(newClient = new Client( curID, sock));
                new Thread(newClient).start();
                System.out.printf("Client %d connected.%n", curID);

            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Callers MUST hold TIMES_LOCK.

    /** Index of the first row whose BIB # cell is empty, or -1 if there is none. */
    int firstRowWithoutBib() {
        // Column 2 is "BIB #" in ResultsTableModel; its cells hold strings, since insertRow turns
        // null cells into "".
        ResultsTableModel t = _rtvPointer.GetTimeTable();
        for (int i = 0; i < t.getRowCount(); i++)
            if (t.getValueAt(i, 2).toString().isEmpty())
                return i;
        return -1;
    }

    /**
     * Must be called with TIMES_LOCK held; it writes the bib, pushes the runner's data from the
     * view, and then broadcasts the row so all clients see the same value.
     */
    void fillBib(int row, String bib) {
        _rtvPointer.GetTimeTable().setValueAt(bib, row, 2);
        _rtvPointer.PushRunnerScoreFromWeb(row);
        writeToAll(passLine(row));
    }

    /** PASS payload for the given row: columns 0..7 joined with {@code !=!}. */
    String passLine(int row) {
        // Example: for a row with cells a..k, the result is "PASS:a!=!b!=!c!=!d!=!e!=!f!=!g!=!h".
        // The columns SPLITS, TEAM and POINT are never sent.
        ResultsTableModel t = _rtvPointer.GetTimeTable();
        StringBuilder sb = new StringBuilder("PASS:");
        for (int i = 0; i <= 7; i++) {
            if (i > 0) sb.append("!=!");
            sb.append(t.getValueAt(row, i));
        }
        return sb.toString();
    }

    /**
     * One connected socket, served by its own thread; writes from any thread go through the
     * autoflushing PrintWriter.
     */
    private class Client implements Runnable {
        private final BufferedReader inFromClient;
        private final PrintWriter outToClient;
        private final Socket sock;
        private final int id;

        private Client(int id, Socket s) throws IOException {

            inFromClient = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Autoflush is on, so each println in write() reaches the socket without a separate
            // flush.
            outToClient = new PrintWriter(s.getOutputStream(), true);
            // readLine gives up after HEARTBEAT_MS, so an idle client still gets its heartbeats.
            s.setSoTimeout(HEARTBEAT_MS);

            this.sock = s;
            this.id = id;
        }

        void write(String message) {
            outToClient.println(message);
        }

        void disconnect() {
            try {
                // Removed from the list first, so broadcasts that start later skip this client
                // while its streams close.
                connectedClients.remove(this);
                sock.close();
                outToClient.flush();
                outToClient.close();
                inFromClient.close();
                System.out.printf("Client %d disconnected.%n", id);
            } catch(IOException e) {
                System.err.printf("Error closing connection to socket. (%s: %s)%n", e.getClass().getSimpleName(), e.getMessage());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        void flush() {
            outToClient.flush();
        }

        /* Handle a PLUNGE: command with a payload of <bib> or <bib>@<number>.
         *
         * With a positive number after the '@', a time is taken for the bib
         * together with that number. Otherwise the bib goes into the first row
         * without a bib, or a new time is taken for it if every row has one.
         */
        private void plunge(String payload) {
            // rfid stays 0 unless a positive number follows the last '@'. Example: "42@7" gives
            // bib "42" and 7; "42@x" gives bib "42" and 0; "@5" is not split, because at must be
            // above 0.
            int rfid = 0;
            int at = payload.lastIndexOf('@');
            if (at > 0) {
                try {
                    rfid = Integer.parseInt(payload.substring(at + 1).trim());
                } catch (NumberFormatException ignore) {
                    rfid = 0;
                }
                // The bib part is cut off even when the number did not parse, so "42@x" is handled
                // as bib "42".
                payload = payload.substring(0, at).trim();
            }

            if (rfid > 0) {
                synchronized (TIMES_LOCK) {
                    // The row index returned here is the one broadcast, so the PASS line matches
                    // the newly added time.
                    int addedRow = _rtvPointer.raceClock.takeTimeWithBib(payload, rfid);
                    writeToAll("TIME ADDED");
                    writeToAll(passLine(addedRow));
                }
                flush();
                return;
            }

            if (payload.isEmpty()) {
                write("ERROR:Unknown Request!");
                flush();
                return;
            }
            // Finding the empty row and filling it happen under one lock, so two clients cannot
            // both claim the same row.
            synchronized (TIMES_LOCK) {
                int empty = firstRowWithoutBib();
                if (empty >= 0) {
                    fillBib(empty, payload);
                    return;
                }
                int addedRow = _rtvPointer.raceClock.takeTimeWithBib(payload);
                writeToAll("TIME ADDED");
                writeToAll(passLine(addedRow));
            }
            flush();
        }

        @Override
        public void run() {
            // The first heartbeat goes out only after HEARTBEAT_MS has passed, not on connect.
            long nextHeartbeat = System.currentTimeMillis() + HEARTBEAT_MS;
            try {
                // checkError flushes and reports any failed write, so the loop ends once the
                // client is gone and a heartbeat or reply cannot be delivered.
                while (sock.isConnected() && !outToClient.checkError())
                {
                    if (System.currentTimeMillis() > nextHeartbeat) {
                        // Fields are separated by '#': the clock time cut to its first 8
                        // characters, the bibs-needed, finisher and remaining counts, the
                        // capability word, and the race legs joined by '|'.
                        write("!HBS#" + _rtvPointer.raceClock.GetCurrentClockTime().substring(0, 8)
                                + "#" + _rtvPointer.raceClock.GetBibsNeededCount()
                                + "#" + _rtvPointer.raceClock.GetFinisherCount()
                                + "#" + _rtvPointer.raceClock.GetRemainingCounts()
                                + "#" + PLUNGE_CAPABLE
                                + "#legs=" + String.join("|", RaceFormat.legs()));
                        nextHeartbeat = System.currentTimeMillis() + HEARTBEAT_MS;
                    }
                    String commandString;
                    try {
                        commandString = inFromClient.readLine();
                    }
                    catch (SocketTimeoutException e) {
                        // The timeout only means nothing arrived in HEARTBEAT_MS; going back to
                        // the top lets a due heartbeat be sent.
                        continue;
                    }

                    // A null line (end of stream) is skipped; the loop keeps running until a write
                    // fails.
                    if (null != commandString)
                    {
                        // Checked before the BIB: and TIME tests, which use contains(), so a
                        // PLUNGE payload that holds those words is not taken for another command.
                        if (commandString.startsWith("PLUNGE:")) {
                            plunge(commandString.substring("PLUNGE:".length()).trim());
                            continue;
                        }
                        if (commandString.contains("BIB:"))
                        {
                            // Example: "BIB:42" gives ["BIB", "42"] and is accepted; "BIB:" gives
                            // only ["BIB"] because split drops the trailing empty part, so it gets
                            // the error; "BIB:4:2" also gets the error.
                            String[] parts = commandString.split(":");
                            if (parts.length == 2)
                            {
                                // Unlike PLUNGE:, a bib with no free row is refused instead of
                                // taking a new time.
                                synchronized (TIMES_LOCK) {
                                    int indexWithoutBib = firstRowWithoutBib();
                                    if (indexWithoutBib > -1)
                                        fillBib(indexWithoutBib, parts[1]);
                                    else
                                        write("ERROR:No Available timeslots for time entry!");
                                }
                            }
                            else
                                write("ERROR:Unknown Request!");
                            flush();
                            continue;
                        }

                        // Any line that contains "TIME" and was not caught above takes a time; the
                        // broadcast runs after the lock is released.
                        if(commandString.contains("TIME"))
                        {
                            synchronized (TIMES_LOCK) {
                                _rtvPointer.raceClock.takeTime();
                            }
                            writeToAll("TIME ADDED");
                            flush();
                        }
                    }
                }
            } catch (Exception ex) { ex.printStackTrace();}
            // Reached after the loop ends or after any exception, so the client always leaves the
            // broadcast list.
            disconnect();
        }
    }
}
