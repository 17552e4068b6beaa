/*
 * Timer task that, on each tick, hands a FrameUpdater to the UI thread of the dialog's activity,
 * which advances this shared frame index and shows the next drawable.
 */
package com.payu.socketverification.widgets;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.TimerTask;

public class FrameTask extends TimerTask {
    public final PayUProgressDialog dialog;
    public final Drawable[] drawables;
    public final ImageView imageView;
    /**
     * Starts at -1 so that the first update shows frame 0.
     */
    public int index = -1;

    public FrameTask(PayUProgressDialog progressDialog, Drawable[] drawables, ImageView imageView) {
        dialog = progressDialog;
        this.drawables = drawables;
        this.imageView = imageView;
    }



    @Override
    public synchronized void run() {
        if (dialog.activity != null && !dialog.activity.isFinishing() && !dialog.activity.isDestroyed())

            dialog.activity.runOnUiThread(new FrameUpdater(FrameTask.this));
    }
}
