/*
 * Keeps image files in a named folder and caps how many files it holds by deleting the oldest by
 * last-modified time. Keys become MD5 hex file names when the digest is available, and are used
 * unchanged otherwise. getNewBitmapFile recreates the folder if needed, trims old files and
 * returns a File for the caller to write. getExistingBitmapFile returns a file only if it already
 * exists, and null otherwise. The folder goes in the app's external cache dir when possible, with
 * the internal cache dir as fallback.
 */
package biz.valnonix.mdplayer.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

class DiskLruImageCache
{
    private static final String ENCODING = "UTF-8";
    private static final String MD5 = "MD5";
    /**
     * Signum 1 makes BigInteger read the digest bytes as a positive number, so the hex name never
     * starts with a minus sign.
     */
    private static final int INTEGER_SIGNUM = 1;
    private static final int RADIX = 16;

    private final int mMaxFileCount;
    private MessageDigest mDigest;
    private final String mUniqueName;
    private final Context mContext;
    /**
     * Not final, because ensureDiskCacheDir reassigns it whenever the folder is missing.
     */
    private File mCacheFolderFile;

    DiskLruImageCache(Context context, String folderName, int maxFileCount)
    {
        mContext = context;
        mUniqueName = folderName;
        mMaxFileCount = maxFileCount;

        // If MD5 is unavailable, mDigest stays null and toInternalKey returns keys unchanged.
        try {mDigest = MessageDigest.getInstance(MD5);} catch (NoSuchAlgorithmException ignored) {}

        ensureDiskCacheDir();
    }

    private void ensureDiskCacheDir()
    {
        // Runs again before each new file, so a folder deleted since construction is recreated.
        if (mCacheFolderFile == null || !mCacheFolderFile.isDirectory())
        {
            File cacheDir;

            // External cache is tried when storage is mounted or not removable; if mkdirs there
            // yields no directory, the code falls through to the internal cache dir.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable())
            {
                final File externalCacheDir = mContext.getExternalCacheDir();
                mCacheFolderFile = new File(externalCacheDir, mUniqueName);
                mCacheFolderFile.mkdirs();
                if (mCacheFolderFile.isDirectory()) return;
                cacheDir = mContext.getCacheDir();
            }
            else cacheDir = mContext.getCacheDir();

            mCacheFolderFile = new File(cacheDir, mUniqueName);
            mCacheFolderFile.mkdirs();
        }
    }

    private File[] scanCacheFolder()
    {
        final File[] files = mCacheFolderFile.listFiles();
        // listFiles gives null when the path is not a readable directory; the caller then skips
        // trimming.
        if (files == null) return null;

        Arrays.sort(files, new LastModifiedFileComparator());

        return files;
    }

    File getNewBitmapFile(String key)
    {
        ensureDiskCacheDir();
        final File[] files = scanCacheFolder();
        if (files != null)
        {
            // Files are sorted oldest first, so with 12 files and a maximum of 10, indices 0 and 1
            // are deleted. A negative extraCount deletes nothing. Trimming happens before the new
            // file exists, so after the caller writes it the folder can hold one more than the
            // maximum.
            for (int i = 0, extraCount = files.length - mMaxFileCount; i < extraCount; i++)
            {
                files[i].delete();
            }
        }

        return new File(mCacheFolderFile, toInternalKey(key));
    }

    File getExistingBitmapFile(String key)
    {
        // Does not call ensureDiskCacheDir, so a deleted folder just gives null.
        final File file = new File(mCacheFolderFile, toInternalKey(key));
        if (file.exists()) return file;
        return null;
    }

    private String toInternalKey(String key)
    {
        if (mDigest == null) return key;

        try
        {
            mDigest.update(key.getBytes(ENCODING));

            // digest() finishes the hash and resets mDigest, so the next key starts from a clean
            // state.
            final byte[] digest = mDigest.digest();
            final BigInteger bi = new BigInteger(INTEGER_SIGNUM, digest);
            // Leading zero bytes vanish in the hex form, so names can be shorter than 32
            // characters.
            return bi.toString(RADIX);
        } catch (UnsupportedEncodingException ignored) {}

        return key;
    }

    private class LastModifiedFileComparator implements Comparator<File>
    {
        @Override
        public int compare(File f1, File f2)
        {
            final long diff = f1.lastModified() - f2.lastModified();
            // Compares the sign of the long difference rather than casting it to int, which would
            // truncate large gaps and could flip the order.
            if(diff < 0) return -1;
            else if(diff > 0) return 1;
            return 0;
        }
    }
}
