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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private int bindings;
    private boolean grantPermissions = true;

    public Device() {
        // As on a device, unbinding a service does not report it disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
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

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public void denyPermissions() {
        grantPermissions = false;
    }

    /** Runs the main looper, the services and the activity stack until nothing moves any more. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long realStart = System.currentTimeMillis();
        long virtualBudget = 5000;
        long lastActivity = System.currentTimeMillis();
        while (System.currentTimeMillis() - realStart < 60000) {
            main.idle();
            boolean acted = deliverServices() | deliverActivities() | answerPermissions();
            drawFrame();
            main.idle();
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
        settle();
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
                continue;
            }
            launch(intent);
            acted = true;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(i);
                if (wasTop && !activities.isEmpty()) {
                    activities.get(activities.size() - 1).start().resume().topActivityResumed(true);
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
                // user answers and resumed after the result.
                boolean covered = activity == top();
                if (covered) {
                    controller.pause();
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                if (covered) {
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

    /**
     * Finds a view on the top window by id name or by its visible text (or, for a view without
     * text, its content description).
     */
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
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (!(view instanceof TextView) && view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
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

    /** A tap: the view, or its nearest clickable parent, or the list item holding it, is clicked. */
    public void tap(String target) {
        View view = find(target);
        if (view == null) {
            throw new IllegalStateException("Nothing to tap on screen: " + target + " (shown: " + texts() + ")");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // An item of a list (e.g. a popup menu) is clicked through its list.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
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

    /** The back key, delivered to the top window. */
    public void back() {
        View top = topWindow();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Typing into the focused text field of the top window (or its first one), replacing its text. */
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

    /**
     * The steps of a start command: an id name or a text to tap, "scroll", "pull", "back",
     * "hold:target", "type:text", "ime" or "wait:ms" (the user waits; the app's own timers run on
     * real time here, so the wait is real as well as on the device's clock).
     */
    public void step(String step) {
        if ("back".equals(step)) {
            back();
        } else if (step.startsWith("wait:")) {
            try {
                Thread.sleep(Long.parseLong(step.substring(5)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            advance(Long.parseLong(step.substring(5)));
        } else if ("ime".equals(step)) {
            ime();
        } else if (step.startsWith("type:")) {
            type(step.substring(5));
        } else if ("pull".equals(step)) {
            pull();
        } else if ("scroll".equals(step)) {
            scroll();
        } else if (step.startsWith("hold:")) {
            hold(step.substring(5));
        } else {
            tap(step);
        }
    }
}
