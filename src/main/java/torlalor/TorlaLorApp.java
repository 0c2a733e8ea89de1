/*
 * Lets only the first start keep a window. main first tries to hand a given race file path to a
 * copy already listening on a loopback port, and returns if one accepted it. Otherwise the Swing
 * Application Framework calls initialize with the arguments and then startup. startup builds the
 * view, makes exit wait on the view's unsaved-changes check, shows the window, starts listening on
 * the port and opens the start file. Paths that later starts send arrive on a background thread
 * and are passed to the same view on the Swing event thread.
 */
package torlalor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import javax.swing.SwingUtilities;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class TorlaLorApp extends SingleFrameApplication {

    /** Loopback port on which a running copy takes race files handed on by a second start. */
    static final int OPEN_PORT = Integer.getInteger("madtown.openPort", 19998);

    /**
     * Race file named as the first argument, or null; set in initialize, which the framework calls
     * before startup.
     */
    private String startFile;

    @Override
    protected void initialize(String[] args) {
        startFile = args.length > 0 ? args[0] : null;
    }

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        try {
            final TorlaLorView view = new TorlaLorView(this);
            addExitListener(new ExitListener() {
                @Override
                public boolean canExit(EventObject event) {
                    // Returning false cancels the exit, so a user who declines the unsaved-changes
                    // prompt keeps the window.
                    return view.ConfirmUnsavedChanges();
                }

                @Override
                public void willExit(EventObject event) {
                }
            });
            show(view);
            listenForOtherCopies(view);
            if (startFile != null) {
                // The start file opens through the same method as a handed-on path, so a first
                // start and a later start open files alike.
                view.OpenRaceFileFromAnotherCopy(startFile);
            }
        } catch (Throwable t) {
            ExitGuard.startupFailed("TorlaLor", t, AppPaths.dataDir());
        }
    }

    /** Race files handed on by a later start are opened in this window. */
    private static void listenForOtherCopies(final TorlaLorView view) {
        final ServerSocket server;
        try {
            // Bound to loopback only, with a backlog of five waiting connections; if the port
            // cannot be bound, this copy runs without taking handed-on files.
            server = new ServerSocket(OPEN_PORT, 5, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                // Each connection carries one path line and is closed after reading; any failure
                // drops only that connection and the loop keeps accepting.
                try (Socket s = server.accept()) {
                    String path = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    // Swing components are touched only on the event thread, so the open is queued
                    // there.
                    SwingUtilities.invokeLater(() -> view.OpenRaceFileFromAnotherCopy(path));
                } catch (Exception ignored) {
                }
            }
        }, "open-listener");
        // Daemon, so this endless loop never keeps the JVM alive after the window exits.
        t.setDaemon(true);
        t.start();
    }

    /** Hands the path to a copy already running on this machine; false when there is none. */
    static boolean handToRunningCopy(String path) {
        // A successful connect means some program is listening on the port; the path goes as one
        // UTF-8 line, and println flushes it because auto-flush is on.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), OPEN_PORT);
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            out.println(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of TorlaLorApp
     */
    public static TorlaLorApp getApplication() {
        return Application.getInstance(TorlaLorApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // Made absolute here because the running copy resolves the path against its own working
        // directory, which can differ.
        if (args.length > 0 && handToRunningCopy(new java.io.File(args[0]).getAbsolutePath())) {
            return;
        }
        ExitGuard.install();
        // The look and feel, MadTownLaf, is named by Application.lookAndFeel in TorlaLorApp.properties.
        launch(TorlaLorApp.class, args);
    }
}
