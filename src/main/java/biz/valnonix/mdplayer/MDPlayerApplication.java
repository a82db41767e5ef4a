/*
 * Application subclass that, on creation, publishes itself through getInstance and builds what
 * other code fetches from it: Firebase Analytics, a ThumbnailCacheManager, the notification
 * channels, and then the AppInit hook. It also keeps process-wide static state: a lazily resolved
 * uid, the status-bar height read from window insets and forwarded to a single weakly held
 * listener, and a first-start flag.
 */
package biz.valnonix.mdplayer;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.multidex.MultiDexApplication;

import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.listeners.StatusBarHeightListener;
import biz.valnonix.mdplayer.misc.MiscUtils;

import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class MDPlayerApplication extends MultiDexApplication {

    private static MDPlayerApplication INSTANCE;
    /**
     * Held weakly so this static does not keep the listener alive; only one listener is held, and
     * setting a new one replaces the old.
     */
    private static WeakReference<StatusBarHeightListener> heightListener = new WeakReference<>(null);

    /**
     * -1 means not yet resolved, so getUid repeats the package lookup on each call until it
     * succeeds.
     */
    private static int uid = -1;
    private static int statusBarHeight;
    private static boolean mFirstStartApp = true;

    private FirebaseAnalytics analytics;
    private ThumbnailCacheManager mThumbnailCacheManager;

    public static MDPlayerApplication getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of the setup, so getInstance returns this object from here on;
        // before onCreate runs it returns null.
        INSTANCE = this;
        ButterKnife.setDebug(true);
        initAnalytics();
        mThumbnailCacheManager = new ThumbnailCacheManager(this);
        MiscUtils.initNotificationChannels(this);
        AppInit.init(this);
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public static int getUid() {
        if (uid == -1) {
            try {
                // If NameNotFoundException is thrown, uid stays -1, and callers get -1.
                uid = getInstance().getPackageManager().getApplicationInfo("biz.valnonix.mdplayer", 0).uid;
            } catch (PackageManager.NameNotFoundException e) {
                // uid stays unresolved
            }
        }
        return uid;
    }

    public synchronized ThumbnailCacheManager getThumbnailCacheManager() {
        return mThumbnailCacheManager;
    }

    public static boolean isVersionCodeLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void loadStatusBarHeight(View view) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            // Runs on each insets dispatch to this view: it stores the top inset, pushes it to the
            // listener, and returns the insets unchanged.
            statusBarHeight = insets.getSystemWindowInsetTop();
            notifyStatusBarHeightChanged(statusBarHeight);
            return insets;
        });
    }

    private static void notifyStatusBarHeightChanged(int statusBarHeight) {
        StatusBarHeightListener listener = heightListener.get();
        if (listener != null) {
            listener.onNewHeight(statusBarHeight);
        }
    }

    public static void removeStatusBarHeightListener() {
        heightListener.clear();
    }

    public static void setStatusBarHeightListener(StatusBarHeightListener list) {
        heightListener = new WeakReference<>(list);
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static boolean getFirstStartApp() {
        return mFirstStartApp;
    }

    /**
     * This is one-way: nothing here sets the flag back to true, so it stays false until the
     * process restarts.
     */
    public static void setFirstStartApp() {
        mFirstStartApp = false;
    }

}
