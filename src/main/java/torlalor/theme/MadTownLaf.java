package torlalor.theme;

import com.formdev.flatlaf.FlatLightLaf;

/**
 * The FlatLaf light look-and-feel under the app's own name.
 */
public class MadTownLaf extends FlatLightLaf {

    /**
     * Returned by getName, so this is the name the look-and-feel reports.
     */
    public static final String NAME = "MadTown Timing";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "MadTown Timing (FlatLaf light, website colours)";
    }
}
