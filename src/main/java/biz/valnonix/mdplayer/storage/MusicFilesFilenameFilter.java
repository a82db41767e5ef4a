/*
 * Accepts file names ending in a dot and an aac, mp3, m4a, wav, ogg or flac extension, in any
 * case.
 */
package biz.valnonix.mdplayer.storage;

import java.io.File;
import java.io.FilenameFilter;

public class MusicFilesFilenameFilter implements FilenameFilter {

    private static final String REGEX = ".*[\\.](?i)(aac|mp3|m4a|wav|ogg|flac)$";

    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches(REGEX);
    }
}
