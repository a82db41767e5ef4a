/*
 * Checks the equalizer settings screen against the live PlaybackService's audio effects and
 * against the saved preferences. The first test picks a preset and drags a band slider and the
 * bass boost slider. It then builds a fresh PlaybackService to show the effects come back from
 * what was saved. The second seeds preferences before settings open, so the service starts with
 * them, and checks that both reset buttons zero the effects and the stored settings strings. The
 * third forces error codes on the effect shadows and expects a toast and a disabled reset button
 * for each unsupported effect.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsEqualizerFragmentTest {

    @Test
    public void presetBandsAndEffectsAreSavedAndReadBackByThePlaybackService() throws IOException {
        Device device = OpenSettings.settings();
        device.tap("Equalizer");
        device.tap("settings_equalizer_enable_btn");
        device.tap("Custom");
        device.tap("Rock");
        PlaybackService service = device.service(PlaybackService.class);
        Equalizer equalizer = service.getEqualizer();
        // Choosing the Rock entry must change the service's own equalizer, seen here as preset 4,
        // not only the screen.
        assertEquals(4, equalizer.getCurrentPreset());

        // The second band's slider dragged up makes the setting custom.
        ViewGroup bands = (ViewGroup) device.find("settings_equalizer_container");
        // The container holds one row per band, and child 0 of the second row is its slider. It is
        // dragged from mid-height to near the top (y from 0.5 to 0.1), which raises that band's
        // level.
        device.drag(((ViewGroup) bands.getChildAt(1)).getChildAt(0), 0.5f, 0.5f, 0.5f, 0.1f);
        // Once a band is moved by hand the test expects preset -1, and the screen shows Custom.
        assertEquals(-1, equalizer.getCurrentPreset());
        assertTrue(device.texts().contains("Custom"));
        device.tap("settings_tune_enable_btn");
        device.scroll();
        // A horizontal drag across the bass boost bar, from 15% to 85% of its width at a fixed
        // height.
        device.drag(device.find("seek_bar_bass_boost"), 0.15f, 0.15f, 0.85f, 0.15f);
        short band = equalizer.getBandLevel((short) 1);
        short strength = service.getBassBoost().getRoundedStrength();
        // Only bounds are checked, and band and strength go into the failure message so the actual
        // values show when it fails.
        assertTrue(band + " " + strength, band > 300 && strength > 0);

        // A playback service started again sets its effects from what was saved.
        PlaybackService again = Robolectric.buildService(PlaybackService.class).create().get();
        assertTrue(again.getEqualizer().getEnabled());
        assertEquals(-1, again.getEqualizer().getCurrentPreset());
        assertEquals(band, again.getEqualizer().getBandLevel((short) 1));
        assertEquals(strength, again.getBassBoost().getRoundedStrength());
        // The tune switch turned on bass boost and virtualizer together, so both must come back
        // enabled.
        assertTrue(again.getBassBoost().getEnabled() && again.getVirtualizer().getEnabled());
    }

    @Test
    public void resetFlattensTheBandsAndStopsTheEffects() throws IOException {
        MDPlayerPreferences.saveEqualizerOn(true);
        MDPlayerPreferences.saveTuneOn(true);
        // Written in the same form the assertions below parse with Equalizer.Settings and
        // BassBoost.Settings.
        MDPlayerPreferences.saveEqualizerCurrentSettings("Equalizer;curPreset=-1;numBands=5;band1Level=500;band2Level=300;"
                + "band3Level=-200;band4Level=100;band5Level=400");
        MDPlayerPreferences.saveBassBoostSettings("BassBoost;strength=700");
        Device device = OpenSettings.settings();
        PlaybackService service = device.service(PlaybackService.class);
        assertEquals(700, service.getBassBoost().getRoundedStrength());
        // band3Level=-200 in the saved string is index 2 here, because the string counts bands
        // from 1 and getBandLevel from 0.
        assertEquals(-200, service.getEqualizer().getBandLevel((short) 2));

        device.tap("Equalizer");
        device.tap("settings_equalizer_reset_btn");
        device.tap("settings_tune_reset_btn");

        for (short i = 0; i < 5; i++) {
            assertEquals(0, service.getEqualizer().getBandLevel(i));
        }
        assertEquals(0, service.getBassBoost().getRoundedStrength());
        // new short[5] is five zero levels, the flat value every band must be saved with.
        assertArrayEquals(new short[5], new Equalizer.Settings(MDPlayerPreferences.getEqualizerCurrentSettings()).bandLevels);
        assertEquals(0, new BassBoost.Settings(MDPlayerPreferences.getBassBoostSettings()).strength);
    }

    @Test
    public void effectsTheDeviceCannotChangeAreReportedByToasts() throws IOException {
        MDPlayerPreferences.saveEqualizerOn(true);
        Device device = OpenSettings.settings();
        PlaybackService service = device.service(PlaybackService.class);
        ShadowAudioEffect equalizer = Shadow.extract(service.getEqualizer());
        // With this error code the equalizer reports failure, so opening the Equalizer screen must
        // show its toast.
        equalizer.setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);

        device.tap("Equalizer");
        assertEquals("The equalizer is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(device.find("settings_equalizer_reset_btn").isEnabled());

        // The equalizer is set back to success, so only bass boost fails and the toast comes from
        // the sound effects switch.
        equalizer.setErrorCode(AudioEffect.SUCCESS);
        ((ShadowAudioEffect) Shadow.extract(service.getBassBoost())).setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);
        device.tap("settings_tune_enable_btn");
        assertEquals("Sound effects are not supported on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(device.find("settings_tune_reset_btn").isEnabled());
    }
}
