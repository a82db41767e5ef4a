/*
 * Builds RemoteViews for the three sizes of playback home-screen widget and pushes them to the
 * widgets. Each update method looks up every widget id bound to its provider and builds a fresh
 * RemoteViews for it from the given playing state, title and cover URI. The large layout also
 * reads shuffle and loop state from MDPlayerPreferences and PlaybackManager. Every button is wired
 * to a broadcast PendingIntent for WidgetActionBroadcastReceiver that carries an action string. In
 * the medium and large layouts, tapping the cover opens LauncherActivity.
 */
package biz.valnonix.mdplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.RemoteViews;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

public class WidgetManager {

    /**
     * With no small widgets placed, getAppWidgetIds returns an empty array and nothing is sent.
     * Otherwise each id gets its own RemoteViews built from the same arguments.
     */
    public static void updateSmallInstances(boolean isPlaying, String trackTitle) {
        MDPlayerApplication context = MDPlayerApplication.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, PlaybackControlWidgetSmallProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(provider);
        int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews widget = createSmallWidget(context, isPlaying, trackTitle);
            manager.updateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Same as the small update, plus cover art; a null albumArtUri shows the fdb_ic_logo drawable.
     */
    public static void updateMediumInstances(boolean isPlaying, String trackTitle, Uri albumArtUri) {
        MDPlayerApplication context = MDPlayerApplication.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, PlaybackControlWidgetMediumProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(provider);
        int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews widget = createMediumWidget(context, isPlaying, trackTitle, albumArtUri);
            manager.updateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Also refreshes the shuffle and repeat icons from current state; a null albumArtUri shows the
     * no-cover drawable.
     */
    public static void updateLargeInstances(boolean isPlaying, String trackTitle, Uri albumArtUri) {
        MDPlayerApplication context = MDPlayerApplication.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, PlaybackControlWidgetLargeProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(provider);

        int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews widget = createLargeWidget(context, isPlaying, trackTitle, albumArtUri);
            manager.updateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Rebuilds only the shuffle and repeat icons. partiallyUpdateAppWidget merges them into the
     * large widgets and leaves title, cover and button intents as they were.
     */
    public static void partiallyUpdateLargeWidget() {
        MDPlayerApplication context = MDPlayerApplication.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, PlaybackControlWidgetLargeProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(provider);
        int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_control_layout_large);
            setupShuffleIcon(widget, MDPlayerPreferences.getShuffleEnabled());
            // getLoopMode feeds getDrawableResForLoopMode, which throws on any value other than
            // LOOP_ALL, LOOP_OFF or LOOP_ONE.
            setupLoopModeIcon(widget, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());
            manager.partiallyUpdateAppWidget(appWidgetIds, widget);
        }
    }

    /**
     * Sets up the play/pause, next and previous buttons plus the title; no cover image is set for
     * this size.
     */
    private static RemoteViews createSmallWidget(Context context, boolean isPlaying, String trackTitle) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_control_layout_small);

        setWidgetPlayPauseStyle(context, widget, isPlaying);
        setWidgetTitle(context, widget, trackTitle);
        setUpPLayControls(context, widget);

        return widget;
    }

    private static RemoteViews createMediumWidget(Context context, boolean isPlaying, String trackTitle, Uri albumArtUri) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_control_layout_medium);
        setWidgetPlayPauseStyle(context, widget, isPlaying);
        setWidgetTitle(context, widget, trackTitle);
        setUpPLayControls(context, widget);

        if (albumArtUri != null) {
            // The cover URI is first granted to the launcher package, since the home screen, not
            // this app, loads it.
            widget.setImageViewUri(R.id.image_track_cover_widget, withRWPermissions(albumArtUri));
        } else {
            widget.setImageViewResource(R.id.image_track_cover_widget, R.drawable.fdb_ic_logo);
        }

        // Tapping the cover opens LauncherActivity in a new, cleared task (see openAppIntent).
        widget.setOnClickPendingIntent(R.id.image_track_cover_widget, PendingIntent.getActivity(context, 0, openAppIntent(context), 0));

        return widget;
    }

    private static RemoteViews createLargeWidget(Context context, boolean isPlaying, String trackTitle, Uri albumArtUri) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_control_layout_large);

        setWidgetPlayPauseStyle(context, widget, isPlaying);
        setWidgetTitle(context, widget, trackTitle);
        setUpPLayControls(context, widget);
        setupShuffleIcon(widget, MDPlayerPreferences.getShuffleEnabled());
        setupLoopModeIcon(widget, PlaybackManager.getInstance().getCurrentPlaybackList().getLoopMode());

        if (albumArtUri != null) {
            widget.setImageViewUri(R.id.image_track_cover_widget, withRWPermissions(albumArtUri));
        } else {
            widget.setImageViewResource(R.id.image_track_cover_widget, R.drawable.muslib_ic_nocover_big_drawable);
        }

        widget.setOnClickPendingIntent(R.id.image_track_cover_widget, PendingIntent.getActivity(context, 0, openAppIntent(context), 0));
        // Shuffle and repeat taps go through WidgetActionBroadcastReceiver to PlaybackService,
        // like the playback buttons.
        widget.setOnClickPendingIntent(R.id.btn_shuffle_widget, composeActionPendingIntent(context, "biz.valnonix.mdplayer.WIDGET_SHUFFLE"));
        widget.setOnClickPendingIntent(R.id.btn_repeat_widget, composeActionPendingIntent(context, "biz.valnonix.mdplayer.WIDGET_REPEAT"));

        return widget;
    }

    /**
     * Grants read and write access on the URI to the package MiscUtils reports as the current
     * launcher, then returns the URI unchanged.
     */
    private static Uri withRWPermissions(Uri uri) {
        MDPlayerApplication context = MDPlayerApplication.getInstance();
        context.grantUriPermission(MiscUtils.getCurrentLauncherPackage(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * NEW_TASK is needed to start an activity from outside one. CLEAR_TASK clears any existing
     * task it would join, leaving a fresh LauncherActivity.
     */
    private static Intent openAppIntent(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    private static void setupShuffleIcon(RemoteViews widget, boolean shuffle) {
        if (shuffle) {
            widget.setImageViewResource(R.id.btn_shuffle_widget, R.drawable.btn_shuffle_on);
        } else {
            widget.setImageViewResource(R.id.btn_shuffle_widget, R.drawable.btn_shuffle_off);
        }
    }

    private static void setupLoopModeIcon(RemoteViews widget, int loopMode) {
        widget.setImageViewResource(R.id.btn_repeat_widget, getDrawableResForLoopMode(loopMode));
    }

    /**
     * Maps each of the three loop modes to its repeat icon; any other value throws
     * IllegalArgumentException out of the widget build.
     */
    private static int getDrawableResForLoopMode(int loopMode) {
        switch (loopMode) {
            case AbstractPlaybackList.LOOP_ALL:
                return R.drawable.btn_repeat_all;
            case AbstractPlaybackList.LOOP_OFF:
                return R.drawable.btn_repeat_off;
            case AbstractPlaybackList.LOOP_ONE:
                return R.drawable.btn_repeat_one;
            default:
                throw new IllegalArgumentException("Wrong loop mode. val: " + loopMode);
        }
    }

    private static void setWidgetPlayPauseStyle(Context context, RemoteViews widget, boolean isPlaying) {
        widget.setImageViewResource(R.id.btn_pause_widget, getStyleResForPlaybackButton(context, isPlaying));
    }

    /**
     * Reads android:src from MediaButton_Pause while playing, else from MediaButton_Play; a style
     * without src yields 0. The TypedArray must be recycled after reading.
     */
    private static int getStyleResForPlaybackButton(Context context, boolean isPlaying) {
        TypedArray typedArray = context.obtainStyledAttributes(isPlaying ? R.style.MediaButton_Pause : R.style.MediaButton_Play,
                new int[]{android.R.attr.src});
        int imageSrc = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return imageSrc;
    }

    private static void setWidgetTitle(Context context, RemoteViews widget, String trackTitle) {
        // Null or empty titles show the no_track_loaded string. Other titles are wrapped in a
        // SpannableString carrying the font span from CustomFontSpanner.setFontSpan.
        if (TextUtils.isEmpty(trackTitle)) {
            widget.setTextViewText(R.id.text_track_title_widget, context.getString(R.string.no_track_loaded));

        } else {
            SpannableString spannableString = new SpannableString(trackTitle);
            CustomFontSpanner.setFontSpan(spannableString, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
            widget.setTextViewText(R.id.text_track_title_widget, spannableString);
        }
    }

    /**
     * Play/pause, next and previous each send their own action string through
     * WidgetActionBroadcastReceiver.
     */
    private static void setUpPLayControls(Context context, RemoteViews widget) {
        widget.setOnClickPendingIntent(R.id.btn_pause_widget, composeActionPendingIntent(context, "biz.valnonix.mdplayer.WIDGET_PLAY_PAUSE_STOP_FOREGROUND"));
        widget.setOnClickPendingIntent(R.id.btn_next_widget, composeActionPendingIntent(context, "biz.valnonix.mdplayer.WIDGET_NEXT"));
        widget.setOnClickPendingIntent(R.id.btn_prev_widget, composeActionPendingIntent(context, "biz.valnonix.mdplayer.WIDGET_PREVIOUS"));
    }

    private static PendingIntent composeActionPendingIntent(Context context, String action) {
        Intent intent = WidgetActionBroadcastReceiver.createIntent(context, action);
        // Intents from createIntent share one component and action and differ only in their extra,
        // which Intent.filterEquals ignores. Without a distinct request code per action,
        // getBroadcast with flags 0 would hand back one cached PendingIntent, and every button
        // would send the first action.
        int requestCode = generateRequestId(action);
        int flags = 0;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private static int generateRequestId(String action) {
        // One code per action: buttons built within the same millisecond must not share one.
        return action.hashCode();
    }
}
