/*
 * Logs Firebase Analytics events for the app through static helpers. Each method gets the
 * FirebaseAnalytics instance from the MDPlayerApplication singleton. When that instance is null it
 * does nothing; otherwise it puts its parameters into a Bundle and logs one event, or sets the
 * current screen. Methods that take an int resolve it as a string resource through the
 * application, so event names and item ids come from resources. No state is kept between calls,
 * and calls may come in any order.
 */
package biz.valnonix.mdplayer.analytics;

import android.app.Activity;
import android.os.Bundle;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEventHelper
{
    /**
     * Fixed event name used by sendExceptionEvent; unlike the other event names it does not come
     * from a resource.
     */
    public static final String ERROR_EVENT = "custom_error";

    /**
     * Logs SELECT_CONTENT with the caller's strings as item id, item name and content type.
     */
    public static void sendButtonClickEvent(String id, String name, String category) {
        FirebaseAnalytics firebaseAnalytics = MDPlayerApplication.getInstance().getAnalytics();

        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Unlike the string overload, the item name is always the button-click category resource and
     * no content type is set.
     */
    public static void sendButtonClickEvent(int eventNameRes) {
        MDPlayerApplication application = MDPlayerApplication.getInstance();
        FirebaseAnalytics firebaseAnalytics = application.getAnalytics();

        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, application.getString(eventNameRes));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
                application.getString(R.string.ga_button_click_category));

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Logs VIEW_ITEM carrying only the resolved item id.
     */
    public static void sendItemViewEvent(int eventNameRes) {
        MDPlayerApplication application = MDPlayerApplication.getInstance();
        FirebaseAnalytics firebaseAnalytics = application.getAnalytics();

        if (firebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, application.getString(eventNameRes));

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    /**
     * Sends no Bundle; the activity and both names go straight to setCurrentScreen.
     */
    public static void sendScreenEvent(Activity activity, String screenName,
        String screenClass) {
        FirebaseAnalytics firebaseAnalytics = MDPlayerApplication.getInstance().getAnalytics();

        if (firebaseAnalytics != null)
        {
            firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
        }
    }

    /**
     * Negative values return before the analytics lookup, so -1 logs nothing while 0 is still
     * logged. The resolved resource string is itself the event name, and the value goes under the
     * "value" key as a long.
     */
    public static void sendTimingEvent(int eventNameRes, long value)
    {
        if (value < 0) return;

        MDPlayerApplication application = MDPlayerApplication.getInstance();
        FirebaseAnalytics firebaseAnalytics = MDPlayerApplication.getInstance().getAnalytics();

        if (firebaseAnalytics != null)
        {
            Bundle params = new Bundle();
            params.putLong("value", value);
            firebaseAnalytics.logEvent(application.getString(eventNameRes), params);
        }
    }

    /**
     * The description is stored under the "value" key of ERROR_EVENT.
     */
    public static void sendExceptionEvent(String description)
    {
        FirebaseAnalytics firebaseAnalytics = MDPlayerApplication.getInstance().getAnalytics();

        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("value", description);

            firebaseAnalytics.logEvent(ERROR_EVENT, bundle);
        }
    }

    /**
     * The resource is resolved before the null check, so an invalid id fails even when analytics
     * is unavailable. A null bundle is replaced by an empty one, so logEvent always gets a Bundle.
     */
    public static void sendCustomEvent(int eventNameRes, Bundle bundle)
    {
        MDPlayerApplication application = MDPlayerApplication.getInstance();
        FirebaseAnalytics firebaseAnalytics = application.getAnalytics();
        String event = application.getString(eventNameRes);

        if (firebaseAnalytics != null) {
            if (bundle != null) firebaseAnalytics.logEvent(event, bundle);
            else firebaseAnalytics.logEvent(event, new Bundle());

        }
    }
}
