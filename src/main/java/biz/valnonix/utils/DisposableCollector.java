/*
 * Wraps a caller-supplied RxJava CompositeDisposable and adds each collected Disposable to it.
 */
package biz.valnonix.utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableCollector {
    private CompositeDisposable mCompositeDisposable;

    public DisposableCollector(CompositeDisposable compositeDisposable) {
        mCompositeDisposable = compositeDisposable;
    }

    /**
     * The owner of the composite disposes everything collected here; this class only adds.
     */
    public void collect(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }
}
