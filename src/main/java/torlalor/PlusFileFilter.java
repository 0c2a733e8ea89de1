/*
 * Accepts every folder so the chooser can move through them, and a file when its lower-cased name
 * ends in a dot and one of the extensions. Extensions must therefore be given in lower case and
 * without the dot.
 */
package torlalor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and files with one of the given extensions.
 */
public class PlusFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public PlusFileFilter(String description, String... extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext)) return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
