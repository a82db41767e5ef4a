/*
 * Robolectric shadows for Equalizer, BassBoost and Virtualizer that answer parameter reads in the
 * byte sizes the framework reads. buffer, shorts and ints build native-order values, and params
 * splits a parameter key into its first one or two ints. getDefaultParameter answers the reads
 * that the base shadow holds no stored value for. The equalizer's native_setParameter keeps
 * presets and band levels consistent, then stores the requested value through the base shadow.
 * Bass boost and virtualizer share strength, since their parameter numbers match.
 */
package biz.valnonix.mdplayer.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The device's audio effects, as its effect engine answers them (registered in
 * robolectric.properties). Robolectric's own shadows answer every parameter they do not know with
 * four bytes, which the framework cannot read as a short; these answer each one in its size: an
 * equalizer of five bands with presets (choosing one sets the bands, setting a band makes the
 * state custom), and bass boost and virtualizer whose strength is supported.
 */
public final class AudioEffects {

    /**
     * For this parameter the equalizer answers the current preset, the band count and then each
     * band's level, all as shorts.
     */
    private static final int PARAM_PROPERTIES = 9;
    private static final String[] PRESETS = {"Normal", "Classical", "Flat", "Jazz", "Rock"};
    /**
     * One row per entry of PRESETS and one level per band in CENTER_FREQUENCIES order, each within
     * the -1500 to 1500 range that PARAM_LEVEL_RANGE answers.
     */
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {0, 0, 0, 0, 0}, {400, 200, -200, 200, 500}, {500, 300, -100, 300, 500}};
    /**
     * Five center frequencies; their count is also the band count answered for PARAM_NUM_BANDS.
     */
    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

    private AudioEffects() {
    }

    static ByteBuffer buffer(int size) {
        // Native byte order, the order in which the framework reads parameter buffers.
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    static ByteBuffer shorts(int... values) {
        ByteBuffer buffer = buffer(values.length * 2);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        // Rewound so a reader starts at the first value; the limit stays at the full size.
        return (ByteBuffer) buffer.rewind();
    }

    static ByteBuffer ints(int... values) {
        ByteBuffer buffer = buffer(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return (ByteBuffer) buffer.rewind();
    }

    static int[] params(byte[] param, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(param, 0, size).order(ByteOrder.nativeOrder());
        // Keys of 8 bytes or more carry a second int, such as a band or preset index; shorter keys
        // give 0. For example, ints(Equalizer.PARAM_BAND_LEVEL, 2) is 8 bytes and yields
        // {PARAM_BAND_LEVEL, 2}.
        return size >= 8 ? new int[] {buffer.getInt(), buffer.getInt()} : new int[] {buffer.getInt(), 0};
    }

    @Implements(Equalizer.class)
    public static class ShadowDeviceEqualizer extends ShadowAudioEffect {
        @RealObject
        private Equalizer equalizer;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The buffer's limit is taken as the key's size, so one-int keys read no second value.
            int[] p = params(param.array(), param.limit());
            switch (p[0]) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(shorts(CENTER_FREQUENCIES.length));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts(-1500, 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    // A band level that was never set reads as 0.
                    return Optional.of(shorts(0));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(ints(CENTER_FREQUENCIES[p[1]]));
                case Equalizer.PARAM_CURRENT_PRESET:
                    // -1 is the custom state, with no preset chosen.
                    return Optional.of(shorts(-1));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts(PRESETS.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The preset's name ends with a NUL byte, one byte per character.
                    return Optional.of(ByteBuffer.wrap((PRESETS[p[1]] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
                case PARAM_PROPERTIES:
                    // 2 shorts plus one per band: 4 + 5 * 2 = 14 bytes.
                    ByteBuffer properties = buffer(4 + CENTER_FREQUENCIES.length * 2);
                    // Read through the equalizer's own getters, so the answer reflects presets and
                    // levels stored earlier.
                    properties.putShort(equalizer.getCurrentPreset()).putShort((short) CENTER_FREQUENCIES.length);
                    for (short band = 0; band < CENTER_FREQUENCIES.length; band++) {
                        properties.putShort(equalizer.getBandLevel(band));
                    }
                    return Optional.of((ByteBuffer) properties.rewind());
                default:
                    return Optional.empty();
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
            int[] p = params(param, paramSize);
            if (p[0] == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
                // Only indexes 0 to 4 are accepted; any other returns ERROR_BAD_VALUE and stores
                // nothing.
                if (preset < 0 || preset >= PRESETS.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                for (int band = 0; band < CENTER_FREQUENCIES.length; band++) {
                    // Each band level is stored through the base shadow with an 8-byte key and a
                    // 2-byte value; choosing preset 3 sets the bands to 400, 200, -200, 200 and
                    // 500.
                    super.native_setParameter(8, ints(Equalizer.PARAM_BAND_LEVEL, band).array(), 2,
                            shorts(PRESET_LEVELS[preset][band]).array());
                }
            } else if (p[0] == Equalizer.PARAM_BAND_LEVEL) {
                // Setting a single band first stores preset -1, so the state reads as custom.
                super.native_setParameter(4, ints(Equalizer.PARAM_CURRENT_PRESET).array(), 2, shorts(-1).array());
            }
            // The requested value itself is stored last, after the preset or band side effects
            // above.
            return super.native_setParameter(paramSize, param, valueSize, value);
        }
    }

    /** Bass boost and virtualizer share their parameters' numbers: strength supported, strength. */
    static Optional<ByteBuffer> strength(ByteBuffer param) {
        int p = params(param.array(), param.limit())[0];
        // Strength support is answered as a 4-byte 1, and the strength itself as a 2-byte 0; any
        // other parameter gets no default.
        return p == BassBoost.PARAM_STRENGTH_SUPPORTED ? Optional.of(ints(1))
                : p == BassBoost.PARAM_STRENGTH ? Optional.of(shorts(0)) : Optional.empty();
    }

    @Implements(BassBoost.class)
    public static class ShadowDeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return strength(param);
        }
    }

    @Implements(Virtualizer.class)
    public static class ShadowDeviceVirtualizer extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return strength(param);
        }
    }
}
