// Stand-in for Firebase Analytics (not served here): events go to android.util.Log, the collection switch and the app instance id are kept in SharedPreferences.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final String PREFERENCES = "firebase_analytics";
    private static final String KEY_APP_INSTANCE_ID = "app_instance_id";
    private static final String KEY_COLLECTION_ENABLED = "collection_enabled";

    private static FirebaseAnalytics instance;

    private final Context context;
    private final SharedPreferences preferences;
    private volatile boolean collectionEnabled;

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";

        private Param() {
        }
    }

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        collectionEnabled = preferences.getBoolean(KEY_COLLECTION_ENABLED, true);
    }

    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        // One per application, as in a process (a test host makes a new one per test).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * This stub only writes the name and bundle to the log; unlike Firebase, it neither uploads
     * the event nor checks the name against Firebase's naming limits.
     */
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "Event: " + name + " " + params);
        }
    }

    /**
     * This stub does no main-thread check, unlike Firebase, which requires this call on the main
     * thread.
     */
    public void setCurrentScreen(@NonNull Activity activity, @Nullable String screenName,
                                 @Nullable String screenClassOverride) {
        if (collectionEnabled) {
            String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
            Log.i(TAG, "Screen: " + screenName + " (" + screenClass + ")");
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        preferences.edit().putBoolean(KEY_COLLECTION_ENABLED, enabled).apply();
    }

    /**
     * The id is made on the first call after install and kept from then on.
     */
    public synchronized Task<String> getAppInstanceId() {
        String id = preferences.getString(KEY_APP_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            if (!preferences.edit().putString(KEY_APP_INSTANCE_ID, id).commit()) {
                return Tasks.forException(new IOException("The app instance id could not be stored"));
            }
        }
        return Tasks.forResult(id);
    }
}
