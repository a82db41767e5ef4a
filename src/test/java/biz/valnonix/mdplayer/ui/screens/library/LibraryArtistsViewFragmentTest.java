/*
 * One Robolectric walk through the artists page of a small library: tracks are tagged, the app is
 * started, and then the test opens, plays and edits artists in turn. Two artist tags differ only
 * by a space and one track has no artist tag. The test expects the first pair shown as one artist
 * and the untagged track shown under "Unknown artist".
 */
package biz.valnonix.mdplayer.ui.screens.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;

import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.hold;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.start;
import static biz.valnonix.mdplayer.ui.screens.library.LibraryStart.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryArtistsViewFragmentTest {

    @Test
    public void artistsMatchIgnoringSpacesOpenTheirTracksAndOfferPlayAndEdit() throws Exception {
        track("Rock/a.mp3", "Alpha", "The Band", "Rock");
        // "TheBand" differs from "The Band" only by the space; the assertions below expect them
        // merged.
        track("Rock/b.mp3", "Beta", "TheBand", "Rock");
        track("Pop/c.mp3", "Gamma", "Singer", "Pop");
        // A null artist tag; this track is expected under "Unknown artist".
        track("Pop/d.mp3", "Delta", null, "Pop");
        Device device = start("Rock");

        device.tap("Artists");
        assertTrue(device.texts().containsAll(Arrays.asList("Singer", "Unknown artist")));
        // The test does not fix which spelling names the merged artist, so it takes whichever is
        // shown and checks that the other is not.
        String band = device.texts().contains("The Band") ? "The Band" : "TheBand";
        assertFalse(device.texts().containsAll(Arrays.asList("The Band", "TheBand")));
        device.tap(band);
        assertTrue(device.texts().containsAll(Arrays.asList("Alpha", "Beta")));
        assertFalse(device.texts().contains("Gamma"));
        device.back();

        // hold() waits 600 ms first, because long presses too soon after a list is set up are
        // dropped.
        hold(device, "Unknown artist");
        device.tap("Play");
        TrackList playing = PlaybackManager.getInstance().getCurrentTrackList();
        // Play on an artist makes an ARTIST track list the current one in PlaybackManager.
        assertEquals(TrackList.Type.ARTIST, playing.getType());
        assertTrue(device.texts().contains("Delta"));
        device.back();

        device.tap("Artists");
        hold(device, "Singer");
        device.tap("Edit");
        assertTrue(device.texts().containsAll(Arrays.asList("Edit", "Gamma")));
        assertFalse(device.texts().contains("Alpha"));
    }
}
