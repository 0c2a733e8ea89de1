package torlalor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Guarantees the JVM never drags out the exit.
 *
 * As soon as a shutdown is requested this class starts a watchdog thread.
 * If the JVM has not exited by itself within EXIT_LIMIT_MS, the watchdog
 * halts the process.
 */
public final class ExitGuard
{
	/** Grace period between the exit request and the forced kill (8 s) */
	static final long EXIT_LIMIT_MS = 8000;

	/**
	 * volatile so a call to arm() on another thread sees the flag.
	 */
	private static volatile boolean armed = false;

	/** Status the watchdog halts with: startupFailed asks for 1. */
	private static volatile int haltStatus = 0;

	private ExitGuard()
	{
	}

	/**
	 * Registers the shutdown hook so that every JVM shutdown arms the watchdog.
	 */
	public static void install()
	{
		// The hook arms the watchdog on every shutdown path, including System.exit calls made
		// elsewhere.
		Runtime.getRuntime().addShutdownHook(
				new Thread(ExitGuard::arm, "exit-guard"));
	}

	/**
	 * Starts the watchdog. Idempotent -- only the first call starts it.
	 * The watchdog thread is a daemon thread, so it never holds the JVM
	 * alive by itself.
	 */
	public static void arm()
	{
		if (armed)
		{
			return;
		}
		armed = true;

		Thread watchdog = new Thread(() ->
		{
			try
			{
				// An interrupt does not cancel the watchdog; it only halts sooner.
				Thread.sleep(EXIT_LIMIT_MS);
			}
			catch (InterruptedException ignored)
			{
			}
			// Still alive after the grace period -> force the kill;
			// Runtime.halt() skips any remaining shutdown hooks.
			Runtime.getRuntime().halt(haltStatus);
		}, "exit-watchdog");
		// As a daemon, the watchdog alone never keeps the JVM running.
		watchdog.setDaemon(true);
		watchdog.start();
	}

	/**
	 * Handling for the startup catch blocks: logs the stack trace to
	 * startup-error.log when possible, shows the error message,
	 * then arms the watchdog and exits.
	 *
	 * @param title app name, used for the dialog caption and the log header
	 * @param error the Throwable exception captured
	 * @param configDir folder where startup-error.log is created
	 */
	public static void startupFailed(String title, Throwable error, File configDir)
	{
		String logNote = "";
		// Catching Throwable here means a failure to write the log never stops the dialog or the
		// exit.
		try
		{
			configDir.mkdirs();
			File logFile = new File(configDir, "startup-error.log");
			// Opened in append mode, so earlier startup failures stay in the file.
			try (PrintWriter out = new PrintWriter(
					new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")))
			{
				out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
						+ " " + title + " 2.5.2"
						+ " (Java " + System.getProperty("java.version") + ") could not start:");
				error.printStackTrace(out);
				out.println();
			}
			logNote = "\n\nDetails were saved in:\n" + logFile.getPath();
		}
		catch (Throwable unwritable)
		{
			// can't write the log -- the stderr print below remains a last resort
		}
		error.printStackTrace();
		try
		{
			javax.swing.JOptionPane.showMessageDialog(null,
					title + " could not start:\n" + error + logNote,
					title, javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable noGui)
		{
			// no display / headless
		}
		// Armed before System.exit, so a hanging shutdown hook still ends in a halt after
		// EXIT_LIMIT_MS; the hook's own arm() call then returns at once.
		haltStatus = 1;
		arm();
		System.exit(1);
	}
}
