/*
 * Dialog that shows either a caller-supplied view or an inflated loader layout, and animates the
 * loader by cycling four drawables in an image view. After construction, setPayUDialogSettings
 * starts a Timer whose FrameTask posts FrameUpdater runs to the activity's UI thread every 500 ms.
 * Dismissing the dialog cancels that timer. The frame tasks read the activity field before
 * touching views.
 */
package com.payu.socketverification.widgets;

import app.util.EventPayloads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.socketverification.R;

import java.util.Timer;

/**
 * PayUProgressDialog shows an animated loader.
 */
public class PayUProgressDialog extends Dialog {

    public Activity activity;
    public EventPayloads helper;
    public TextView descriptionView;
    public Timer timer = null;

    public View contentView = null;


    public PayUProgressDialog(Context context, View view) {
        super(context, R.style.payu_progress_dialog);
        // The context must be an Activity, or this cast throws ClassCastException; the frame tasks
        // use it to reach the UI thread.
        activity = (Activity) context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (view != null) {
            contentView = view;
            // A view that already has a parent must be detached first, since Android refuses to
            // add a child that belongs to another parent.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            setContentView(contentView);
        } else {
            contentView = layoutInflater.inflate(R.layout.cb_prog_dialog_upisdk, null, false);
            setContentView(contentView);
            // Only the inflated layout sets descriptionView, which setText relies on.
            descriptionView = contentView.findViewById(R.id.dialog_desc);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Starts the frame animation of the loader.
     *
     * @param context the context
     */
    public void setPayUDialogSettings(Context context) {

        helper = new EventPayloads();
        // load the animation frames shown by the progress dialog
        Drawable[] drawables = new Drawable[4];
        drawables[0] = loadDrawable(context.getApplicationContext(), R.drawable.l_icon1);

        drawables[1] = loadDrawable(context.getApplicationContext(), R.drawable.l_icon2);

        drawables[2] = loadDrawable(context.getApplicationContext(), R.drawable.l_icon3);
        drawables[3] = loadDrawable(context.getApplicationContext(), R.drawable.l_icon4);
        // The content view, supplied or inflated, must contain an R.id.imageView for the frames to
        // draw into.
        final ImageView imageView = contentView.findViewById(R.id.imageView);
        // Cancelling any earlier timer keeps repeated calls from running two animations at once.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // The first frame runs at once and then every 500 ms, so four frames complete a cycle
        // every 2 seconds.
        timer.scheduleAtFixedRate(new FrameTask(PayUProgressDialog.this, drawables, imageView), 0, 500);


        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
            }
        });
    }

    /**
     * Sets the text.
     *
     * @param text the new text
     */
    public void setText(String text) {
        descriptionView.setText(text);
    }

    /**
     * Loads drawable.
     *
     * @param context    the context
     * @param drawableId the drawable id
     * @return the drawable
     */
    @SuppressLint("NewApi")
    public final Drawable loadDrawable(Context context, int drawableId) {
        Drawable drawable;
        // API 21 and later resolve the drawable against the context's theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(drawableId);
        }
        return drawable;

    }
}
