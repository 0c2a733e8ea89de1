/*
 * Matches endings case-insensitively. withMad keeps any other ending, so race.txt becomes
 * race.txt.mad, race.COW becomes race.mad, and race.MAD is returned unchanged.
 */
package torlalor;

import java.io.File;

/**
 * Race file names: races are saved as .mad; legacy .cow files are still opened.
 */
public final class RaceFiles {

    private RaceFiles() {
    }

    public static PlusFileFilter filter() {
        return new PlusFileFilter("Race Files (*.mad, *.cow)", "mad", "cow");
    }

    public static boolean isLegacy(File f) {
        return f.getName().toLowerCase().endsWith(".cow");
    }

    /** The same file with the .mad ending: a .cow ending is replaced, a missing one added. */
    public static File withMad(File f) {
        String name = f.getName();
        if (name.toLowerCase().endsWith(".mad")) return f;
        if (isLegacy(f)) name = name.substring(0, name.length() - 4);
        // The new name stays in the same folder as the original.
        return new File(f.getParentFile(), name + ".mad");
    }
}
