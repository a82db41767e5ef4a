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
import android.provider.MediaStore;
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
import java.util.Arrays;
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
 * "scroll", "back", "home", "icon" (the app's icon tapped again), "wait:ms", "touch:x[:ms]",
 * "headset:1|0", "focus:n", "key:n", "notification[:action]", "session:command", "recents",
 * "storage:mounted|removed|eject" (see Device.step), "restart" (the app's process ends and starts
 * again, data kept, then the icon), "intent" (the -Daction intent comes now rather than at the
 * start), "add:path" (a file of -Dmusic, left out at the start, copied into the music folder) and
 * "remove:path" (a file of the music folder deleted), both with the media store's change
 * notification), -Daction/-Ddata/-Dtype/-Dextras=k=v,... (an intent instead of the launcher's; a
 * data path without a scheme is a file in the music folder), -Dwidgets=small,medium,large (widgets
 * on the home screen; the step widget:<size>:<id> taps one of their views) and -Dout=DIR for the PNGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RenderThreadAnimator.class, HostAppWidgetManager.class})
public class PhoneStart {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        List<String> steps = Arrays.asList(System.getProperty("steps", "").split(","));
        if (System.getProperty("music") != null) {
            layMusic(new File(System.getProperty("music")).toPath(), music, steps);
        }
        Device device = new Device();
        Map<String, Integer> widgets = new LinkedHashMap<>();
        Launcher launcher = placeWidgets(widgets);
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
        Intent intent = icon;
        if (System.getProperty("action") != null && !steps.contains("intent")) {
            intent = intent(app, music);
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
        int n = 1;
        for (String step : steps) {
            if (!step.isEmpty()) {
                System.out.println("[step " + n + "] " + step);
                String arg = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("widget:")) {
                    // The launcher's part: a tap on a view of a placed widget, widget:<size>:<id>.
                    String[] parts = step.split(":");
                    launcher.tap(widgets.get(parts[1]), parts[2]);
                    device.settle();
                } else if ("icon".equals(step)) {
                    // The app's icon tapped again on the home screen.
                    device.launch(icon);
                } else if ("restart".equals(step)) {
                    // The app's process ends and starts again with its data kept; then its icon is tapped.
                    device.restart();
                    device.launch(icon);
                } else if ("intent".equals(step)) {
                    // The -Daction intent comes now, e.g. a file opened from a file manager.
                    Intent later = intent(app, music);
                    System.out.println("[intent] " + later);
                    device.launch(later);
                } else if (step.startsWith("add:") || step.startsWith("remove:")) {
                    // A file of -Dmusic copied into the music folder, or a file deleted from it: the
                    // media scanner reads it and the media store tells its observers of the change.
                    File file = new File(music, arg);
                    if (step.startsWith("add:")) {
                        file.getParentFile().mkdirs();
                        Files.copy(new File(System.getProperty("music"), arg).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        MediaTags.register(file);
                    } else {
                        Files.delete(file.toPath());
                    }
                    app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
                    device.settle();
                } else {
                    device.step(step);
                }
                show(device, new File(out, n++ + "-" + step.replaceAll("[^A-Za-z0-9_]", "_") + ".png"));
                showWidgets(launcher, widgets);
            }
        }
    }

    /**
     * The intent of -Daction, -Ddata, -Dtype and -Dextras (a data path without a scheme is a file
     * in the music folder), given to the app's activity that takes it.
     */
    private static Intent intent(Application app, File music) {
        Intent intent = new Intent(System.getProperty("action"));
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
        return intent.setClassName(app, found.get(0).activityInfo.name);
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
        System.out.println("[screen] " + (device.windows().isEmpty() ? "home screen" : device.top()) + " -> " + png);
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

    /** Lays the files of -Dmusic into the music folder, but those that an add: step brings later. */
    private static void layMusic(Path from, File music, List<String> steps) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String name = from.relativize(path).toString();
                File target = new File(music, name);
                if (steps.contains("add:" + name)) {
                    continue;
                }
                target.getParentFile().mkdirs();
                Files.copy(path, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (MediaTags.register(target)) {
                    System.out.println("[music] " + target);
                }
            }
        }
    }
}
