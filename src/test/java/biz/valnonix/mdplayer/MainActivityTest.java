/*
 * Drives the watch activity end to end. Each test calls launch first, then feeds the watch through
 * put, which settles the device so the watch's listeners have handled each item before anything is
 * asserted. The helpers state and metadata build data maps whose keys all share one prefix. shown
 * and placeholderShown read back what the artwork ImageView displays. The assertions cover the
 * order of the message paths in sent, the button texts, the application's mirrored fields and the
 * pager adapter's page type.
 */
package biz.valnonix.mdplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.misc.WearableListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app as a watch runs it; the test's client plays the phone, putting what the phone's
 * PlaybackService puts and reading the messages the watch sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MDPlayerWearApplication.class)
public class MainActivityTest {

    /**
     * Prefix shared by every data-map key and broadcast action used below.
     */
    private static final String KEY = "biz.valnonix.mdplayer.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    /**
     * Paths of the messages the watch sends, in arrival order; after launch the first one is
     * /launch_phone_service.
     */
    private final List<String> sent = new ArrayList<>();
    private GoogleApiClient phone;
    private MainActivity activity;

    private void launch() {
        // The watch's package holds the watch app only: the phone's listener service is not on it.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, WearableListenerService.class));
        phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        // The listener is added before the activity starts, so the message that launch itself
        // sends is recorded.
        Wearable.MessageApi.addListener(phone, event -> sent.add(event.getPath()));
        activity = device.launch(new Intent(app, MainActivity.class));
    }

    private void put(PutDataMapRequest request) {
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest());
        // Settling delivers the item and runs the resulting UI work before the caller's
        // assertions.
        device.settle();
    }

    private void state(boolean prepared, boolean playlistEmpty) {
        PutDataMapRequest request = PutDataMapRequest.create("/state");
        request.getDataMap().putBoolean(KEY + "state.is_prepared", prepared);
        request.getDataMap().putBoolean(KEY + "state.is_playlist_empty", playlistEmpty);
        // The later assertions expect exactly these values: track list id 4 and repeat mode 2.
        request.getDataMap().putLong(KEY + "state.current_track_list_id", 4);
        request.getDataMap().putBoolean(KEY + "state.is_playing", true);
        request.getDataMap().putInt(KEY + "state.repeat_mode", 2);
        request.getDataMap().putBoolean(KEY + "state.shuffle_on", true);
        request.getDataMap().putBoolean(KEY + "state.favorite", true);
        request.getDataMap().putBoolean(KEY + "state.has_favorites", true);
        put(request);
    }

    private void metadata(String artworkId, String title) {
        PutDataMapRequest request = PutDataMapRequest.create("/metadata");
        request.getDataMap().putString(KEY + "metadata.artwork_id", artworkId);
        request.getDataMap().putString(KEY + "metadata.title", title);
        request.getDataMap().putString(KEY + "metadata.artist", "Band");
        request.getDataMap().putBoolean(KEY + "metadata.favorite", true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG gives the watch an asset it can decode, so the mirrored artwork is not
        // null.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        request.getDataMap().putAsset(KEY + "metadata.artwork", Asset.createFromBytes(png.toByteArray()));
        put(request);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.artwork_placeholder)).getDrawable()).getBitmap();
    }

    private boolean placeholderShown() {
        // The placeholder is recognised by the drawable resource that the shown bitmap was created
        // from, which the shadow records.
        return shadowOf(shown()).getCreatedFromResId() == R.drawable.muslib_ic_nocover_small;
    }

    @Test
    public void theWatchAppShowsItsControlsAndCallsThePhone() {
        launch();
        // Launching sends exactly one message, which asks the phone to start its service.
        assertEquals("[/launch_phone_service]", sent.toString());
        // The single controls page shows its four buttons in this order.
        assertEquals("[Vol +, Prev, Next, Vol −]", device.texts().toString());
        assertTrue(activity.getPagerAdapter() instanceof MainPagerAdapter);
        assertTrue(placeholderShown());
    }

    @Test
    public void theWatchMirrorsThePhonesTrackAndState() {
        launch();
        metadata("7", "One");
        assertEquals("One", MDPlayerWearApplication.getTitle());
        assertEquals("Band", MDPlayerWearApplication.getArtist());
        assertTrue(MDPlayerWearApplication.isFavorite());
        assertNotNull(MDPlayerWearApplication.getArtwork());
        // assertSame shows that the bitmap on screen is the very object the application holds, not
        // a second decode.
        assertSame(MDPlayerWearApplication.getArtwork(), shown());

        // The same artwork again: only the texts change, the image stays.
        metadata("7", "One again");
        assertEquals("One again", MDPlayerWearApplication.getTitle());
        assertFalse(MDPlayerWearApplication.isMetadataChanged());
        // The cached artwork stays on screen instead of the placeholder.
        assertFalse(placeholderShown());

        state(false, false);
        assertTrue(MDPlayerWearApplication.isPlaying());
        assertEquals(2, MDPlayerWearApplication.getRepeatMode());
        assertTrue(MDPlayerWearApplication.isShuffleOn());
        assertEquals(4, MDPlayerWearApplication.getCurrentTrackListId());
        assertTrue(MDPlayerWearApplication.isFavoritesAvailable());
        // state puts no most-played key, and the test expects that availability to read false.
        assertFalse(MDPlayerWearApplication.isMostPlayedAvailable());
        // Nothing prepared on the phone: the placeholder, whatever artwork is cached.
        assertTrue(placeholderShown());

        // The phone's error message must make the watch show the playlist start error as a toast.
        Wearable.MessageApi.sendMessage(phone, "watch", "/error_playlist_start", null);
        device.settle();
        assertEquals(app.getString(R.string.playlist_start_error), ShadowToast.getTextOfLatestToast());

        put(PutDataMapRequest.create("/close"));
        // Putting /close finishes the activity, so no activity is left on top.
        assertNull(device.top());
    }

    @Test
    public void volumeIsAlwaysSentButSkipsNeedAPlaylist() {
        launch();
        // The phone is prepared but its playlist is empty: volume goes through and skips are
        // refused.
        state(true, true);
        device.tap("btn_volume_up");
        device.tap("btn_volume_down");
        device.tap("btn_next");
        // Next shows the empty-playlist toast instead of sending anything.
        assertEquals(app.getString(R.string.playlist_empty), ShadowToast.getTextOfLatestToast());
        device.tap("btn_prev");
        // Neither skip added a path, so only the two volume messages follow the launch message.
        assertEquals("[/launch_phone_service, /volume_up, /volume_down]", sent.toString());

        // Once there is a playlist, both skips reach the phone and are appended after the earlier
        // messages.
        state(true, false);
        device.tap("btn_next");
        device.tap("btn_prev");
        assertEquals("[/launch_phone_service, /volume_up, /volume_down, /next, /prev]", sent.toString());
    }

    @Test
    public void pageTypesCollapseBackWhenSwipedToTheFirstColumn() {
        launch();
        // Each broadcast moves the adapter off DEFAULT while the visible controls stay the same,
        // since the pager still has one page.
        for (String show : new String[] {"SHOW_PLAYLISTS", "FOLDERS_PLAYLISTS", "SHOW_CURRENT_PLAYLIST", "SHOW_SEARCH"}) {
            app.sendBroadcast(new Intent(KEY + show));
            device.settle();
            assertFalse(show, activity.getPagerAdapter().isDefaultPageType());
            assertEquals("[Vol +, Prev, Next, Vol −]", device.texts().toString());
            // The pager tells its indicator of the swipe back to the first page.
            android.support.wearable.view.DotsPageIndicator dots = activity.findViewById(R.id.page_indicator);
            // The test selects position 1 after SHOW_PLAYLISTS and 0 after the others, and expects
            // each to bring the adapter back to DEFAULT.
            dots.onPageSelected(show.equals("SHOW_PLAYLISTS") ? 1 : 0, 0);
            device.settle();
            assertTrue(show, activity.getPagerAdapter().isDefaultPageType());
        }
    }
}
