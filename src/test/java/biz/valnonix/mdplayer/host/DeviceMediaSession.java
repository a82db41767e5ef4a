package biz.valnonix.mdplayer.host;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaSession;
import android.media.session.MediaSessionLegacyHelper;
import android.util.ArrayMap;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The system's record of the app's media sessions, which Robolectric's session service keeps
 * nowhere: the sessions in the order they were made active, and the media button receiver set
 * last (AudioManager.registerMediaButtonEventReceiver sets it too, on the session the platform
 * makes for it). Device gives media keys by it.
 */
@Implements(MediaSession.class)
public class DeviceMediaSession extends ShadowMediaSession {

    /** The sessions not released, the one made active last first. */
    private static final List<MediaSession> SESSIONS = new ArrayList<>();
    private static PendingIntent receiver;

    @RealObject
    private MediaSession session;

    /**
     * The app's active session made active last, or null. The session the platform keeps for a
     * receiver registered with AudioManager stands for that receiver and is not counted.
     */
    static MediaSession activeSession(Context context) {
        Collection<?> forReceivers = ReflectionHelpers.<ArrayMap<?, ?>>getField(MediaSessionLegacyHelper.getHelper(context), "mSessions").values();
        return SESSIONS.stream().filter(candidate -> candidate.isActive()
                && forReceivers.stream().noneMatch(holder -> ReflectionHelpers.getField(holder, "mSession") == candidate))
                .findFirst().orElse(null);
    }

    /** The media button receiver the app set last, or null. */
    static ComponentName mediaButtonReceiver() {
        return receiver == null ? null : Shadows.shadowOf(receiver).getSavedIntent().getComponent();
    }

    /** A new process: no session and no receiver of an earlier one. */
    static void forget() {
        SESSIONS.clear();
        receiver = null;
    }

    @Implementation
    protected void setActive(boolean active) {
        reflector(SessionReflector.class, session).setActive(active);
        if (active) {
            SESSIONS.remove(session);
            SESSIONS.add(0, session);
        }
    }

    @Implementation
    protected void setMediaButtonReceiver(PendingIntent mbr) {
        reflector(SessionReflector.class, session).setMediaButtonReceiver(mbr);
        receiver = mbr;
    }

    @Implementation
    protected void release() {
        SESSIONS.remove(session);
        reflector(SessionReflector.class, session).release();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setActive(boolean active);

        @Direct
        void setMediaButtonReceiver(PendingIntent mbr);

        @Direct
        void release();
    }
}
