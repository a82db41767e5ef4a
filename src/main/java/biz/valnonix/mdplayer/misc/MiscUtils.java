/*
 * Static helpers for the player UI and services: time formatting, fragment transactions, intents,
 * vibration, notification channels and foreground-service start. Every fragment helper replaces
 * the content of R.id.fragment_container and tags the fragment with its class's simple name, so
 * the fragment can be found again by that tag. The helpers differ in whether they add a back-stack
 * entry, how they commit and which transitions they set. Transitions are placed on the fragments
 * before the transaction is committed, because that is when they are read. Formatting state and
 * the Vibrator are shared static objects created when the class loads.
 */
package biz.valnonix.mdplayer.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.utils.anroid.models.NotificationChannelInfo;
import biz.valnonix.utils.models.Action0;
import biz.valnonix.utils.models.Action1;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Common purpose utils.
 */

public class MiscUtils {
    /**
     * Cross-fade length in milliseconds for startBitmapTransition.
     */
    private static final int TRANSITION_DURATION = 250;
    /**
     * Chunk size for convertInputStreamToByteArray reads.
     */
    private static final int BYTES = 8192;
    /**
     * Vibration pattern: start at once and vibrate for 20 ms.
     */
    private static final long[] VIBRATE_PATTERN =  new long[] {0, 20};
    /**
     * Looked up once from the application when the class loads and reused by every
     * sendShortVibrate call.
     */
    private static final Vibrator mVibratorService = (Vibrator) MDPlayerApplication.getInstance()
            .getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * DURATION and DELAY drive the four-argument setPlayBackFragment; BACK_DURATION and
     * FORWARD_DURATION drive the overload that takes shared views.
     */
    private static final int DURATION = 400;
    private static final int BACK_DURATION = 50;
    private static final int FORWARD_DURATION = 800;
    private static final int DELAY = 100;

    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 3600;

    public static final int ID_NONE = -1;

    /**
     * One builder shared with mFormatter below, so stringForTime must not be called from two
     * threads at once.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private static final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    @Deprecated
    public static int getStatusBarHeight(@NonNull final Resources res) {
        // Looks up the platform's status bar dimension by name; an id of 0 means it is absent, and
        // the method then returns 0.
        final int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");

        return statusBarHeightId > 0 ? res.getDimensionPixelSize(statusBarHeightId) : 0;
    }

    /**
     * Truncates to whole seconds. 3,725,000 ms gives 3725 s, so hours 1, minutes 2, seconds 5 and
     * "1:02:05"; 65,000 ms gives "01:05".
     */
    public static String stringForTime(long milliseconds) {
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long seconds = totalSeconds % SECONDS_PER_MINUTE;
        // Modulo 60 drops whole hours, because hours are printed separately.
        long minutes = (totalSeconds / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE;
        long hours = totalSeconds / SECONDS_PER_HOUR;

        // Formatter appends to the shared builder, so it is cleared first or the previous result
        // would stay in front.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * A null observer means no observer is excluded from the change notification.
     */
    public static void notifyUriChange(@NonNull Uri uri) {
        MDPlayerApplication.getInstance().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Strips file name extension
     */
    public static String trimFilenameExtension(final String filename) {
        // Cuts at the last dot: "a.b.mp3" gives "a.b", ".hidden" gives "", a name without a dot
        // comes back unchanged and null stays null.
        return filename != null
                ? filename.contains(".")
                ? filename.substring(0, filename.lastIndexOf("."))
                : filename
                : null;
    }

    /**
     * Sets a root fragment to container.
     * @param fragmentManager    this activity's/fragment's fragment manager
     * @param fragment           the root fragment to set
     */
    public static void setRootFragment(
            FragmentManager fragmentManager,
            Fragment fragment) {
        setRootFragment(fragmentManager, fragment, FragmentTransaction.TRANSIT_UNSET);
    }

    /**
     * Sets a root fragment to container.
     * @param fragmentManager    this activity's/fragment's fragment manager
     * @param fragment           the root fragment to set
     * @param transit            the specified transition animation.
     */
    public static void setRootFragment(
            FragmentManager fragmentManager,
            Fragment fragment,
            int transit) {

        if (fragmentManager == null) {
           return;
        }

        // No back-stack entry, so Back cannot return to the replaced fragment.
        // commitAllowingStateLoss lets this run after state is saved, at the cost of losing the
        // change if the activity is restored.
        fragmentManager
                .beginTransaction()
                .disallowAddToBackStack()
                .setTransition(transit)
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();

        // Runs the commit at once, so the new fragment is attached by the time this method
        // returns.
        fragmentManager.executePendingTransactions();
    }


    /**
     * Replaces the playback fragment without a back-stack entry, using fades and shared elements
     * timed at 800 ms going forward and 50 ms going back.
     */
    public static void setPlayBackFragment(
            final FragmentManager fragmentManager,
            Fragment currentFragment,
            final Fragment newFragment,
            boolean forward,
            final View... sharedViews) {

        if (fragmentManager == null) {
            return;
        }

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (MDPlayerApplication.isVersionCodeLollipop()) {
            // currentFragment must be non-null and attached on this path, because its activity
            // inflates the fade.
            final FragmentActivity activity = currentFragment.getActivity();
            final TransitionNone exitTransition = new TransitionNone();
            exitTransition.setDuration(forward ? FORWARD_DURATION : BACK_DURATION);

            final Transition enterTransition = TransitionInflater
                    .from(activity)
                    .inflateTransition(android.R.transition.fade);

            enterTransition.setDuration(forward ? FORWARD_DURATION : BACK_DURATION);

            currentFragment.setExitTransition(exitTransition);
            newFragment.setEnterTransition(enterTransition);

            for (final View sharedView : sharedViews) {
                // Each shared view is matched by its transition name to the view with the same
                // name in newFragment.
                fragmentTransaction.addSharedElement(sharedView, sharedView.getTransitionName());
            }
        }

        // Plain commit throws IllegalStateException if the activity has already saved its state.
        fragmentTransaction
                .disallowAddToBackStack()
                .replace(
                        R.id.fragment_container,
                        newFragment,
                        newFragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Same replacement without shared views: both directions use a 400 ms fade and a 400 ms
     * TransitionNone, and going back also delays the fade by 100 ms.
     */
    public static void setPlayBackFragment(
            final FragmentManager fragmentManager,
            final Fragment currentFragment,
            final Fragment newFragment,
            boolean forward) {

        if (fragmentManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final FragmentActivity activity = currentFragment.getActivity();

            final Transition exitTransition;
            final Transition enterTransition;
            if (!forward) {
                exitTransition = new TransitionNone();
                exitTransition.setDuration(DURATION);
                enterTransition = TransitionInflater
                        .from(activity)
                        .inflateTransition(android.R.transition.fade);
                enterTransition.setDuration(DURATION).setStartDelay(DELAY);
            } else {
                exitTransition = new TransitionNone();
                exitTransition.setDuration(DURATION);
                enterTransition = TransitionInflater
                        .from(activity)
                        .inflateTransition(android.R.transition.fade);
                enterTransition.setDuration(DURATION);
                // Going forward, the fade also serves as the new fragment's shared-element enter
                // transition.
                newFragment.setSharedElementEnterTransition(enterTransition);
            }
            // currentFragment receives these transitions whichever direction was chosen.
            currentFragment.setSharedElementReturnTransition(enterTransition);
            currentFragment.setSharedElementEnterTransition(exitTransition);
            currentFragment.setExitTransition(enterTransition);
            currentFragment.setEnterTransition(enterTransition);
        }

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction
                .disallowAddToBackStack()
                .replace(
                        R.id.fragment_container,
                        newFragment,
                        newFragment.getClass().getSimpleName());

        // Any failure to commit, such as committing after state is saved, is swallowed and the
        // replacement simply does not happen.
        try {
            fragmentTransaction.commit();
        } catch (Throwable ignore) {}
    }

    public static void addFragmentWithBackStack(
            final FragmentManager fragmentManager,
            final String backStackName,
            final Fragment fragment,
            final int transit) {

        if (fragmentManager == null) {
            return;
        }

        // Gives the fragment an empty argument Bundle when it has none.
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }

        // The entry is named backStackName, so it can be popped by that name.
        fragmentManager
                .beginTransaction()
                .addToBackStack(backStackName)
                .setTransition(transit)
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public static void addSettingsSubFragmentWithBackStack(
            final FragmentManager fragmentManager,
            final String backStackName,
            final Fragment fragment) {

        if (fragmentManager == null) {
            return;
        }

        // Pending thumbnail cache work is dropped before the screen changes.
        MDPlayerApplication.getInstance().getThumbnailCacheManager().dropPendingCacheTasks();

        // Custom animations apply only to operations added after them, so they must stay before
        // replace. The four animators are enter, exit, pop-enter and pop-exit in that order.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.animator.slide_in_left,
                        R.animator.slide_out_left,
                        R.animator.slide_in_right,
                        R.animator.slide_out_right)
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(backStackName)
                .commit();
    }

    public static void addFragmentWithBackStack(
            final FragmentManager fragmentManager,
            final String backStackName,
            final Fragment currentFragment,
            final Fragment newFragment,
            final Bundle extras,
            final View... sharedViews) {

        if (fragmentManager == null) {
            return;
        }

        // Transitions are set on both fragments while the transaction is built, before commit.
        final FragmentTransaction fragmentTransaction =
                getTransactionWithTransitions(
                        fragmentManager,
                        currentFragment,
                        newFragment,
                        sharedViews);

        // extras are merged into existing arguments; otherwise the extras Bundle itself becomes
        // the arguments.
        if (newFragment.getArguments() != null) {
            newFragment.getArguments().putAll(extras);
        } else {
            newFragment.setArguments(extras);
        }

        MDPlayerApplication.getInstance().getThumbnailCacheManager().dropPendingCacheTasks();

        fragmentTransaction
                .addToBackStack(backStackName)
                .replace(
                        R.id.fragment_container,
                        newFragment,
                        newFragment.getClass().getSimpleName())
                .commit();
    }

    public static void addSearchFragmentWithBackStack(
            final FragmentManager fragmentManager,
            final String backStackName,
            final Fragment currentFragment,
            final Fragment newFragment,
            final View... sharedViews) {

        if (fragmentManager == null) {
            return;
        }

        final FragmentTransaction fragmentTransaction =
                getTransactionWithTransitions(
                        fragmentManager,
                        currentFragment,
                        newFragment,
                        sharedViews);

        MDPlayerApplication.getInstance().getThumbnailCacheManager().dropPendingCacheTasks();

        fragmentTransaction
                .addToBackStack(backStackName)
                .replace(
                        R.id.fragment_container,
                        newFragment,
                        newFragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Builds a transaction in which shared views move between the two fragments over 350 ms with
     * the platform move transition, while the rest of the current screen uses a 300 ms
     * TransitionNone.
     */
    private static FragmentTransaction getTransactionWithTransitions(
            final FragmentManager fragmentManager,
            final Fragment currentFragment,
            final Fragment newFragment,
            final View... sharedViews) {

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (MDPlayerApplication.isVersionCodeLollipop()) {
            final FragmentActivity activity = currentFragment.getActivity();
            final TransitionNone exitTransition = new TransitionNone();
            exitTransition.setDuration(300);

            final Transition sharedElementTransition = TransitionInflater
                    .from(activity)
                    .inflateTransition(android.R.transition.move);
            sharedElementTransition.setDuration(350);

            // The same move transition serves for pop (return) and push (enter), so shared views
            // animate both ways.
            currentFragment.setSharedElementReturnTransition(sharedElementTransition);
            currentFragment.setExitTransition(exitTransition);

            newFragment.setSharedElementEnterTransition(sharedElementTransition);

            for (final View sharedView : sharedViews) {
                fragmentTransaction.addSharedElement(sharedView, sharedView.getTransitionName());
            }
        }
        return fragmentTransaction;
    }

    public static void addFragment(
            final FragmentManager fragmentManager,
            final Fragment currentFragment,
            final Fragment newFragment) {

        if (fragmentManager == null) {
            return;
        }

        // Target fragment and transitions are set only when currentFragment is given and
        // isVersionCodeLollipop is true; otherwise the replacement happens without them.
        if (currentFragment != null && MDPlayerApplication.isVersionCodeLollipop()) {
            // Request code 0 links newFragment back to currentFragment as its target.
            newFragment.setTargetFragment(currentFragment, 0);
            final FragmentActivity activity = currentFragment.getActivity();
            final Transition exitTransition = TransitionInflater
                    .from(activity)
                    .inflateTransition(android.R.transition.slide_bottom);

            final Transition enterTransition = TransitionInflater
                    .from(activity)
                    .inflateTransition(android.R.transition.fade);

            currentFragment.setExitTransition(exitTransition);
            newFragment.setEnterTransition(enterTransition);
        }

        // No back-stack entry, and the commit is allowed after state loss.
        fragmentManager.beginTransaction()
                .disallowAddToBackStack()
                .replace(
                        R.id.fragment_container,
                        newFragment,
                        newFragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Reads until read returns -1 and collects every chunk; an empty stream gives an empty array.
     * The stream is not closed, so the caller still owns it.
     */
    public static byte[] convertInputStreamToByteArray(
            final @NonNull InputStream inputStream) throws IOException {

        final byte[] buffer = new byte[BYTES];
        int bytesRead;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }

        return output.toByteArray();
    }

    public static void startBitmapTransition(ImageView imageView, Bitmap bitmap) {
        // Nothing happens when the view has no drawable yet, so the first image must be set
        // directly.
        if (imageView.getDrawable() == null) {
            return;
        }
        Drawable[] layers = new Drawable[2];
        layers[0] = imageView.getDrawable();
        layers[1] = new BitmapDrawable(imageView.getResources(), bitmap);

        // Layer 0 is the current drawable and layer 1 the new bitmap; startTransition fades from
        // the first to the second over 250 ms.
        TransitionDrawable transition = new TransitionDrawable(layers);
        imageView.setImageDrawable(transition);
        transition.startTransition(TRANSITION_DURATION);
    }

    public static void sendShortVibrate() {
        if (mVibratorService.hasVibrator()) {
            // Repeat index -1 plays the pattern once.
            mVibratorService.vibrate(VIBRATE_PATTERN, -1);
        }
    }

    public static boolean isLocaleSuitableForCp1251Patch() {
        final String language = Locale.getDefault().getLanguage();
        // String.matches needs the whole language code to match, so "ru" and "uk" pass and "rus"
        // does not.
        return language.matches("(ru|uk)");

    }

    public static String getCurrentLauncherPackage() {
        final PackageManager pm = MDPlayerApplication.getInstance().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo =
                pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Package of the activity that resolves the default home intent.
        return resolveInfo.activityInfo.packageName;
    }

    public static boolean canMakeCall() {
        return MDPlayerApplication.getInstance()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static Intent makeCall(@NonNull final String number) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        final Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.fromParts("tel", number, null));
        // NEW_TASK lets the intent start from a non-activity context such as the application.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return callIntent;
    }

    public static Intent sendEmail(@NonNull final String emailAddress) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.fromParts("mailto", emailAddress, null));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return emailIntent;
    }

    public static Intent openBrowser(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return browserIntent;
    }

    /**
     * Retrieve screen size without status and navigation bars.
     * @return array with the following elements: <br>
     *         screenSize[0] - screen height <br>
     *         screenSize[1] - screen width
     */
    public static int[] getScreenSize() {
        final WindowManager wm = (WindowManager)MDPlayerApplication
                .getInstance()
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Height comes first, matching the documented order.
        return new int[] {size.y, size.x};
    }


    /**
     * Initiates notification channels in the Android system. Can be invoked
     * multiple times.
     * @param serviceContext service context that is used to retrieve
     *                       {@link NotificationManager}.
     */
    public static void initNotificationChannels(@NonNull final Context serviceContext) {
        final NotificationManager mNotificationManager =
                (NotificationManager) serviceContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, so older systems and a missing manager do
        // nothing.
        if ((mNotificationManager != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            final List<NotificationChannel> channels = new ArrayList<>();
            // One channel per NotificationChannelInfo constant, using its id, name and importance.
            for (final NotificationChannelInfo info : NotificationChannelInfo.values()) {
                channels.add(
                        new NotificationChannel(
                                info.id,
                                info.name,
                                info.importance));
            }
            mNotificationManager.createNotificationChannels(channels);
        }
    }

    public static void postAnimation(
            @NonNull final Action0 action,
            @NonNull final Action1<Throwable> errorAction,
            final long delay) {
        // The timer fires once after delay milliseconds; observeOn moves the action and any error
        // onto the main thread. The Disposable is not kept, so a posted action cannot be
        // cancelled.
        Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        tick -> action.call(),
                        errorAction::call
                );
    }

    /**
     * Stops current nested scroll of a view that has started scrolling with
     * {@link androidx.core.view.ViewCompat#startNestedScroll(View,
     * int)}, if the scroll is a non-touch one and {@code dyConsumed} equals
     * {@code 0}, which indicates that this view has reached the border of its
     * scrolling perimeter. Is used as a method workaround inside
     * {@link CoordinatorLayout.Behavior#onNestedScroll()},
     * because it freezes RecyclerView scrolling when it intercepts
     * Motion events from it.
     * @param dyConsumed vertical scroll distance consumed by RecyclerView, passed
     *                   from {@link CoordinatorLayout.Behavior#onNestedScroll()}
     * @param childView the View this Behavior is working with.
     * @param type the nested scroll type of this event, whether it occurred
     *             from a touch, or a fling.
     */
    public static void stopNestedScrollIfNeeded(
            int dyConsumed,
            final View childView,
            final int type) {
        if ((type == ViewCompat.TYPE_NON_TOUCH) && (dyConsumed == 0)) {
            ViewCompat.stopNestedScroll(childView, type);
        }
    }

    public static void startForegroundService(
            @NonNull final Context context,
            @NonNull final Intent serviceIntent) {
        // From Android O on, a service started this way must call startForeground soon after
        // starting, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void startForeground(
            @NonNull final Service service,
            @NonNull final Notification notification,
            final int notificationId) {
        service.startForeground(notificationId, notification);
    }
}
