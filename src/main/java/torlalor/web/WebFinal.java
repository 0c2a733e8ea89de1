/*
 * Sends a race's final results to the website by one of two paths. The File menu path checks
 * authorization, builds a final meet and asks first. The export path asks only when a license key
 * is stored, and attaches the saved sheet. Both end in send, which posts the auth fields, the live
 * results payload and any sheet on a background thread, and reports through WebRaceSync's info,
 * failed and onDone hooks.
 */
package torlalor.web;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import torlalor.TorlaLorView;
import torlalor.export.MeetSheetBuilder;
import torlalor.export.MeetSheetExporter;
import torlalor.license.LicenseManager;

/**
 * Publishes the final results on the website: from File → Publish Final Results, or offered
 * after a final results sheet is saved (then the sheet goes along).
 */
public final class WebFinal {

    private WebFinal() {}

    static final String TITLE = "Publish Final Results";

    public static void publishFromMenu(TorlaLorView view) {
        try {
            // When auth throws, the failure is shown and nothing is built or asked.
            WebRaceApi.auth();
        } catch (WebRaceApi.WebException e) {
            WebRaceSync.failed(TITLE, e);
            return;
        }
        MeetSheetExporter.Meet meet = MeetSheetBuilder.build(view, MeetSheetExporter.Mode.FINAL);
        if (!LiveResults.anyResult(meet)) {
            WebRaceSync.info(TITLE, "This race has no results to publish yet.");
            return;
        }
        // Answer 0 is Publish; any other answer reports cancelled to onDone.
        if (WebRaceSync.ask.ask(TITLE, "Publish the final results of " + meet.raceName
                + " on the website?\n\nLive results for this race stop once they are published.",
                new String[] { "Publish", "Cancel" }) != 0) {
            WebRaceSync.onDone.accept("cancelled");
            return;
        }
        send(meet, null);
    }

    /** After a final results sheet is saved: offers to publish it, when this PC holds a license. */
    public static void offerAfterExport(TorlaLorView view, File file, MeetSheetExporter.Meet meet) {
        // With no stored license key, or no result in the meet, nothing is asked; declining here
        // does not call onDone.
        if (LicenseManager.storedLicenseKey().isEmpty() || !LiveResults.anyResult(meet)) return;
        if (WebRaceSync.ask.ask(TITLE, "Also publish these final results on the website, with "
                + file.getName() + " attached?", new String[] { "Publish", "Not Now" }) != 0) return;
        send(meet, file);
    }

    static void send(MeetSheetExporter.Meet meet, File sheet) {
        new Thread(() -> {
            try {
                Map<String, Object> req = new LinkedHashMap<>(WebRaceApi.auth());
                // Payload keys are added after the auth fields, so a key present in both takes the
                // payload's value.
                req.putAll(LiveResults.payload(meet));
                if (sheet != null) {
                    req.put("file_name", sheet.getName());
                    req.put("file_base64", Base64.getEncoder().encodeToString(Files.readAllBytes(sheet.toPath())));
                }
                Map<String, Object> r = WebRaceApi.call("/api/races/final", req);
                // Both flags must be JSON true; found tells a race missing from the website apart
                // from one this PC may not publish.
                if (!Boolean.TRUE.equals(r.get("found")) || !Boolean.TRUE.equals(r.get("allowed"))) {
                    throw new WebRaceApi.WebException(Boolean.TRUE.equals(r.get("found"))
                            ? "This PC may not publish results for " + WebRaceApi.str(r.get("name")) + "."
                            : "This race isn't on the website yet. Use Save To Web first.",
                            Collections.emptyList());
                }
                // Success is shown on the event thread, and onDone gets published: followed by the
                // race id, for example published:42.
                SwingUtilities.invokeLater(() -> {
                    WebRaceSync.info(TITLE, "The final results of " + WebRaceApi.str(r.get("name"))
                            + " are published on the website.");
                    WebRaceSync.onDone.accept("published:" + WebRaceApi.num(r.get("race_id")));
                });
            } catch (Exception e) {
                WebRaceSync.failed(TITLE, e);
            }
        }, "web-final").start();
    }
}
