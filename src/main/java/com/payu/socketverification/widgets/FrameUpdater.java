/*
 * Runs on the UI thread to advance the frame index of its FrameTask and display the matching
 * drawable.
 */
package com.payu.socketverification.widgets;

public class FrameUpdater implements Runnable {
    public final FrameTask frameTask;

    public FrameUpdater(FrameTask frameTask) {
        this.frameTask = frameTask;
    }

    @Override
    public void run() {
        if (frameTask.dialog.activity != null) {
            frameTask.index += 1;
            // Wraps round: with four drawables, index 3 becomes 4, which resets to 0.
            if (frameTask.index >= frameTask.drawables.length) frameTask.index = 0;
            frameTask.imageView.setImageBitmap(null);
            frameTask.imageView.destroyDrawingCache();
            frameTask.imageView.refreshDrawableState();

            frameTask.imageView.setImageDrawable(frameTask.drawables[frameTask.index]);

        }
    }
}
