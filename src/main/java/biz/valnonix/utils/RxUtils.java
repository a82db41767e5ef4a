package biz.valnonix.utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    /**
     * Work runs on the io scheduler and results arrive on the main thread.
     */
    public static <T> ObservableTransformer<T, T> applyDefaultAsyncSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The subscription is handed to the collector as soon as it is made.
     */
    public static <T> ObservableTransformer<T, T> collectDisposable(DisposableCollector collector) {
        return upstream -> upstream.doOnSubscribe(collector::collect);
    }

    /**
     * Null-safe; an already disposed item is left alone.
     */
    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
