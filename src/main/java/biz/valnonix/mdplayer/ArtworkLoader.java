package biz.valnonix.mdplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;

public class ArtworkLoader {

    public static void displayArtwork(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Blocks until the asset is fetched, so it must run off the main thread. A null asset, or any
     * failure to fetch or decode it, gives null.
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            return null;
        }
        try (InputStream in = Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream()) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            Log.w("ArtworkLoader", "Loading artwork from asset failed", e);
            return null;
        }
    }
}
