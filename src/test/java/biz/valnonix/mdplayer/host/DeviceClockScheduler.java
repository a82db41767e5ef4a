package biz.valnonix.mdplayer.host;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * RxJava's computation scheduler (timers, delays) on the device's clock: work due later waits
 * until the device's clock (the main looper's time, which settle and advance let run) reaches it,
 * then runs on the real scheduler's thread, as on a device whose clock is real time.
 */
final class DeviceClockScheduler extends Scheduler {

    private final Scheduler real;
    private final Handler main = new Handler(Looper.getMainLooper());

    DeviceClockScheduler(Scheduler real) {
        this.real = real;
    }

    @Override
    public long now(TimeUnit unit) {
        return unit.convert(SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public Worker createWorker() {
        Worker worker = real.createWorker();
        return new Worker() {
            @Override
            public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                if (delay <= 0) {
                    return worker.schedule(run);
                }
                Runnable due = () -> worker.schedule(run);
                main.postAtTime(due, this, SystemClock.uptimeMillis() + unit.toMillis(delay));
                return Disposables.fromRunnable(() -> main.removeCallbacks(due, this));
            }

            @Override
            public long now(TimeUnit unit) {
                return DeviceClockScheduler.this.now(unit);
            }

            @Override
            public void dispose() {
                main.removeCallbacksAndMessages(this);
                worker.dispose();
            }

            @Override
            public boolean isDisposed() {
                return worker.isDisposed();
            }
        };
    }
}
