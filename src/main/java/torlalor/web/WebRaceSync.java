package torlalor.web;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import torlalor.RaceFiles;
import torlalor.RaceSettings;
import torlalor.TorlaLorView;
import torlalor.Sport;
import torlalor.multisport.RaceFormat;

/**
 * UI for talking to the website: download a race file from the website,
 * "Save to website", and the DNS check after a normal Open.
 *
 * Each web call runs on a background thread. The background thread never
 * touches the tables; it hands its answer back with SwingUtilities.invokeLater.
 */
public final class WebRaceSync {
    private WebRaceSync() {}

    /**
     * Shows a dialog with the given buttons and returns the one pressed.
     * Tests can swap in an automatic one.
     */
    public interface Ask {
        /** @return index into options, or JOptionPane.CLOSED_OPTION when closed. */
        int ask(String title, Object message, String[] options);
    }

    /** The real one: an option dialog over the current window, if any. */
    public static Ask ask = (title, message, options) ->
        JOptionPane.showOptionDialog(
            TorlaLorView.GetCurrent() == null ? null
                : TorlaLorView.GetCurrent().getFrame(),
            message, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
            options, options[0]);

    // Test hooks: the real race list dialog and file chooser can be swapped out.
    public static java.util.function.Function<List<WebRaceApi.RaceInfo>, WebRaceApi.RaceInfo>
        pickRace = WebRaceSync::pickRaceDialog;
    public static java.util.function.Function<String, File>
        chooseFile = WebRaceSync::chooseFileDialog;

    /**
     * For a test. Called when a load, save or check ends, with its result:
     * "dns-checked:m/a", "loaded:name.mad", "saved:a/r/c", "created:id/racers"...
     */
    public static java.util.function.Consumer<String> onDone
        = message -> {};

    static void info(String title, Object message) {
        ask.ask(title, message, new String[] { "OK" });
    }

    /**
     * A dialog box only fits so much, so long text goes into a scrolling,
     * read-only text area.
     */
    static JScrollPane lines(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Keeps the view at the first line instead of scrolling to the end of the text.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        // Height grows 18 per line above a 40 base and stops at 320: 3 lines gives 94, 15 lines
        // gives 310, 16 or more give 320.
        scroll.setPreferredSize(new Dimension(520,
            Math.min(320, 40 + 18 * text.split("\n").length)));
        return scroll;
    }

    /** Up to `max` items with •, then "and n more". */
    static String bullets(List<String> items, int max) {
        StringBuilder sb = new StringBuilder();
        // With 30 items and max 25 this writes 25 bullets and then "… and 5 more".
        for (int i = 0; i < items.size() && i < max; i++) {
            sb.append("  • ").append(items.get(i)).append('\n');
        }
        if (items.size() > max) {
            sb.append("  … and ").append(items.size() - max).append(" more\n");
        }
        return sb.toString();
    }

    /**
     * After a race file is opened, asks the website which of its runners are
     * marked DNS there, applies that, and asks what to do about runners who are
     * DNS here but not there. If the website can't be reached or the race isn't
     * allowed, the race file is left alone.
     */
    public static void checkDnsAfterLoad(TorlaLorView view) {
        // Boolean.getBoolean reads the system property, so only -Dmadtown.noWebDnsCheck=true (any
        // case) turns the check off.
        if (Boolean.getBoolean("madtown.noWebDnsCheck")) return;
        // The ids are read here, on the calling thread, so the background thread below never
        // touches the table.
        final java.util.List<String> uuids
            = WebDnsSync.uuids(view.GetAllRunnersTableModel());
        if (uuids.isEmpty()) return;
        new Thread(() -> {
            WebRaceApi.DnsAnswer answer;
            try {
                answer = WebRaceApi.dns(uuids);
            } catch (Exception e) {
                // The website didn't answer; the race file is there either way.
                System.out.println("Web DNS check skipped: " + e.getMessage());
                // This call and the not-found/not-allowed one below call onDone on the background
                // thread; only the answered path calls it on the UI thread.
                onDone.accept("dns-skipped");
                return;
            }
            // A race the website doesn't know, or one this PC may not see, leaves the race file
            // untouched and shows no dialog.
            if (!answer.found || !answer.allowed) {
                onDone.accept(answer.found ? "dns-not-allowed" : "dns-not-web");
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // Applied on the UI thread against the live table, so rows changed since the ids
                // were read are matched again by id.
                WebDnsSync.Result r = WebDnsSync.apply(
                    view.GetAllRunnersTableModel(), answer.dnsUuids);
                boolean cleared = false;
                if (r.anything()) {
                    StringBuilder msg = new StringBuilder(
                        "Website DNS check for " + answer.raceName + ":\n\n");
                    if (!r.marked.isEmpty()) {
                        msg.append("Marked DNS (their coach marked them DNS on the website):\n")
                           .append(bullets(r.marked, 25)).append('\n');
                    }
                    if (!r.haveTime.isEmpty()) {
                        msg.append("DNS on the website but they have a time here (left as is):\n")
                           .append(bullets(r.haveTime, 25)).append('\n');
                    }
                    if (!r.appOnly.isEmpty()) {
                        msg.append("DNS in this race file but NOT on the website:\n")
                           .append(bullets(r.appOnly, 25));
                        // Only the second button (index 1) clears; closing the dialog returns
                        // CLOSED_OPTION (-1) and keeps DNS.
                        if (ask.ask("Website DNS check", lines(msg.toString().trim()),
                                new String[] { "Keep DNS", "Clear DNS for these" }) == 1) {
                            WebDnsSync.clearDns(view.GetAllRunnersTableModel(), r.appOnlyRows);
                            cleared = true;
                        }
                    } else {
                        info("Website DNS check", lines(msg.toString().trim()));
                    }
                    view.RefreshFilterViews();
                    // Runners who are DNS on the website but have a time here, or local DNS kept
                    // as is, change nothing, so they alone don't mark the file unsaved.
                    if (!r.marked.isEmpty() || cleared) view.MarkUnsaved();
                }
                // Reached even when nothing differed, giving "dns-checked:0/0".
                onDone.accept("dns-checked:" + r.marked.size() + "/" + r.appOnly.size());
            });
        }, "web-dns-check").start();
    }

    /* ------------------------------ Load From Web ------------------------------ */

    /**
     * Lists the races on the website for this PC, lets the user pick one,
     * downloads it as a race file and opens it here.
     */
    public static void loadFromWeb(TorlaLorView view) {
        // Opening a downloaded race replaces the current one, so unsaved work is settled before
        // any web call.
        if (!view.ConfirmUnsavedChanges()) return;
        new Thread(() -> {
            try {
                java.util.List<WebRaceApi.RaceInfo> races = WebRaceApi.list();
                SwingUtilities.invokeLater(() -> {
                    if (races.isEmpty()) {
                        info("Load From Web",
                            "There are no races on the website for this PC yet.\n\n"
                            + "Races show up here for PCs licensed to the race's host team or "
                            + "organizer (and admin keys).");
                        onDone.accept("no-races");
                        return;
                    }
                    // Runs on the UI thread because the real picker is a modal dialog.
                    WebRaceApi.RaceInfo pick = pickRace.apply(races);
                    if (pick == null) {
                        onDone.accept("cancelled");
                        return;
                    }
                    download(view, pick);
                });
            } catch (Exception e) {
                // failed posts to the UI thread itself, so it can be called from this background
                // thread.
                failed("Load From Web", e);
            }
        }, "web-load").start();
    }

    /** The race is known; get the file, save it and open it as a normal race. */
    static void download(TorlaLorView view, WebRaceApi.RaceInfo race) {
        new Thread(() -> {
            try {
                java.util.Map.Entry<String, byte[]> dl = WebRaceApi.download(race.id);
                SwingUtilities.invokeLater(() -> {
                    File target = chooseFile.apply(dl.getKey());
                    if (target == null) {
                        onDone.accept("cancelled");
                        return;
                    }
                    try {
                        // Creates or overwrites the file; chooseFileDialog has already asked
                        // before replacing an existing one.
                        java.nio.file.Files.write(target.toPath(), dl.getValue());
                    } catch (Exception e) {
                        failed("Load From Web", e);
                        return;
                    }
                    // The race is opened from the file just written, the same way as a normal
                    // Open.
                    view.OpenRaceFile(target);
                    onDone.accept("loaded:" + target.getName());
                });
            } catch (Exception e) {
                failed("Load From Web", e);
            }
        }, "web-download").start();
    }

    /** The race to load. Real dialog: a single-selection list. */
    static WebRaceApi.RaceInfo pickRaceDialog(java.util.List<WebRaceApi.RaceInfo> races) {
        JList<WebRaceApi.RaceInfo> list = new JList<>(races.toArray(new WebRaceApi.RaceInfo[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        list.setVisibleRowCount(Math.min(12, races.size()));
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel("Pick the race to time. It will be saved as a race file (.mad) on this PC and opened."),
            BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        // 30 plus 22 per race, capped at 300: 5 races gives 140, 13 or more give 300.
        scroll.setPreferredSize(new Dimension(640, Math.min(300, 30 + 22 * races.size())));
        panel.add(scroll, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        int pressed = JOptionPane.showOptionDialog(TorlaLorView.GetCurrent().getFrame(),
            panel, "Load From Web", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null,
            new String[] { "Load", "Cancel" }, "Load");
        // OK_OPTION is 0, the index of "Load"; Cancel (1) or closing (-1) returns null.
        return pressed == JOptionPane.OK_OPTION ? list.getSelectedValue() : null;
    }

    /** Where to store locally. Real dialog: Swing's file chooser. */
    static File chooseFileDialog(String suggestedName) {
        File docs = new File(System.getProperty("user.home"),
            "Documents" + File.separator + "MadTown Timing Races");
        docs.mkdirs();
        JFileChooser chooser = new JFileChooser(docs);
        chooser.setDialogTitle("Save the race file");
        // withMad is applied again after the chooser because the user may type a name without the
        // .mad ending.
        chooser.setSelectedFile(RaceFiles.withMad(new File(docs, suggestedName)));
        if (chooser.showSaveDialog(TorlaLorView.GetCurrent().getFrame())
            != JFileChooser.APPROVE_OPTION) return null;
        File f = RaceFiles.withMad(chooser.getSelectedFile());
        // The replace question is about the final name, with its .mad ending.
        if (f.exists() && JOptionPane.showConfirmDialog(TorlaLorView.GetCurrent().getFrame(),
                f.getName() + " already exists. Replace it with the race from the website?",
                "Load From Web", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return null;
        }
        return f;
    }

    /* ------------------------------ Save To Web ------------------------------ */

    /**
     * Save the race's racers to the website.
     *
     * Asks the website what would change, shows it, and commits only if the
     * user agrees. If the race isn't on the website yet, offers to create it.
     */
    public static void saveToWeb(TorlaLorView view) {
        java.util.List<Map<String, Object>> racers = WebDnsSync.racers(view.GetAllRunnersTableModel());
        // Linked to a website race but no racers: nothing to save.
        if (racers.isEmpty() && RaceFormat.webRaceId() > 0) {
            info("Save To Web", "This race has no racers to save.");
            return;
        }
        new Thread(() -> {
            try {
                WebRaceApi.SaveAnswer diff;
                if (racers.isEmpty()) {
                    // Not linked and no racers: treat it like a race the website
                    // doesn't know, so the user is offered to create it there.
                    throw new WebRaceApi.WebException("not on the website",
                        java.util.Collections.emptyList(), "not_found");
                }
                // false asks only for the preview; the commit in confirmSaveToWeb sends the same racers
                // list with true, so it applies what was shown.
                diff = WebRaceApi.save(racers, false);
                SwingUtilities.invokeLater(() -> confirmSaveToWeb(view, racers, diff));
            } catch (WebRaceApi.WebException e) {
                // The race isn't on the website yet: offer to create it.
                if ("not_found".equals(e.code)) createOnWeb(view, racers);
                else failed("Save To Web", e);
            } catch (Exception e) {
                failed("Save To Web", e);
            }
        }, "web-save").start();
    }

    /** Shows the changes; on yes, commits the same racers. */
    private static void confirmSaveToWeb(TorlaLorView view,
                                         java.util.List<Map<String, Object>> racers,
                                         WebRaceApi.SaveAnswer diff) {
        if (diff.nothingToDo()) {
            info("Save To Web",
                "The website already matches this race (" + diff.raceName + "). Nothing to save.");
            onDone.accept("saved:nothing");
            return;
        }
        String msg = "Save to the website: " + diff.raceName + "\n\n"
            + (diff.added.isEmpty() ? ""
                : "Add (" + diff.added.size() + "):\n" + bullets(diff.added, 40) + "\n")
            + (diff.removed.isEmpty() ? ""
                : "Remove from the website (" + diff.removed.size() + "):\n"
                    + bullets(diff.removed, 40) + "\n")
            + (diff.changed.isEmpty() ? ""
                : "Change (" + diff.changed.size() + "):\n" + bullets(diff.changed, 60) + "\n")
            + diff.unchanged + " racers stay the same.";
        // "Save to website" is index 0, which equals YES_OPTION; Cancel (1) and closing (-1) both
        // stop here.
        if (ask.ask("Save To Web", lines(msg),
                new String[] { "Save to website", "Cancel" }) != JOptionPane.YES_OPTION) {
            onDone.accept("cancelled");
            return;
        }
        new Thread(() -> {
            try {
                WebRaceApi.SaveAnswer done = WebRaceApi.save(racers, true);
                SwingUtilities.invokeLater(() -> {
                    view.MarkUnsaved();
                    info("Save To Web",
                        "Saved to the website: " + done.added.size() + " added, "
                        + done.removed.size() + " removed, " + done.changed.size() + " changed.");
                    LiveResults.savedToWeb(view);
                    onDone.accept("saved:" + done.added.size() + "/"
                        + done.removed.size() + "/" + done.changed.size());
                });
            } catch (Exception e) {
                failed("Save To Web", e);
            }
        }, "web-save-commit").start();
    }

    /** Create the race on the website. Same story: preview, then confirm. */
    static void createOnWeb(TorlaLorView view,
                            java.util.List<Map<String, Object>> racers) {
        // Called on a background thread: the race is read on the UI thread.
        java.util.concurrent.FutureTask<Map<String, Object>> read = new java.util.concurrent.FutureTask<>(() -> raceInfo(view));
        SwingUtilities.invokeLater(read);
        try {
            Map<String, Object> raceInfo = read.get();
            // The website needs a race date to create the race.
            if (String.valueOf(raceInfo.get("date")).isEmpty()) {
                // Caught below and shown by failed; its problems list is empty, so only the
                // message appears.
                throw new WebRaceApi.WebException(
                    "This race isn't on the website yet. To create it there, first set the "
                    + "race date (Race Settings).", java.util.Collections.emptyList());
            }
            WebRaceApi.CreateAnswer preview = WebRaceApi.create(raceInfo, racers, false);
            SwingUtilities.invokeLater(() -> {
                String msg = "This race isn't on the website yet. Create it there?\n\n"
                    + "Race: " + preview.name + "\n"
                    + "Date: " + raceInfo.get("date") + "\n"
                    + "Sport: " + raceInfo.get("sport_label") + "\n"
                    + "Kind: " + ("school".equals(preview.kind) ? "School race" : "Public race") + "\n"
                    + "Events: " + preview.events + "\n"
                    + "Racers: " + preview.racers + "\n"
                    + (RaceFormat.hasLegs()
                        ? "Legs: " + String.join(", ", RaceFormat.legs()) + "\n" : "")
                    + (RaceFormat.isBiathlon()
                        ? "Biathlon: " + RaceFormat.biathlon().label + "\n" : "")
                    + "\nIt will be hosted by this PC's license holder. You can edit it on "
                    + "the website afterwards.";
                // As in confirmSaveToWeb, index 0 is "Create on website"; anything else cancels.
                if (ask.ask("Save To Web", lines(msg),
                        new String[] { "Create on website", "Cancel" }) != JOptionPane.YES_OPTION) {
                    onDone.accept("cancelled");
                    return;
                }
                new Thread(() -> {
                    try {
                        WebRaceApi.CreateAnswer done
                            = WebRaceApi.create(raceInfo, racers, true);
                        SwingUtilities.invokeLater(() -> {
                            // The race file now needs saving to keep the link to the website race.
                            view.MarkUnsaved();
                            info("Save To Web",
                                "Created on the website: " + done.name + " with "
                                + done.racers + " racers.\n\n"
                                + "Save the race file to keep the link to the website race.");
                            LiveResults.savedToWeb(view);
                            onDone.accept("created:" + done.raceId + "/" + done.racers);
                        });
                    } catch (Exception e) {
                        failed("Save To Web", e);
                    }
                }, "web-create-commit").start();
            });
        } catch (Exception e) {
            failed("Save To Web", e);
        }
    }

    /** The race information sent to the website when creating the race. */
    static Map<String, Object> raceInfo(TorlaLorView view) {
        RaceSettings s = view.GetRaceSettings();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", s.GetRaceName() == null ? "" : s.GetRaceName().trim());
        m.put("date", isoDate(s.GetRaceDate()));
        Sport sport = Sport.current();
        // When the sport has no code, both fields fall back to "other"/"Other" and the label is
        // not used.
        m.put("sport", sport.getCode() == null ? "other" : sport.getCode());
        m.put("sport_label", sport.getCode() == null ? "Other" : sport.getLabel());
        m.put("director", s.GetRaceDirectorName() == null ? "" : s.GetRaceDirectorName().trim());
        m.put("hosted_by", s.GetHostedBy() == null ? "" : s.GetHostedBy().trim());
        m.put("scorers", RaceSettings.getSignificant());
        m.put("max_counters", s.GetMaxCounters());
        java.util.List<Map<String, Object>> events = new ArrayList<>();
        // The race types are sent in their settings order; index i also picks that type's start
        // offset.
        Object[] types = s.GetRaceTypes();
        for (int i = 0; i < types.length; i++) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("name", String.valueOf(types[i]).trim());
            // "00:00:00" is sent for every event when the start time offsets window doesn't exist.
            ev.put("offset", view.GetStartTimeOffsetsFrame() == null
                ? "00:00:00" : view.GetStartTimeOffsetsFrame().GetRaceTimeOffset(i));
            events.add(ev);
        }
        m.put("events", events);
        return m;
    }

    /** Race Settings dates are M/D/YYYY; the website has YYYY-MM-DD. */
    public static String isoDate(String mdy) {
        // Needs exactly three parts, so "3/7/2024" gives "2024-03-07", while "2024-03-07" or null
        // gives "".
        String[] parts = mdy == null ? new String[0] : mdy.trim().split("/");
        if (parts.length != 3) return "";
        try {
            int month = Integer.parseInt(parts[0].trim());
            int day = Integer.parseInt(parts[1].trim());
            int year = Integer.parseInt(parts[2].trim());
            // Only ranges are checked: the year must be 2000 to 2100, and any day from 1 to 31
            // passes for every month.
            if (year < 2000 || year > 2100 || month < 1 || month > 12 || day < 1 || day > 31) {
                return "";
            }
            // Locale.ROOT keeps the digits ASCII whatever the default locale is.
            return String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", year, month, day);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Shows a failed web call on the UI thread, with any problems the website listed. */
    static void failed(String title, Exception e) {
        SwingUtilities.invokeLater(() -> {
            // Some exceptions have no message, so the class name is shown instead.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            // These network failures are replaced by one plain message, and onDone gets that
            // message too.
            if (e instanceof java.net.UnknownHostException
                    || e instanceof java.net.ConnectException
                    || e instanceof java.net.SocketTimeoutException) {
                msg = "Couldn't reach the website. Check the internet connection and try again.";
            }
            StringBuilder text = new StringBuilder(msg);
            if (e instanceof WebRaceApi.WebException
                    && !((WebRaceApi.WebException) e).problems.isEmpty()) {
                // At most 30 of the website's problems are listed, then a count of the rest.
                text.append("\n\n").append(bullets(((WebRaceApi.WebException) e).problems, 30));
            }
            info(title, lines(text.toString()));
            onDone.accept("error: " + msg);
        });
    }
}
