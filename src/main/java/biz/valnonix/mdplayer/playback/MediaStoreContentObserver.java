/*
 * Batches media store change notifications into library scans. Each change restarts a 3000 ms
 * timer, and a scan starts only after notifications stop for that long.
 */
package biz.valnonix.mdplayer.playback;

import android.database.ContentObserver;
import android.util.Log;

import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class MediaStoreContentObserver extends ContentObserver {

    private static final String TAG = "MediaStoreObserver";
    private static final long DELAY = 3000;

    private Disposable mDisposable;

    MediaStoreContentObserver() {
        // With no Handler, onChange is delivered on a binder thread, hence the synchronized
        // handler below.
        super(null);
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        Log.v(TAG, "MediaStore updated");
        // Example: changes at 0, 1000 and 2500 ms cancel the first two timers, and one scan starts
        // at 5500 ms.
        RxUtils.dispose(mDisposable);
        mDisposable = Observable.timer(DELAY, TimeUnit.MILLISECONDS)
                .compose(RxUtils.applyDefaultAsyncSchedulers())
                .subscribe(
                        tick -> MusicGrabberService.startScan(),
                        e -> Log.e(TAG, e.getMessage(), e)
                );
    }

}
