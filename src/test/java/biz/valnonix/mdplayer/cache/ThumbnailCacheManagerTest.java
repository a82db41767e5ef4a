/*
 * Exercises the thumbnail cache against a scanned library. setUp writes two tracks: one in a
 * folder with folder.jpg and one in a folder whose only image is named mycover.png. It then grants
 * storage write permission and launches the app, whose scan is awaited before each test. The tests
 * check the library tile's cover, the sizes, folders and content URIs of cached thumbnails, which
 * image names count as covers, and the disk cache's eviction order. NATIVE graphics mode gives
 * bitmaps real pixels, so the colour and size checks work.
 */
package biz.valnonix.mdplayer.cache;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.LibraryFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheManagerTest {

    /** ThumbnailCacheManager's private SCALE_LARGE. */
    private static final int LARGE = 0;
    private final LibraryFixture library = new LibraryFixture();
    private ThumbnailCacheManager cache;

    @Before
    public void setUp() throws IOException {
        library.audio("Album/1.mp3", "audio/mpeg", "With cover", 10000);
        // A 2000x1000 red image, whose 2:1 ratio the size assertions trace.
        image(new File(library.music, "Album/folder.jpg"), 2000, 1000, Color.RED);
        library.audio("Bare/2.mp3", "audio/mpeg", "Without cover", 10000);
        // onlyFolderOrCoverImagesCount expects this file name not to count as a cover.
        image(new File(library.music, "Bare/mycover.png"), 10, 10, Color.BLUE);
        shadowOf(library.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        library.launch();
        cache = MDPlayerApplication.getInstance().getThumbnailCacheManager();
    }

    @Test
    public void libraryTileShowsTheFolderImage() {
        ImageView cover = null;
        // Covers load asynchronously, so the loop settles up to 50 times until the cover's scale
        // type becomes CENTER_CROP, which is taken as the image being shown.
        for (int i = 0; i < 50 && (cover == null || cover.getScaleType() != ImageView.ScaleType.CENTER_CROP); i++) {
            library.device.settle();
            cover = (ImageView) library.device.find("cover_image");
        }
        assertEquals(ImageView.ScaleType.CENTER_CROP, cover.getScaleType());
        // A file under thumbnails/large shows that the tile went through the disk cache.
        assertTrue(new File(library.app.getExternalCacheDir(), "thumbnails/large").list().length > 0);
    }

    @Test
    public void largeAndSmallThumbnailsAreBoundedFilesServedByUri() throws IOException {
        long track = DatabaseUtils.getTrackIdByPath(new File(library.music, "Album").getPath(), "1.mp3");

        ThumbnailCacheManager.CachedArtworkData large = cache.cacheArtwork(track, LARGE);
        // The 2000x1000 source is expected at 500x250, a quarter of each side, which keeps the 2:1
        // ratio.
        assertEquals("500x250", large.getArtwork().getWidth() + "x" + large.getArtwork().getHeight());
        assertEquals(new File(library.app.getExternalCacheDir(), "thumbnails/large"), large.getArtworkFile().getParentFile());
        assertEquals("content://biz.valnonix.mdplayer.fileprovider/external_thumbnails/large/" + large.getArtworkFile().getName(),
                large.getArtworkUri().toString());
        try (InputStream in = library.app.getContentResolver().openInputStream(large.getArtworkUri())) {
            // Pixel (10,10) must read as red, allowing for JPEG loss: red above 240 and green
            // below 16.
            int pixel = BitmapFactory.decodeStream(in).getPixel(10, 10);
            assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
        }

        // A small thumbnail made from the large file keeps its sides' ratio.
        ThumbnailCacheManager.CachedArtworkData small = cache.cacheArtwork(track, ThumbnailCacheManager.SCALE_SMALL);
        // The small thumbnail is expected at half of the large one, 250x125.
        assertEquals("250x125", small.getArtwork().getWidth() + "x" + small.getArtwork().getHeight());
        assertEquals("small", small.getArtworkFile().getParentFile().getName());

        // The music library provider serves the same small file to hosts that read icon URIs.
        Uri icon = Uri.parse("content://biz.valnonix.mdplayer.provider.MusicLibrary/thumbnail_track/" + track);
        try (Cursor cursor = library.app.getContentResolver().query(icon, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider's _data column must name the exact small file that cacheArtwork
            // produced.
            assertEquals(small.getArtworkFile().getPath(), cursor.getString(cursor.getColumnIndex("_data")));
        }
        // Opening a descriptor must also succeed, not just the query.
        assertNotNull(library.app.getContentResolver().openFileDescriptor(icon, "r"));
    }

    @Test
    public void onlyFolderOrCoverImagesCount() {
        long track = DatabaseUtils.getTrackIdByPath(new File(library.music, "Bare").getPath(), "2.mp3");
        // Bare holds only mycover.png, so no artwork is found and the result is null.
        assertNull(cache.cacheArtwork(track, LARGE));
    }

    @Test
    public void diskCacheDropsTheOldestFilesBeyondItsLimit() throws IOException {
        // A limit of 2 under thumbnails/test; the test expects a new request beyond it to drop the
        // files with the oldest modification times.
        DiskLruImageCache disk = new DiskLruImageCache(library.app, "thumbnails/test", 2);
        for (String key : new String[] {"a", "b", "c"}) {
            File file = disk.getNewBitmapFile(key);
            assertTrue(file.createNewFile());
            // Each time is ten seconds ago plus the key's char code, so a is older than b, and b
            // is older than c.
            file.setLastModified(System.currentTimeMillis() - 10000 + key.charAt(0));
        }
        // Asking for a file for d must evict a, the oldest, and keep b and c.
        disk.getNewBitmapFile("d");
        assertNull(disk.getExistingBitmapFile("a"));
        assertNotNull(disk.getExistingBitmapFile("b"));
        assertNotNull(disk.getExistingBitmapFile("c"));
    }

    private static void image(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG for names ending in .png, JPEG otherwise, both at quality 90.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
