/*
 * Runs a task on the Swing event thread, blocks the calling request thread until the result is
 * ready, and turns interruption or a failure in the task into a ServletException.
 */
package torlalor.servlets;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.servlet.ServletException;
import javax.swing.SwingUtilities;

/** Runs servlet work on the Swing event thread, where the view's models live, and waits. */
final class Edt {
    private Edt() {
    }

    static <T> T call(Callable<T> task) throws ServletException {
        FutureTask<T> f = new FutureTask<T>(task);
        // On the event thread the task runs inline, because queuing it and then waiting would
        // block the only thread able to run it.
        if (SwingUtilities.isEventDispatchThread()) {
            f.run();
        } else {
            SwingUtilities.invokeLater(f);
        }
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServletException(e);
        } catch (ExecutionException e) {
            throw new ServletException(e.getCause());
        }
    }
}
