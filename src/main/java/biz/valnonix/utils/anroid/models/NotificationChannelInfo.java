package biz.valnonix.utils.anroid.models;

import android.app.NotificationManager;

/**
 * Notification channels of the app. Low importance, so neither notification makes a sound.
 */
public enum NotificationChannelInfo {
    MAIN("main", "Playback", NotificationManager.IMPORTANCE_LOW),
    INFO("info", "Information", NotificationManager.IMPORTANCE_LOW);

    public final String id;
    public final String name;
    public final int importance;

    NotificationChannelInfo(String id, String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }
}
