package biz.valnonix.mdplayer.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.playback.PlaybackManager;

import io.reactivex.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric: it launches the activities the app starts, runs
 * the services it starts or binds, answers permission requests as a user who taps Allow, draws the
 * screen, and runs the main looper until the app is quiet. The start commands and the tests use it.
 */
public class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private final List<Intent> otherApps = new ArrayList<>();
    private int bindings;
    private boolean grantPermissions = true;

    private static Device running;

    public Device() {
        // A new process: the services an earlier test left running are shut down (their threads
        // would go on with files that are gone), and its singletons start anew.
        if (running != null) {
            for (ServiceController<? extends Service> service : running.services.values()) {
                try {
                    service.destroy();
                } catch (RuntimeException e) {
                    System.out.println("[device] earlier service ends with " + e);
                }
            }
        }
        running = this;
        // Timers and background work an earlier test left on RxJava's threads are dropped.
        Schedulers.shutdown();
        Schedulers.start();
        ReflectionHelpers.setStaticField(PlaybackManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MusicGrabberService.class, "mScanTask", null);
        ReflectionHelpers.setStaticField(ToastUtils.class, "mMainToast", null);
    }

    /** Creates a service and registers its binder, as the system does on the first start or bind. */
    public <T extends Service> T service(Class<T> cls) {
        ComponentName name = new ComponentName(app, cls);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Intent intent = new Intent(app, cls);
            controller = Robolectric.buildService(cls, intent).create();
            services.put(name, controller);
            // Binds by an intent naming the service get its binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
            System.out.println("[device] created " + name);
        }
        return cls.cast(controller.get());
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
                if (stopped.remove(controller)) {
                    controller.restart();
                }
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
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            controller.setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The activity intents the app sent to other apps (a browser, the permission dialog). */
    public List<Intent> otherApps() {
        return otherApps;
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
            long clock = SystemClock.uptimeMillis();
            main.idle();
            boolean acted = deliverServices() | deliverActivities() | answerPermissions();
            drawFrame();
            main.idle();
            // The frames of a running animation move the clock on within idle().
            long moved = SystemClock.uptimeMillis() - clock;
            virtualBudget -= moved;
            if (acted || moved > 0 && virtualBudget > 0) {
                lastActivity = System.currentTimeMillis();
                continue;
            }
            long next = nextTask();
            long wait = next - SystemClock.uptimeMillis();
            if (next != 0 && wait <= 1000 && virtualBudget > 0) {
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

    /** When the next task of the main looper, or a later one of another looper, is due (0: none). */
    private static long nextTask() {
        long next = 0;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            long at = shadowOf(looper).getNextScheduledTaskTime().toMillis();
            boolean main = looper == Looper.getMainLooper();
            // The clock runs for both; a background thread runs its due tasks by itself.
            if (at != 0 && (main || at > SystemClock.uptimeMillis()) && (next == 0 || at < next)) {
                next = at;
            }
        }
        return next;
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
            main.idleFor(Duration.ofMillis(Math.min(250, end - SystemClock.uptimeMillis())));
            deliverServices();
            deliverActivities();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private boolean deliverServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            try {
                service(Class.forName(name.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            ServiceController<? extends Service> controller = services.get(name);
            controller.withIntent(intent).startCommand(0, 1);
            acted = true;
        }
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        int now = bound.size();
        if (now != bindings) {
            // Every bind of the app goes to PlaybackService; the last unbind lets it know.
            ServiceController<? extends Service> playback = services.get(
                    new ComponentName(app, "biz.valnonix.mdplayer.playback.PlaybackService"));
            if (playback != null) {
                if (now == 0) {
                    playback.get().onUnbind(new Intent(app, playback.get().getClass()));
                } else if (bindings == 0) {
                    playback.get().onRebind(new Intent(app, playback.get().getClass()));
                }
            }
            bindings = now;
            acted = true;
        }
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            if (shadowOf(service).isStoppedBySelf() && (bindings == 0 || !entry.getKey().getClassName().endsWith("PlaybackService"))) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
                acted = true;
            }
        }
        return acted;
    }

    private boolean deliverActivities() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("[device] intent for another app: " + intent);
                otherApps.add(intent);
                continue;
            }
            launch(intent);
            acted = true;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                activities.remove(i);
                if (wasTop && !activities.isEmpty()) {
                    ActivityController<? extends Activity> back = activities.get(activities.size() - 1);
                    // A stopped activity comes back through onRestart and onStart.
                    if (stopped.remove(back)) {
                        back.restart();
                    }
                    back.resume().topActivityResumed(true);
                }
                acted = true;
            }
        }
        return acted;
    }

    private void pauseTop(ActivityController<? extends Activity> except) {
        if (!activities.isEmpty()) {
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            if (top != except && !top.get().isFinishing()) {
                top.pause().stop();
                stopped.add(top);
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
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
        // Stacked as the window manager stacks them: the activity's window below dialogs and popups.
        roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    public View topWindow() {
        List<View> roots = windows();
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    private Bitmap frame;

    /** Draws what is on screen, as a device's display does every frame. */
    private void drawFrame() {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            return;
        }
        View base = roots.get(0);
        int width = Math.max(base.getWidth(), 1);
        int height = Math.max(base.getHeight(), 1);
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
            // As a window's frame does: a scroll since the last frame is told to the tree's listeners.
            Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
            if (attachInfo != null && ReflectionHelpers.<Boolean>getField(attachInfo, "mViewScrollChanged")) {
                ReflectionHelpers.setField(attachInfo, "mViewScrollChanged", false);
                ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged");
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
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
                texts.add(mark + text.toString().trim());
            }
        } else if (view.getContentDescription() != null) {
            texts.add("<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Finds a view on the top window by id name or by its visible text. */
    public View find(String target) {
        List<View> roots = windows();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = id != 0 ? findShown(roots.get(i), id) : null;
            if (found == null) {
                found = findText(roots.get(i), target);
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

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())
                || !(view instanceof TextView) && text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap: the view, or its nearest clickable parent, is clicked. */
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
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            // An item of a list (e.g. a menu popup): the list reports the item click.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view.isEnabled()) {
            view.performClick();
        } else {
            System.out.println("[device] not enabled, the tap does nothing: " + target);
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

    /** A finger on the view's centre: down, moved by (dx, dy) in ten steps over millis, then up. */
    public void touch(String target, float dx, float dy, long millis) {
        View view = find(target);
        if (view == null) {
            throw new IllegalStateException("Nothing to touch on screen: " + target + " (shown: " + texts() + ")");
        }
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        finger(root, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            runFor(millis / 10);
            finger(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        finger(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    private static void finger(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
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
        view.performLongClick();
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
     * The steps of a start command: an id name or a text to tap, "scroll", "back", "menu" (the menu
     * key), "deny" (later permission requests are denied), "hold:target" (long click),
     * "touch:target" (a finger's tap), "press:millis:target" (a finger held still) or
     * "swipe:left|right|up|down:target".
     */
    public void step(String step) {
        String[] parts = step.split(":", 3);
        if ("back".equals(step)) {
            back();
        } else if ("menu".equals(step)) {
            key(KeyEvent.KEYCODE_MENU);
        } else if ("deny".equals(step)) {
            denyPermissions();
        } else if ("touch".equals(parts[0])) {
            touch(parts[1], 0, 0, 50);
        } else if ("press".equals(parts[0])) {
            touch(parts[2], 0, 0, Long.parseLong(parts[1]));
        } else if ("swipe".equals(parts[0])) {
            int way = "left".equals(parts[1]) || "up".equals(parts[1]) ? -300 : 300;
            boolean across = "left".equals(parts[1]) || "right".equals(parts[1]);
            touch(parts[2], across ? way : 0, across ? 0 : way, 150);
        } else if ("scroll".equals(step)) {
            scroll();
        } else if (step.startsWith("hold:")) {
            hold(step.substring(5));
        } else {
            tap(step);
        }
    }
}
