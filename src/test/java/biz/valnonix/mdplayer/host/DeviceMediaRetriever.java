package biz.valnonix.mdplayer.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaMetadataRetriever: Robolectric's, plus the embedded picture of a file
 * (its cover art), which Robolectric's does not serve. MediaTags registers the pictures.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaRetriever extends ShadowMediaMetadataRetriever {

    private static final Map<DataSource, byte[]> PICTURES = new HashMap<>();

    private DataSource source;

    public static void addEmbeddedPicture(DataSource source, byte[] picture) {
        PICTURES.put(source, picture);
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        source = dataSource;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return PICTURES.get(source);
    }
}
