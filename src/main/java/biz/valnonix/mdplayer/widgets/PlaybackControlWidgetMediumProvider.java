/*
 * On each update request, refreshes every medium widget through WidgetManager in the not-playing
 * state, with no title or cover art.
 */
package biz.valnonix.mdplayer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class PlaybackControlWidgetMediumProvider extends AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager.updateMediumInstances(false, null, null);
    }

    public void onEnabled(Context context) {
    }
}
