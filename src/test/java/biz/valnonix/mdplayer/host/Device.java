package biz.valnonix.mdplayer.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.playback.androidauto.MediaBrowserService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric: it launches the activities the app starts, runs
 * the services it starts or binds, answers permission requests as a user who taps Allow, draws the
 * screen, and runs the main looper until the app is quiet. The start commands and the tests use it.
 */
public class Device {

    static {
        // RxJava's timers (the computation scheduler) run on the device's clock, the main looper's,
        // as they do on a device: advance(ms) lets a track's completion timer fire.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
    }

    private static Device current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ComponentName> started = new HashSet<>();
    private final Set<ComponentName> used = new HashSet<>();
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    private final Map<Intent.FilterComparison, Boolean> rebind = new HashMap<>();
    private final Map<ServiceConnection, Intent> connections = new HashMap<>();
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private boolean grantPermissions = true;
    /** The intents the app started for other apps (a browser, the dialer...), in order. */
    public final List<Intent> otherApps = new ArrayList<>();

    public Device() {
        // A new process: the services an earlier test left running are shut down (their threads
        // would go on with files that are gone).
        if (current != null) {
            current.endServices();
        }
        current = this;
        newProcess();
        // A phone: it can make calls.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Unbinding ends a connection without onServiceDisconnected, which only a dying service sends.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * A fresh process of the app: the work left on RxJava's threads is dropped and the app's
     * process-wide state of an earlier process (the player's queue, the running scan, the reused
     * toast, FileProvider's file roots, the application's flags, the local broadcast manager and
     * the artwork tasks) is gone, as its static fields start anew.
     */
    private static void newProcess() {
        Schedulers.shutdown();
        Schedulers.start();
        ReflectionHelpers.setStaticField(MusicGrabberService.class, "mScanTask", null);
        DeviceMediaSession.forget();
        ReflectionHelpers.setStaticField(PlaybackManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ToastUtils.class, "mMainToast", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(MDPlayerApplication.class, "mFirstStartApp", true);
        ReflectionHelpers.setStaticField(MDPlayerApplication.class, "uid", -1);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String task : new String[] {"Notification", "WidgetSmall", "WidgetLarge", "RemoteControl", "WearableApp"}) {
            ReflectionHelpers.setStaticField(PlaybackService.class, "mLoad" + task + "ThumbnailTask", null);
        }
        ReflectionHelpers.setStaticField(MediaBrowserService.class, "mLoadThumbnailTask", null);
    }

    /** The system destroys each running service of the app. */
    private void endServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                System.out.println("[device] earlier service ends with " + e);
            }
        }
        services.clear();
        started.clear();
        used.clear();
        binders.clear();
        rebind.clear();
        connections.clear();
        while (shadowOf(app).getNextStartedService() != null) {
            // Starts the ended process asked for do not outlive it.
        }
        bindIntents.clear();
    }

    /** The app's activities go away, top first: each is finished, stopped and destroyed. */
    private void endActivities() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.remove(i);
            controller.get().finish();
            if (ReflectionHelpers.<Boolean>getField(controller.get(), "mResumed")) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        // Their windows go with them, the popups and dialogs they left open too.
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            if (global.getRootView(name) != null) {
                global.removeView(global.getRootView(name), true);
            }
        }
        deliverServices();
    }

    /**
     * Recents: the user swipes the app's task away. Its activities go away, each running service
     * hears onTaskRemoved with the task's root intent, and the system then destroys the services
     * that are neither started nor bound any more.
     */
    public void recents() {
        Intent root = activities.isEmpty() ? new Intent() : activities.get(0).getIntent();
        endActivities();
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.get().onTaskRemoved(root);
        }
        settle();
    }

    /** The screen turns: the top activity is made again from its saved state. */
    public void rotate() {
        activities.get(activities.size() - 1).recreate();
        settle();
    }

    /**
     * The app's process ends (the system reclaims it) and starts again, its data kept (files,
     * preferences, the database): the activities and services are ended (which unregisters their
     * receivers), the content observers of the process go, its static state starts anew
     * (newProcess), the content providers are made again on first use and the Application is
     * created again (onCreate).
     */
    public void restart() {
        endActivities();
        endServices();
        // What the process still observed goes with it (the player's observer of the tracks, open cursors).
        ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers").clear();
        Map<String, ContentProvider> providers = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
        new HashSet<>(providers.values()).forEach(ContentProvider::shutdown);
        providers.clear();
        newProcess();
        app.onCreate();
        settle();
    }

    /**
     * Creates a service of the app, as the system does on its first start or bind. A service a
     * test creates itself stays until it has been started or bound and is no longer.
     */
    public <T extends Service> T service(Class<T> cls) {
        ComponentName name = new ComponentName(app, cls);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(name, controller);
            System.out.println("[device] created " + name.getShortClassName());
        }
        return cls.cast(controller.get());
    }

    private static Device of(Intent intent) {
        Device device = current;
        ComponentName name = intent.getComponent();
        return device != null && device.app == RuntimeEnvironment.getApplication() && name != null
                && device.app.getPackageName().equals(name.getPackageName()) ? device : null;
    }

    /** A bind: the service is created if needed and gives its binder for this intent once. */
    static void bound(Intent intent, ServiceConnection connection) {
        Device device = of(intent);
        if (device == null) {
            return;
        }
        // The starts asked for before the bind reach their services first, as on a device, where
        // both wait in order for the service's main thread (e.g. a preview started, then bound).
        device.deliverStarts();
        Service service;
        try {
            service = device.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (!device.binders.containsKey(key)) {
            device.binders.put(key, service.onBind(intent));
        } else if (Boolean.TRUE.equals(device.rebind.remove(key))) {
            service.onRebind(intent);
        }
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), device.binders.get(key));
        device.connections.put(connection, intent);
        device.used.add(intent.getComponent());
        device.bindIntents.add(intent);
    }

    /** An unbind: when the last client of an intent is gone the service hears onUnbind. */
    static void unbound(ServiceConnection connection) {
        Device device = current;
        Intent intent = device == null ? null : device.connections.remove(connection);
        if (intent == null) {
            return;
        }
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        for (Intent other : device.connections.values()) {
            if (key.equals(new Intent.FilterComparison(other))) {
                return;
            }
        }
        ServiceController<? extends Service> controller = device.services.get(intent.getComponent());
        if (controller != null) {
            device.rebind.put(key, controller.get().onUnbind(intent));
        }
    }

    public <T extends Activity> T launch(Intent intent) {
        ComponentName component = intent.getComponent();
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            if (activity.getComponentName().equals(component) && !activity.isFinishing()) {
                // singleTask: the running activity gets the intent and comes to the front
                pauseTop(controller);
                activities.remove(controller);
                activities.add(controller);
                restartStopped(controller);
                controller.newIntent(intent).resume().visible().topActivityResumed(true);
                settle();
                @SuppressWarnings("unchecked") T existing = (T) activity;
                return existing;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(component.getClassName());
            pauseTop(null);
            // What the paused activity unbound reaches the services before the new one starts.
            deliverServices();
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            controller.create().start().postCreate(null);
            // A permission request made while starting puts the system's dialog in front at once:
            // the activity is answered before it goes on to resume (what it binds meanwhile is
            // unbound again before any connection arrives). Services it started get their start
            // commands before the connections of its binds, as on a device.
            answerPermissions();
            deliverServices();
            if (!controller.get().isFinishing()) {
                // One that finished meanwhile is not resumed (nor would its binds connect).
                controller.resume().visible().topActivityResumed(true);
            }
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public void denyPermissions() {
        grantPermissions = false;
    }

    public void allowPermissions() {
        grantPermissions = true;
    }

    /** Runs the main looper, the services and the activity stack until nothing moves any more. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long realStart = System.currentTimeMillis();
        long virtualBudget = 5000;
        long lastActivity = System.currentTimeMillis();
        while (System.currentTimeMillis() - realStart < 60000) {
            if (!main.isIdle()) {
                // Work posted by a background thread (a database write, a loader): the app moves on,
                // and what follows (transitions, animations) gets the device's clock again, even after
                // an endless animation (a spinner) has used up the budget.
                virtualBudget = 5000;
                lastActivity = System.currentTimeMillis();
            }
            main.idle();
            boolean acted = deliverServices() | deliverActivities() | answerPermissions();
            drawFrame();
            main.idle();
            // A frame drawn may start something (e.g. a view that launches on its first draw).
            acted |= shadowOf(app).peekNextStartedActivity() != null;
            if (acted) {
                lastActivity = System.currentTimeMillis();
                continue;
            }
            Duration next = main.getNextScheduledTaskTime();
            long wait = next.toMillis() - SystemClock.uptimeMillis();
            if (!next.isZero() && wait <= 1000 && virtualBudget > 0) {
                // A task due soon: let the device's clock run to it.
                main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
                virtualBudget -= Math.max(wait, 1);
                lastActivity = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - lastActivity > 400) {
                break;
            }
            try {
                // Background threads (RxJava io) may still post results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Lets the device's clock run on, e.g. for a debounce or a track playing. */
    public void advance(long millis) {
        runFor(millis);
        settle();
    }

    private void runFor(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            // The clock stops at each handler thread's next task, so its replies keep their timing.
            long now = SystemClock.uptimeMillis();
            long step = Math.min(250, end - now);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                long due = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && due > now) {
                    step = Math.min(step, due - now);
                }
            }
            main.idleFor(Duration.ofMillis(step));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Handler threads run what fell due, e.g. the service's delayed starts and fades.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // A handler thread that has quit runs nothing more.
                    }
                }
            }
            main.idle();
            deliverServices();
            deliverActivities();
            // The display draws a frame as the clock runs: animations done in drawing (a pager
            // settling on its page) move on.
            drawFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** The start commands of the services started so far, in order. */
    private boolean deliverStarts() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.remove(intent)) {
                // Robolectric lists binds with the starts; a bind was handled by bound().
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            started.add(intent.getComponent());
            used.add(intent.getComponent());
            services.get(intent.getComponent()).withIntent(intent).startCommand(0, 1);
            acted = true;
        }
        return acted;
    }

    private boolean deliverServices() {
        boolean acted = deliverStarts();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            started.remove(intent.getComponent());
        }
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            ComponentName name = entry.getKey();
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                started.remove(name);
            }
            if (used.contains(name) && !started.contains(name) && !connections.values().stream().anyMatch(i -> name.equals(i.getComponent()))) {
                // Neither started nor bound any more: the system destroys the service.
                entry.getValue().destroy();
                services.remove(name);
                used.remove(name);
                binders.keySet().removeIf(key -> name.equals(key.getIntent().getComponent()));
                rebind.keySet().removeIf(key -> name.equals(key.getIntent().getComponent()));
                acted = true;
            }
        }
        return acted;
    }

    private boolean deliverActivities() {
        boolean acted = false;
        Intent intent;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(i);
                deliverServices();
                if (wasTop && !activities.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
                    ActivityController<? extends Activity> under = activities.get(activities.size() - 1);
                    restartStopped(under);
                    under.resume().topActivityResumed(true);
                }
                acted = true;
            }
        }
        // Finished activities go first, so a launch does not draw a window that has already finished.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("[device] intent for another app: " + intent);
                otherApps.add(intent);
                continue;
            }
            launch(intent);
            acted = true;
        }
        return acted;
    }

    /**
     * An activity brought back to the front that was stopped is restarted first (onRestart, then
     * onStart), as the system does; one only paused (under a translucent window) is just resumed.
     */
    private static void restartStopped(ActivityController<? extends Activity> controller) {
        if (ReflectionHelpers.<Boolean>getField(controller.get(), "mStopped")) {
            controller.restart();
        }
    }

    private void pauseTop(ActivityController<? extends Activity> except) {
        if (!activities.isEmpty()) {
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            if (top != except && !top.get().isFinishing()) {
                top.pause().stop();
            }
        }
    }

    private boolean answerPermissions() {
        boolean acted = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answered.get(activity) != request) {
                answered.put(activity, request);
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    if (grantPermissions) {
                        shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    }
                    results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                // The system's permission dialog covers the activity: it is paused while the
                // user answers and resumed after the result, unless the result finished it.
                boolean covered = activity == top();
                if (covered) {
                    controller.pause();
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                if (covered && !activity.isFinishing()) {
                    controller.resume().topActivityResumed(true);
                }
                acted = true;
            }
        }
        return acted;
    }

    /** The windows on screen, bottom first: the activity's, then dialogs and popups. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        // The windows of a stopped activity are hidden (e.g. after the home key).
        roots.removeIf(root -> {
            int owner = owner(root);
            return owner < activities.size() && ReflectionHelpers.<Boolean>getField(activities.get(owner).get(), "mStopped");
        });
        // Stacked as the window manager stacks them: each activity's windows above those of the
        // activities below it (its own window below its dialogs and popups), toasts on top.
        roots.sort(Comparator.comparingInt(this::owner).thenComparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    /** The place in the activity stack of the activity a window belongs to (none: above them all). */
    private int owner(View root) {
        Context context = root.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i).get();
            if (activity == context || activity.getWindow() != null && activity.getWindow().peekDecorView() == root) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    public View topWindow() {
        List<View> roots = windows();
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    private Bitmap frame;

    /** Draws what is on screen, as a device's display does every frame. */
    private void drawFrame() {
        List<View> roots = windows();
        // No window of the app (none yet, or its activity finished before its first frame): the
        // display shows the home screen, nothing of the app's.
        View base = roots.isEmpty() ? null : roots.get(0);
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        int width = base == null ? display.widthPixels : Math.max(base.getWidth(), 1);
        int height = base == null ? display.heightPixels : Math.max(base.getHeight(), 1);
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xFF000000);
        for (View root : roots) {
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            if (root != base) {
                canvas.drawColor(0x99000000);
            }
            root.draw(canvas);
            canvas.restore();
        }
    }

    public void screenshot(File file) throws IOException {
        drawFrame();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts the top window shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        View top = topWindow();
        if (top != null) {
            collectTexts(top, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.toString().trim().length() > 0) {
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            texts.add(mark + text.toString().trim());
        } else if (view.getContentDescription() != null) {
            // Icon-only views, e.g. an action bar item shown as an icon, by their description.
            texts.add("<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Finds a view on the top window by id name, by its visible text or by its content description. */
    public View find(String target) {
        List<View> roots = windows();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = id != 0 ? findShown(roots.get(i), id) : null;
            if (found == null) {
                // What is on screen first, e.g. the shown page of a pager rather than the next one.
                found = findText(roots.get(i), target, true);
            }
            if (found == null) {
                found = findText(roots.get(i), target, false);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text, boolean onScreen) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
                && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap: the view, or its nearest clickable parent or the list holding it, is clicked. */
    public void tap(String target) {
        View view = find(target);
        if (view == null) {
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0; i--) {
                if (tapLink(roots.get(i), target)) {
                    settle();
                    return;
                }
            }
            throw new IllegalStateException("Nothing to tap on screen: " + target + " (shown: " + texts() + ")");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                // A row of a list, e.g. of the overflow menu: the list handles the click (a spinner,
                // also an adapter view, opens its list on a plain click).
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        if (!view.isEnabled()) {
            // A disabled view takes the touch and does nothing.
            System.out.println("[device] disabled: " + target);
        } else {
            view.performClick();
        }
        settle();
    }

    /** A link in a text (a ClickableSpan) whose words are the target: the tap reaches the link. */
    private static boolean tapLink(View view, String target) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (target.contentEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().trim())) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger dragged across the view, between points given as fractions of its width and height. */
    public void drag(View view, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at[0] + view.getWidth() * (fromX + (toX - fromX) * i / 10);
            float y = at[1] + view.getHeight() * (fromY + (toY - fromY) * i / 10);
            MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** A long press on the view or its nearest long-clickable parent. */
    public void hold(String target) {
        View view = find(target);
        if (view == null) {
            throw new IllegalStateException("Nothing to hold on screen: " + target);
        }
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // The finger stays down for the long-press time, on the device's clock and on the wall
        // clock (System.currentTimeMillis, which the app reads too).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        try {
            Thread.sleep(ViewConfiguration.getLongPressTimeout());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performLongClick();
        settle();
    }

    /**
     * A finger put on the middle of the view, kept there for the given time and lifted, delivered
     * through its window as the screen does: a tap (0) or a hold that the view's own touch handling
     * sees, e.g. a button that skips on a tap and seeks while held.
     */
    public void touch(String target, long millis) {
        View view = find(target);
        if (view == null) {
            throw new IllegalStateException("Nothing to touch on screen: " + target);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        runFor(millis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Scrolls the first scrolling view of the top window to its end. */
    public void scroll() {
        View scrolling = findScrolling(topWindow());
        if (scrolling instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) scrolling;
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        } else if (scrolling instanceof ScrollView) {
            ((ScrollView) scrolling).fullScroll(View.FOCUS_DOWN);
        } else if (scrolling instanceof NestedScrollView) {
            ((NestedScrollView) scrolling).fullScroll(View.FOCUS_DOWN);
        }
        settle();
        if (scrolling != null) {
            // A device's window tells the scroll listeners when it draws the scrolled frame.
            ReflectionHelpers.callInstanceMethod(scrolling.getViewTreeObserver(), "dispatchOnScrollChanged");
            settle();
        }
    }

    private static View findScrolling(View view) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView || view instanceof ScrollView || view instanceof NestedScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrolling(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger pulling the first pull-to-refresh list of the top window down from its top. */
    public void pull() {
        View top = topWindow();
        View layout = top == null ? null : findShown(top, SwipeRefreshLayout.class);
        if (layout == null) {
            throw new IllegalStateException("Nothing to pull on screen (shown: " + texts() + ")");
        }
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= layout.getHeight() / 2; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + layout.getHeight(), MotionEvent.ACTION_UP, x, layout.getHeight() / 2f, 0));
        settle();
        // Robolectric ends a view animation without View.onAnimationEnd(), which the spinner
        // relies on to report the refresh; a device's drawing calls it.
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            View child = ((ViewGroup) layout).getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView") && child.getAnimation() == null) {
                try {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        settle();
    }

    /** The home key: the top activity hears that the user leaves it and goes to the background. */
    public void home() {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        top.userLeaving();
        if (!top.get().isFinishing()) {
            top.pause().stop();
        }
        settle();
    }

    /** The back key, delivered to the top window. */
    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    /** A hardware key pressed and let go, delivered to the top window. */
    public void key(int keyCode) {
        View top = topWindow();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /**
     * The steps of a start command: an id name or a text to tap, "scroll", "back", "home", "menu"
     * (the menu key), "deny" (later permission requests are denied), "swipe:left|right|up|down:target",
     * "hold:target", "type:text", "pull", "ime", "touch:target" / "touch:target:millis" for a finger on it (see
     * touch), and the system's events: "wait:ms" (the clock runs), "headset:1|0" (a wired headset
     * plugged in or out), "focus:n" (an audio focus change for the app, e.g. -2 transient loss, 1
     * gain), "key:n" (a media key by KeyEvent code, e.g. 87 next, given as the system gives it: see
     * mediaKey), "notification" / "notification:action" (a tap on the media notification or one of
     * its buttons), "session:command" (a media controller's command, see session), "recents" (the
     * app's task swiped away) and "storage:mounted|removed|eject" (the storage broadcasts).
     */
    public void step(String step) {
        String arg = step.substring(step.indexOf(':') + 1);
        if ("back".equals(step)) {
            back();
        } else if ("home".equals(step)) {
            home();
        } else if ("menu".equals(step)) {
            key(KeyEvent.KEYCODE_MENU);
        } else if ("deny".equals(step)) {
            denyPermissions();
        } else if (step.startsWith("swipe:")) {
            // A quick finger 300 px across or down the view from its middle.
            String[] parts = arg.split(":", 2);
            View view = find(parts[1]);
            float way = "left".equals(parts[0]) || "up".equals(parts[0]) ? -300 : 300;
            boolean across = "left".equals(parts[0]) || "right".equals(parts[0]);
            drag(view, .5f, .5f, .5f + (across ? way / view.getWidth() : 0), .5f + (across ? 0 : way / view.getHeight()));
        } else if ("pull".equals(step)) {
            pull();
        } else if ("ime".equals(step)) {
            ime();
        } else if ("scroll".equals(step)) {
            scroll();
        } else if (step.startsWith("hold:")) {
            hold(arg);
        } else if (step.startsWith("touch:")) {
            String[] parts = arg.split(":");
            touch(parts[0], parts.length > 1 ? Long.parseLong(parts[1]) : 0);
        } else if (step.startsWith("type:")) {
            type(arg);
        } else if (step.startsWith("wait:")) {
            advance(Long.parseLong(arg));
        } else if (step.startsWith("headset:")) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(arg)));
            settle();
        } else if (step.startsWith("focus:")) {
            shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                    .onAudioFocusChange(Integer.parseInt(arg));
            advance(2000);
        } else if (step.startsWith("key:")) {
            mediaKey(Integer.parseInt(arg));
        } else if (step.startsWith("notification")) {
            notification(step.contains(":") ? arg : null);
        } else if (step.startsWith("session:")) {
            session(arg);
        } else if ("recents".equals(step)) {
            recents();
        } else if (step.startsWith("storage:")) {
            // The storage broadcasts carry the volume's file: URI.
            broadcast(new Intent("eject".equals(arg) ? Intent.ACTION_MEDIA_EJECT : "removed".equals(arg)
                    ? Intent.ACTION_MEDIA_REMOVED : Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        } else {
            tap(step);
        }
    }

    /**
     * A media key pressed and let go, as the system gives it: to the app's active media session
     * made active last, through the session's callback binder; with none, to the media button
     * receiver the app set last (with the session or with AudioManager), which the system makes
     * and hands the key, as for a manifest receiver.
     */
    public void mediaKey(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            MediaSession session = DeviceMediaSession.activeSession(app);
            ComponentName receiver = DeviceMediaSession.mediaButtonReceiver();
            if (session != null) {
                ((MediaSession.CallbackStub) ReflectionHelpers.getField(session, "mCbStub"))
                        .onMediaButton("android", 0, Process.SYSTEM_UID, intent, 0, null);
            } else if (receiver != null) {
                receive(receiver.getClassName(), intent.setComponent(receiver));
            } else {
                System.out.println("[device] no media session or receiver of the app takes the key");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /**
     * A system broadcast: to the receivers registered at run time and to the manifest's receivers
     * that take it. Robolectric registers the manifest's receivers without the data of their
     * filters (a storage broadcast's file: URI misses them): the system makes each such receiver
     * and hands it the intent.
     */
    private void broadcast(Intent intent) {
        List<String> reached = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().match(app.getContentResolver(), intent, false, "") >= 0) {
                reached.add(wrapper.getBroadcastReceiver().getClass().getName());
            }
        }
        app.sendBroadcast(intent);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(intent).setPackage(app.getPackageName()), 0)) {
            if (!reached.contains(info.activityInfo.name)) {
                receive(info.activityInfo.name, intent);
            }
        }
        settle();
    }

    /** The system makes a manifest receiver of the app and hands it the intent. */
    private void receive(String receiver, Intent intent) {
        try {
            ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tap in the status bar on the app's media notification: on one of its actions by title or
     * icon name (e.g. "Next" or "btn_next_notif"), or with no action on the notification itself.
     * The system sends the PendingIntent as the app made it: a broadcast, a service start or an
     * activity start, which reach the app through the device's usual paths.
     */
    public void notification(String action) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The media notification is the one with buttons.
            PendingIntent target = action == null ? notification.contentIntent : null;
            for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (action != null && (action.contentEquals(button.title)
                        || action.equals(app.getResources().getResourceEntryName(button.getIcon().getResId())))) {
                    target = button.actionIntent;
                }
            }
            if (target != null && notification.actions != null) {
                try {
                    target.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                settle();
                return;
            }
        }
        throw new IllegalStateException("No media notification with " + (action == null ? "a content intent" : action));
    }

    /**
     * A media controller's command to the app's media session (a headset button, the lock screen,
     * a car), handed to the session's callback as the system's session service does: "play",
     * "pause", "stop", "next", "previous", "seek:ms", "queue:id" (skip to a queue item) and
     * "search:query" or "search:query:artist|album|genre|playlist" (play from search, unstructured
     * or with that focus and the query as its value, as an assistant asks).
     */
    public void session(String command) {
        MediaSessionCompat session = null;
        for (ServiceController<? extends Service> service : services.values()) {
            for (Field field : service.get().getClass().getDeclaredFields()) {
                if (field.getType() == MediaSessionCompat.class) {
                    MediaSessionCompat found = ReflectionHelpers.getField(service.get(), field.getName());
                    session = found != null && (session == null || found.isActive()) ? found : session;
                }
            }
        }
        if (session == null) {
            throw new IllegalStateException("The app has no media session");
        }
        ISessionCallback callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        String[] parts = command.split(":");
        String caller = "com.android.systemui";
        int pid = Process.myPid();
        try {
            switch (parts[0]) {
                case "play": callback.onPlay(caller, pid, Process.SYSTEM_UID); break;
                case "pause": callback.onPause(caller, pid, Process.SYSTEM_UID); break;
                case "stop": callback.onStop(caller, pid, Process.SYSTEM_UID); break;
                case "next": callback.onNext(caller, pid, Process.SYSTEM_UID); break;
                case "previous": callback.onPrevious(caller, pid, Process.SYSTEM_UID); break;
                case "seek": callback.onSeekTo(caller, pid, Process.SYSTEM_UID, Long.parseLong(parts[1])); break;
                case "queue": callback.onSkipToTrack(caller, pid, Process.SYSTEM_UID, Long.parseLong(parts[1])); break;
                case "search":
                    Bundle extras = new Bundle();
                    if (parts.length > 2) {
                        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/" + parts[2]);
                        extras.putString("android.intent.extra." + parts[2], parts[1]);
                    }
                    callback.onPlayFromSearch(caller, pid, Process.SYSTEM_UID, parts[1], extras);
                    break;
                default: throw new IllegalArgumentException("No session command " + command);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** Types the text into the text field of the top window that has the focus, or else its first one. */
    public void type(String text) {
        field().setText(text);
        settle();
    }

    /** The keyboard's action key (search, done, go) in the focused text field. */
    public void ime() {
        EditText field = field();
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    private EditText field() {
        View focused = topWindow().findFocus();
        View field = focused instanceof EditText ? focused : findShown(topWindow(), EditText.class);
        if (field == null) {
            throw new IllegalStateException("No text field on screen (shown: " + texts() + ")");
        }
        return (EditText) field;
    }

    private static View findShown(View view, Class<?> cls) {
        if (!view.isShown()) {
            return null;
        }
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
