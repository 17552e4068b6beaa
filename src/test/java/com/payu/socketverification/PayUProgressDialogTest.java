/*
 * Checks the progress dialog's loader animation. In the default layout the image cycles through
 * four distinct drawables and returns to the first. Text set after show lands in dialog_desc, and
 * after dismiss the frames stop changing. A custom view that holds an ImageView with id imageView
 * is animated too.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.socketverification.widgets.PayUProgressDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayUProgressDialogTest extends LibraryTestBase {

    @Test
    public void defaultLoaderCyclesItsFourFramesAndShowsText() {
        // A null view gives the default layout, whose dialog_desc and imageView are read below.
        PayUProgressDialog dialog = new PayUProgressDialog(activity, null);
        dialog.setPayUDialogSettings(activity);
        dialog.show();
        dialog.setText("Verifying your payment");
        assertEquals("Verifying your payment", ((TextView) dialog.findViewById(R.id.dialog_desc)).getText().toString());

        ImageView imageView = dialog.findViewById(R.id.imageView);
        List<Drawable> frames = new ArrayList<>();
        // Records each change of drawable, skipping repeats, until five frames have been seen.
        waitFor(() -> {
            Drawable frame = imageView.getDrawable();
            if (frame != null && (frames.isEmpty() || frames.get(frames.size() - 1) != frame)) {
                frames.add(frame);
            }
            return frames.size() == 5;
        }, 10);
        // The first four frames differ and the fifth is the same object as the first, so the cycle
        // has length four.
        assertEquals(4, new HashSet<>(frames.subList(0, 4)).size());
        assertSame(frames.get(0), frames.get(4));

        dialog.dismiss();
        pass(100);
        Drawable last = imageView.getDrawable();
        // A full second with no change shows that the animation stopped at dismiss.
        pass(1000);
        assertSame(last, imageView.getDrawable());
    }

    @Test
    public void customViewWithImageViewAnimatesToo() {
        ImageView custom = new ImageView(activity);
        custom.setId(R.id.imageView);
        PayUProgressDialog dialog = new PayUProgressDialog(activity, custom);
        dialog.setPayUDialogSettings(activity);
        dialog.show();
        waitFor(() -> custom.getDrawable() != null, 5);
        Drawable first = custom.getDrawable();
        // Passes only once the drawable is replaced by a different frame.
        waitFor(() -> custom.getDrawable() != first, 5);
        assertTrue(dialog.isShowing());
    }
}
