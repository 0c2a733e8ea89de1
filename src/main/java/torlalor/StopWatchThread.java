/*
 * Keeps race time as banked milliseconds plus the time since the last start, taken from
 * System.nanoTime, so the clock needs no ticking thread. Every method that touches the state is
 * synchronized on the watch, and run only resets it.
 */
package torlalor;

import java.util.Locale;

/**
 * The race stopwatch. The time is worked out when read, so no thread has to run; safe to use from
 * several threads.
 */
public class StopWatchThread implements Runnable {

    /** Time counted up to the last pause or setting. */
    private long bankedMs;
    /** System.nanoTime() when the watch last started or was set while running; -1 while stopped. */
    private long startNs = -1;

    /** Sets the watch to a stopped zero and returns. */
    @Override
    public void run() {
        resetWatch();
    }

    public synchronized void startWatch() {
        // Starting a watch that is already running does nothing, so its start point is not moved.
        if (startNs < 0) startNs = System.nanoTime();
    }

    public synchronized void pauseWatch() {
        bankedMs = elapsedMs();
        startNs = -1;
    }

    public synchronized void resetWatch() {
        bankedMs = 0;
        startNs = -1;
    }

    /** Sets the elapsed time; a running watch keeps running from there. */
    public synchronized void setElapsedMs(long ms) {
        bankedMs = ms;
        if (startNs >= 0) startNs = System.nanoTime();
    }

    /** The elapsed time as "HH:MM:SS.mmm". */
    public synchronized String getTime() {
        long ms = elapsedMs();
        // Hours are not wrapped at 24: 3723004 ms gives 01:02:03.004.
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private long elapsedMs() {
        return startNs < 0 ? bankedMs : bankedMs + (System.nanoTime() - startNs) / 1000000;
    }
}
