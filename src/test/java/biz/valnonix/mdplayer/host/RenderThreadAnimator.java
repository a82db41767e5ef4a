package biz.valnonix.mdplayer.host;

import android.graphics.animation.RenderNodeAnimator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's render thread under native graphics (the start commands): Robolectric runs none,
 * so a render node animation such as a circular reveal would never end. Here it ends on the main
 * looper once its duration has passed, and its listeners hear it, as Robolectric's own shadow
 * does under legacy graphics. Named in PhoneStart's @Config.
 */
@Implements(value = RenderNodeAnimator.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false,
        callNativeMethodsByDefault = true)
public class RenderThreadAnimator {

    private static final int STATE_FINISHED = 3;

    @RealObject
    private RenderNodeAnimator real;

    @Implementation
    protected void doStart() {
        reflector(Animator.class, real).doStart();
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, real.getDuration());
    }

    @Implementation
    protected void end() {
        reflector(Animator.class, real).end();
        finish();
    }

    private void finish() {
        if (reflector(Animator.class, real).getState() != STATE_FINISHED) {
            reflector(Animator.class, real).onFinished();
        }
    }

    @ForType(RenderNodeAnimator.class)
    interface Animator {
        @Direct
        void doStart();

        @Direct
        void end();

        void onFinished();

        @Accessor("mState")
        int getState();
    }
}
