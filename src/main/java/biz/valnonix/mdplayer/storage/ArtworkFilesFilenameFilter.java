/*
 * Accepts only files whose whole name, ignoring case, is folder or cover with a jpg, jpeg or png
 * extension.
 */
package biz.valnonix.mdplayer.storage;

import java.io.File;
import java.io.FilenameFilter;

class ArtworkFilesFilenameFilter implements FilenameFilter {

    private static final String REGEX = "(folder|cover)\\.(jpg|jpeg|png)";

    @Override
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase().matches(REGEX);
    }
}
