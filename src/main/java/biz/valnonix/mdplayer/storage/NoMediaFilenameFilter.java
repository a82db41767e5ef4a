/*
 * Accepts a file name when the regular expression .nomedia matches the whole name.
 */
package biz.valnonix.mdplayer.storage;

import java.io.File;
import java.io.FilenameFilter;

class NoMediaFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches(".nomedia");
    }
}
