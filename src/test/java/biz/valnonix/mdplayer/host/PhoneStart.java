package biz.valnonix.mdplayer.host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;
import biz.valnonix.mdplayer.widgets.PlaybackControlWidgetLargeProvider;
import biz.valnonix.mdplayer.widgets.PlaybackControlWidgetMediumProvider;
import biz.valnonix.mdplayer.widgets.PlaybackControlWidgetSmallProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone app as a device does (README: "Start the phone app"). Not part of the test run:
 * run it with -Dtest=PhoneStart and the options -Dmusic=DIR (audio files laid into the device's
 * music storage), -Dsteps=a,b,... (view id names or visible texts to tap, "hold:x", "type:text",
 * "scroll", "back", "home", "icon" (the app's icon tapped again), "wait:ms", "touch:x[:ms]", "headset:1|0", "focus:n", "key:n"),
 * -Daction/-Ddata/-Dtype/-Dextras=k=v,... (an intent instead of the launcher's; a data path
 * without a scheme is a file in the music folder), -Dwidgets=small,medium,large (widgets on the
 * home screen; the step widget:<size>:<id> taps one of their views) and -Dout=DIR for the PNGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RenderThreadAnimator.class, HostAppWidgetManager.class})
public class PhoneStart {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        if (System.getProperty("music") != null) {
            layMusic(new File(System.getProperty("music")).toPath(), music);
        }
        Device device = new Device();
        Map<String, Integer> widgets = new LinkedHashMap<>();
        Launcher launcher = placeWidgets(widgets);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
        String action = System.getProperty("action");
        if (action != null) {
            intent = new Intent(action);
            String data = System.getProperty("data");
            if (data != null) {
                Uri uri = data.contains(":") ? Uri.parse(data) : Uri.fromFile(new File(music, data));
                String type = System.getProperty("type", MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
                intent.setDataAndType(uri, type);
            }
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.contains("=")) {
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("No activity of the app takes " + intent);
            }
            intent.setClassName(app, found.get(0).activityInfo.name);
            // The system creates a bound service on the bind; the launcher path starts it first.
            // It is up and has done its start work (a library scan) when the intent comes.
            device.service(PlaybackService.class);
            device.settle();
        }
        File out = new File(System.getProperty("out", "target/start/phone"));
        System.out.println("[start] " + intent);
        device.launch(intent);
        show(device, new File(out, "0-start.png"));
        showWidgets(launcher, widgets);
        String steps = System.getProperty("steps", "");
        int n = 1;
        for (String step : steps.split(",")) {
            if (!step.isEmpty()) {
                System.out.println("[step " + n + "] " + step);
                if (step.startsWith("widget:")) {
                    // The launcher's part: a tap on a view of a placed widget, widget:<size>:<id>.
                    String[] parts = step.split(":");
                    launcher.tap(widgets.get(parts[1]), parts[2]);
                    device.settle();
                } else if ("icon".equals(step)) {
                    // The app's icon tapped again on the home screen.
                    device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class));
                } else {
                    device.step(step);
                }
                show(device, new File(out, n++ + "-" + step.replaceAll("[^A-Za-z0-9_]", "_") + ".png"));
                showWidgets(launcher, widgets);
            }
        }
    }

    private static int toasts;

    /** -Dwidgets=small,medium,large: the home screen holds these widgets of the app from the start. */
    private static Launcher placeWidgets(Map<String, Integer> widgets) {
        String sizes = System.getProperty("widgets");
        if (sizes == null) {
            return null;
        }
        Launcher launcher = new Launcher();
        for (String size : sizes.split(",")) {
            Class<? extends AppWidgetProvider> provider = "small".equals(size) ? PlaybackControlWidgetSmallProvider.class
                    : "medium".equals(size) ? PlaybackControlWidgetMediumProvider.class : PlaybackControlWidgetLargeProvider.class;
            widgets.put(size, launcher.place(provider));
        }
        return launcher;
    }

    private static void showWidgets(Launcher launcher, Map<String, Integer> widgets) {
        for (Map.Entry<String, Integer> widget : widgets.entrySet()) {
            System.out.println("[widget " + widget.getKey() + "] " + launcher.texts(widget.getValue()));
        }
    }

    static void show(Device device, File png) throws IOException {
        device.screenshot(png);
        System.out.println("[screen] " + (device.top() == null ? "home screen" : device.top()) + " -> " + png);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (String text : device.texts()) {
            System.out.println("  | " + text);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // The status bar: the notifications posted, with their text and buttons.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            StringBuilder line = new StringBuilder("[notification] (" + notification.getChannelId() + ") "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                line.append(" [").append(action.title).append(' ')
                        .append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(action.getIcon().getResId())).append(']');
            }
            System.out.println(line);
        }
    }

    private static void layMusic(Path from, File music) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                File target = new File(music, from.relativize(path).toString());
                target.getParentFile().mkdirs();
                Files.copy(path, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (MediaTags.register(target)) {
                    System.out.println("[music] " + target);
                }
            }
        }
    }
}
