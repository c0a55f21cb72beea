package com.dalretia.controldepas.Utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. Ticks run on the main thread every tick interval
 * with the time left, then onFinish once.
 */
public abstract class CountDownTimerWithPause {

    private final long countDownInterval;
    private final boolean runAtStart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long millisLeft;
    private long stopTime;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = stopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                millisLeft = 0;
                onFinish();
            } else {
                onTick(left);
                handler.postDelayed(this, Math.min(countDownInterval, left));
            }
        }
    };

    public CountDownTimerWithPause(long millisOnTimer, long countDownInterval, boolean runAtStart) {
        this.millisLeft = millisOnTimer;
        this.countDownInterval = countDownInterval;
        this.runAtStart = runAtStart;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /** Readies the timer, and starts it when it was built to run at start. */
    public void create() {
        if (runAtStart) resume();
    }

    /** Starts the count, or goes on from where it was paused. */
    public void resume() {
        if (running || millisLeft <= 0) return;
        running = true;
        stopTime = SystemClock.elapsedRealtime() + millisLeft;
        handler.post(tick);
    }

    /** Stops the count and keeps the time left. */
    public void pause() {
        if (!running) return;
        handler.removeCallbacks(tick);
        millisLeft = Math.max(0, stopTime - SystemClock.elapsedRealtime());
        running = false;
    }

    /** Stops the count for good. */
    public void cancel() {
        handler.removeCallbacks(tick);
        millisLeft = 0;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
