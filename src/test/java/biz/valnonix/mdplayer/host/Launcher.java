package biz.valnonix.mdplayer.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, host of the app's widgets: the device's HOME activity (in a package of its
 * own), which places a widget of a provider in the initial layout its appwidget-provider info
 * names, shows what the app pushes to it, and passes taps on its views to their PendingIntents.
 */
public class Launcher {

    public static final String PACKAGE = "com.example.launcher";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    public Launcher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = PACKAGE;
        home.activityInfo.name = PACKAGE + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Places a widget: it shows the info's initial layout and the provider hears onUpdate. */
    public int place(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(manager).createWidget(provider, initialLayout(provider));
    }

    private int initialLayout(Class<? extends AppWidgetProvider> provider) {
        try {
            PackageManager pm = app.getPackageManager();
            ActivityInfo info = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (xml.next() != XmlPullParser.START_TAG) {
                // up to <appwidget-provider>
            }
            int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            if (!"appwidget-provider".equals(xml.getName()) || layout == 0) {
                throw new IllegalStateException("No appwidget-provider with an initialLayout for " + provider);
            }
            return layout;
        } catch (Exception e) {
            throw new IllegalStateException("No appwidget-provider info for " + provider, e);
        }
    }

    public View view(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    /** The texts the widget shows, and the image of each image view as "<id: resource or URI>". */
    public List<String> texts(int widgetId) {
        List<String> texts = new ArrayList<>();
        collect(view(widgetId), texts);
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            texts.add("<" + app.getResources().getResourceEntryName(view.getId()) + ": " + image((ImageView) view) + ">");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String image(ImageView view) {
        int res = ReflectionHelpers.getField(view, "mResource");
        Object uri = ReflectionHelpers.getField(view, "mUri");
        return res != 0 ? app.getResources().getResourceEntryName(res) : uri != null ? uri.toString() : "as laid out";
    }

    /** A tap on a view of the widget, by id name. */
    public void tap(int widgetId, String idName) {
        View view = view(widgetId).findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) {
            throw new IllegalStateException("No " + idName + " on widget " + widgetId);
        }
        view.performClick();
    }
}
