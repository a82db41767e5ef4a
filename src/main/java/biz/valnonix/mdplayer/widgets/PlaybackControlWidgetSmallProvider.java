/*
 * On each update request, refreshes every small widget through WidgetManager in the not-playing
 * state, with no title.
 */
package biz.valnonix.mdplayer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class PlaybackControlWidgetSmallProvider extends AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager.updateSmallInstances(false, null);
    }

    public void onEnabled(Context context) {
    }

}
