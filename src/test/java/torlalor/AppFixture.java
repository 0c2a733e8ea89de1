/*
 * Gives UI tests one shared running program and helpers for working its Swing windows. On its
 * first call, view points the program's data folder, preferences node, portal and web port at
 * throwaway local ones, then starts it. It waits for the main window, dismisses the startup
 * dialogs and caches the view that press and the other view helpers use. The other helpers poll
 * Window.getWindows and walk component trees on the event thread through edt, with fixed timeouts
 * that end in AssertionError. press, click and onNextDialog queue their clicks, so a modal dialog
 * they open does not block the test thread.
 */
package torlalor;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM as TorlaLorApp.main does, with its data folder, preferences
 * and portal on this machine, and helps tests drive it and answer its modal dialogs.
 */
public final class AppFixture {
    private static TorlaLorView view;
    /**
     * Holds the error to rethrow when startup did not finish, so every later test fails fast
     * instead of retrying a broken start.
     */
    private static Exception failed;

    public interface ThrowingRunnable { void run() throws Exception; }

    private AppFixture() {}

    public static synchronized TorlaLorView view() throws Exception {
        if (view != null) return view;
        if (failed != null) throw failed;
        // Set before the work starts: if any step below throws, later calls rethrow this instead
        // of starting a second program.
        failed = new IllegalStateException("the main window did not show");
        System.setProperty("madtown.dataDir", Files.createTempDirectory("torlalor-test").toString());
        // A new node name per run keeps tests away from real preferences, and the shutdown hook
        // removes the node.
        String node = "madtown/test" + System.nanoTime();
        System.setProperty("madtown.prefsNode", node);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { java.util.prefs.Preferences.userRoot().node(node).removeNode(); } catch (Exception ignored) { }
        }));
        // The portal's actual port is read back from its address, so the URL matches whatever port
        // it bound.
        int portal = torlalor.portal.PortalStandIn.start(0).getAddress().getPort();
        System.setProperty("madtown.portalUrl", "http://127.0.0.1:" + portal);
        // A web port set outside the fixture is left alone.
        if (System.getProperty("madtown.webPort") == null) System.setProperty("madtown.webPort", "0");
        TorlaLorApp.main(new String[0]);
        long end = System.currentTimeMillis() + 60000;
        // The 60 second budget also covers the dialog loop below, which shares end.
        while (TorlaLorView.GetCurrent() == null || !edt(() -> TorlaLorView.GetCurrent().getFrame().isShowing())) {
            if (System.currentTimeMillis() > end) throw failed;
            Thread.sleep(100);
        }
        // The trial start shows the one-time notice, then the License dialog: answer both.
        while (System.currentTimeMillis() < end) {
            Window w = edt(() -> {
                for (Window x : Window.getWindows()) if (x instanceof JDialog d && d.isShowing() && d.isModal()) return x;
                return null;
            });
            // Reaching the License dialog ends the loop, and any other modal dialog before it gets
            // OK; when time runs out without it, startup still goes on.
            if (w != null && w.getClass().getName().endsWith("LicenseDialog")) { edt(w::dispose); break; }
            if (w != null) click(w, "OK");
            Thread.sleep(100);
        }
        view = TorlaLorView.GetCurrent();
        failed = null;
        return view;
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        // On the event thread the callable runs directly, since invokeAndWait can't be called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { out.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        // A checked exception thrown on the event thread is rethrown here on the caller's thread.
        if (err.get() != null) throw err.get();
        return out.get();
    }

    public static void edt(ThrowingRunnable r) throws Exception {
        edt(() -> { r.run(); return null; });
    }

    /** The next modal dialog that shows within 10 s gets the action, run on the EDT. */
    public static void onNextDialog(Consumer<JDialog> action) {
        // The snapshot is taken before the action that opens the dialog, so a dialog already
        // showing is never the one answered.
        java.util.Set<Window> before = java.util.Set.of(Window.getWindows());
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isModal() && d.isShowing() && !before.contains(d)) {
                        // The action runs later on the event thread, so the polling thread stops
                        // at the first match without waiting for it.
                        SwingUtilities.invokeLater(() -> action.accept(d));
                        return;
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }, "dialog-answer");
        // A daemon thread can't keep the JVM alive; after 10 s without a match it ends and the
        // action never runs.
        t.setDaemon(true);
        t.start();
    }

    /** Presses the first visible button in c whose text is buttonText; false if there is none. */
    public static boolean click(Container c, String buttonText) {
        AbstractButton b = button(c, buttonText);
        if (b == null) return false;
        if (SwingUtilities.isEventDispatchThread()) b.doClick(0);
        else SwingUtilities.invokeLater(() -> b.doClick(0));
        return true;
    }

    private static AbstractButton button(Container c, String text) {
        for (java.awt.Component k : c.getComponents()) {
            // Searches depth-first, and only buttons that are showing count, so hidden ones on
            // other cards or tabs are passed over.
            if (k instanceof AbstractButton b && b.isShowing() && text.equals(b.getText())) return b;
            if (k instanceof Container kc) {
                AbstractButton b = button(kc, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    public static Window waitWindow(String titlePart, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Window found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    String title = w instanceof java.awt.Dialog d ? d.getTitle()
                            : w instanceof java.awt.Frame f ? f.getTitle() : null;
                    if (w.isShowing() && title != null && title.contains(titlePart)) return w;
                }
                return null;
            });
            if (found != null) return found;
            Thread.sleep(50);
        }
        // Titles match by substring; windows without a title never match.
        throw new AssertionError("no window titled " + titlePart);
    }

    /** Waits up to 10 s, on the EDT, for done to hold. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // done runs on the event thread at each 50 ms poll, so it reads Swing state on the thread
        // that owns it.
        while (!edt(done)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    public static String title(Window w) {
        return w instanceof java.awt.Dialog d ? d.getTitle() : w instanceof java.awt.Frame f ? f.getTitle() : null;
    }

    /** The component named name inside c, or null. */
    public static java.awt.Component find(Container c, String name) {
        for (java.awt.Component k : c.getComponents()) {
            if (name.equals(k.getName())) return k;
            // Searches depth-first by component name, so names set with setName, such as the
            // wizard's fields, return the first match.
            java.awt.Component in = k instanceof Container kc ? find(kc, name) : null;
            if (in != null) return in;
        }
        return null;
    }

    /** Every component of the type inside c, in order. */
    public static <T> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            // A match is still searched inside, so nested components of the type come after their
            // parent.
            if (k instanceof Container kc) out.addAll(all(kc, type));
        }
        return out;
    }

    /** The first showing window that passes the test within 10 s. */
    public static Window waitFor(java.util.function.Predicate<Window> test) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Window found = edt(() -> {
                for (Window w : Window.getWindows()) if (w.isShowing() && test.test(w)) return w;
                return null;
            });
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no such window showed");
    }

    /** Clicks one of the view's buttons or menu items, later on the EDT (it may open a modal dialog). */
    public static void press(String field) throws Exception {
        java.lang.reflect.Field f = TorlaLorView.class.getDeclaredField(field);
        f.setAccessible(true);
        // Reads a private field of the view by reflection, so the name must match a field declared
        // in TorlaLorView, and view must have run first.
        AbstractButton b = (AbstractButton) f.get(view);
        // The click is queued rather than run, so a modal dialog it opens doesn't block the test
        // thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers the next file chooser with this file. */
    public static void chooseFile(java.io.File file) throws Exception {
        Window d = waitFor(x -> x instanceof java.awt.Dialog && !all(x, javax.swing.JFileChooser.class).isEmpty());
        edt(() -> {
            javax.swing.JFileChooser fc = all(d, javax.swing.JFileChooser.class).get(0);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Removes every division tab through its Remove Group button. */
    public static void removeDivisions() throws Exception {
        while (edt(() -> !view.GetFilterMap().isEmpty())) {
            int left = edt(() -> {
                // Each round takes the first tab and waits for the count to drop, since removal
                // may finish after doClick returns; until fails after 10 s if it never does.
                filteredRunnerViewPanel p = view.GetFilterMap().get(0);
                ((javax.swing.JTabbedPane) p.getParent()).setSelectedComponent(p);
                for (AbstractButton b : all(p, AbstractButton.class)) if ("Remove Group".equals(b.getText())) b.doClick(0);
                return view.GetFilterMap().size();
            });
            until(() -> view.GetFilterMap().size() < left);
        }
    }

    /** The main window's menu item (or menu) with this name, at any depth. */
    public static javax.swing.JMenuItem menuItem(String name) {
        java.util.List<javax.swing.MenuElement> todo = new java.util.ArrayList<>(java.util.List.of(view.getFrame().getJMenuBar().getSubElements()));
        while (!todo.isEmpty()) {
            javax.swing.MenuElement e = todo.remove(0);
            // Searches breadth-first over the menu tree; menus are JMenuItems too, so a menu's
            // name also matches, and names, not labels, are compared.
            if (e instanceof javax.swing.JMenuItem i && name.equals(i.getName())) return i;
            todo.addAll(java.util.List.of(e.getSubElements()));
        }
        throw new AssertionError("no menu item " + name);
    }
}
