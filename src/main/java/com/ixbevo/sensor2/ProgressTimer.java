/*
 * Counts whole seconds on a java.util.Timer started by the constructor, sending the count to a
 * progress bar and a listener on the timer's background thread. The first tick runs at once and
 * the rest follow each second; at the total the timer is cancelled and onComplete is called. stop
 * ends early, and then onComplete is never called.
 */
package com.ixbevo.sensor2;

import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer
{
    private int totalSeconds;
    private ProgressBar progressBar;
    private Timer timer;
    private ProgressListener listener = null;

    public ProgressTimer(ProgressBar progressBar, int sec, ProgressListener listener)
    {
        this.totalSeconds = sec;
        this.progressBar = progressBar;
        this.timer = new Timer();
        // Set before scheduling, since the first tick may run before this constructor returns.
        this.listener = listener;

        TickTask task = new TickTask();
        this.timer.schedule(task, 0, 1000);
    }

    public void stop()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private class TickTask extends TimerTask
    {
        int elapsedSeconds = 0;

        @Override
        public void run()
        {
            elapsedSeconds++;
            if (progressBar != null)
                progressBar.setProgress(elapsedSeconds);
            // With sec 3, the ticks give progress 1 and 2 with onProgress, then 3 with onComplete;
            // a sec of 0 or less completes on the first tick.
            if (elapsedSeconds>= totalSeconds)
            {
                timer.cancel();
                timer = null;
                if( listener != null)
                    listener.onComplete();
            }
            else if (listener != null)
                listener.onProgress(elapsedSeconds);
        }
    }

}
