/*
 * Runs a one-shot countdown that can be paused and resumed, then runs a Runnable on the handler's
 * thread once the time is up. start resets everything and arms the timer through resume, which
 * turns the stored remainder into an elapsedRealtime deadline and posts a tick. Each tick re-posts
 * itself for the time left until it reaches zero. A positive paused remainder marks the paused
 * state, and a queued tick message marks the running state; the public mutators and each tick
 * share one lock.
 */
package com.dravaren.basesdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Nullable;

public class CountDownTask {

    /**
     * The only message what value; isRunning reads its presence in the queue as the running state.
     */
    private static final int MSG = 1;

    /**
     * Deadline on the elapsedRealtime clock for the current run; 0 until the first resume.
     */
    private long mStopTimeInFuture;

    /**
     * Duration armed by the last resume; hasBeenStarted compares the paused remainder against it.
     */
    private long mMillisInFuture;

    /**
     * Duration given to start, unchanged by pause and resume, so timePassed stays measured from
     * the start.
     */
    private long mTotalCountdown;

    /**
     * Time left while paused; any value above 0 means paused, and start also stores the new
     * duration here so resume can arm it.
     */
    private long mPauseTimeRemaining;

    /**
     * Runs at most once per start: on the handler thread at zero, or synchronously inside start
     * when the duration is not positive.
     */
    @Nullable
    private Runnable mRunnable;

    private Handler mHandler;

    /**
     * Binds ticks to the calling thread's Looper, so this constructor needs a thread that has one.
     */
    public CountDownTask() {
        this.mHandler = new CountdownHandler();
    }

    /**
     * Binds ticks and the Runnable to the given looper's thread.
     */
    public CountDownTask(@Nullable Looper looper) {
        this.mHandler = new CountdownHandler(looper);
    }

    /**
     * Example: start(5000, r) at elapsedRealtime 1000 sets the deadline to 6000 and posts a tick
     * at once; that tick finds 5000 left and re-posts itself 5000 ms later, and the tick at 6000
     * runs r.
     */
    public synchronized void start(long millisInFuture, @Nullable Runnable runnable) {
        reset();
        mMillisInFuture = millisInFuture;
        mTotalCountdown = millisInFuture;
        mRunnable = runnable;
        // With a non-positive duration and a null runnable the remainder stays at most 0, and with
        // a non-null runnable it stays 0 from reset, so resume below does nothing in either case.
        if (mMillisInFuture > 0 || mRunnable == null) {
            mPauseTimeRemaining = mMillisInFuture;
        } else {
            mRunnable.run();
        }
        // resume acts only when the remainder was set positive above.
        this.resume();
    }

    public synchronized void cancel() {
        // Removes pending ticks only. The paused state is left unchanged.
        mHandler.removeMessages(MSG);
    }

    /**
     * Clears every timing value and pending tick but keeps mRunnable; start replaces it right
     * after.
     */
    private synchronized void reset() {
        mStopTimeInFuture = 0;
        mMillisInFuture = 0;
        mTotalCountdown = 0;
        mPauseTimeRemaining = 0;
        mHandler.removeMessages(MSG);
    }

    /**
     * Only a running timer can pause; if the remainder comes out as 0 at that moment, isPaused
     * stays false, a later resume schedules nothing and the Runnable does not run.
     */
    public synchronized void pause() {
        if (isRunning()) {
            mPauseTimeRemaining = timeLeft();
            this.cancel();
        }
    }

    /**
     * Re-arms from the paused remainder: the deadline becomes now plus the remainder, a tick is
     * posted immediately, and clearing the remainder leaves the paused state.
     */
    public synchronized void resume() {
        if (isPaused()) {
            mMillisInFuture = mPauseTimeRemaining;
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
            mPauseTimeRemaining = 0;
        }
    }

    /**
     * Unsynchronized read; true only while a positive remainder is stored.
     */
    public boolean isPaused() {
        return mPauseTimeRemaining > 0;
    }

    /**
     * True only while a tick is queued; during handleMessage the current tick has already been
     * dequeued.
     */
    public boolean isRunning() {
        return mHandler.hasMessages(MSG);
    }

    /**
     * While paused, reports the frozen remainder; otherwise the distance to the deadline, never
     * below 0, which is also 0 before any start because the deadline is 0.
     */
    public long timeLeft() {
        long millisLeft;
        if (isPaused()) {
            millisLeft = mPauseTimeRemaining;
        } else {
            millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft < 0) {
                millisLeft = 0;
            }
        }
        return millisLeft;
    }

    public long totalCountdown() {
        return mTotalCountdown;
    }

    /**
     * For example, total 5000 with 2000 left gives 3000; 0 before any start.
     */
    public long timePassed() {
        return mTotalCountdown - timeLeft();
    }

    /**
     * True once a countdown has been armed and the paused remainder no longer exceeds the armed
     * duration, for example 0 <= 5000 after resume.
     */
    public boolean hasBeenStarted() {
        // Stays true while paused, since pausing at 3000 left after a 5000 ms resume gives 3000 <=
        // 5000.
        return mStopTimeInFuture > 0 && mPauseTimeRemaining <= mMillisInFuture;
    }

    /**
     * Holds the task's lock for each tick, so start, pause and resume from other threads wait
     * until it finishes, including the Runnable.
     */
    private class CountdownHandler extends Handler {
        CountdownHandler() {
            super();
        }

        CountdownHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTask.this) {
                final long millisLeft = timeLeft();

                // At zero the pending ticks are cleared before the Runnable runs, so the countdown
                // ends in the not-running state.
                if (millisLeft <= 0) {
                    CountDownTask.this.cancel();
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                } else {
                    // Waits the whole remainder rather than a fixed interval, so a tick that wakes
                    // early just re-posts for what is left.
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                }
            }
        }
    }
}
