/*
 * Resolves the data folder afresh on each call, so a madtown.dataDir property set before first use
 * moves every file the program keeps there.
 */
package torlalor;

import java.io.File;

/**
 * The program's data folder: the madtown.dataDir system property, or ~/.torlalor.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /** Creates the data folder if it is missing. */
    public static void init() {
        dataDir().mkdirs();
    }

    public static File dataDir() {
        return new File(System.getProperty("madtown.dataDir",
                System.getProperty("user.home") + File.separator + ".torlalor"));
    }
}
