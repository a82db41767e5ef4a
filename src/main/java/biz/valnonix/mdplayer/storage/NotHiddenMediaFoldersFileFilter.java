package biz.valnonix.mdplayer.storage;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders that are not hidden (no leading dot) and hold no ".nomedia" file.
 */
public class NotHiddenMediaFoldersFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !file.isHidden()
                && !new File(file, StorageUtils.NO_MEDIA_FILE).exists();
    }
}
