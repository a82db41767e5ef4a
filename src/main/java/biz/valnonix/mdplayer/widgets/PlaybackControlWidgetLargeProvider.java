/*
 * On each update request, refreshes every large widget through WidgetManager in the not-playing
 * state, with no title or cover art.
 */
package biz.valnonix.mdplayer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class PlaybackControlWidgetLargeProvider extends AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager.updateLargeInstances(false, null, null);
    }

    public void onEnabled(Context context) {
    }
}
