package biz.valnonix.mdplayer.host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A change notified on a URI also reaches the observers of the URIs below it, as on a device (a
 * change of content://a/tracks reaches an observer of content://a/tracks/track_list/5); Robolectric
 * notifies only the URI and its ancestors. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ContentResolverShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        String prefix = uri.getPath() == null || uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        try {
            Field field = ShadowContentResolver.class.getDeclaredField("contentObservers");
            field.setAccessible(true);
            for (Object entry : (List<?>) field.get(null)) {
                Uri observed = (Uri) read(entry, "uri");
                ContentObserver target = (ContentObserver) read(entry, "observer");
                if (target != observer && prefix != null && observed.getPath() != null
                        && java.util.Objects.equals(observed.getAuthority(), uri.getAuthority())
                        && observed.getPath().startsWith(prefix)) {
                    target.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Object entry, String name) throws ReflectiveOperationException {
        Field field = entry.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entry);
    }
}
