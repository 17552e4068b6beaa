/*
 * Drives ExampleActivity through its whole life against a PushService. It loops in 50 ms steps,
 * advancing the main looper along with real time. Once two seconds have passed it completes the
 * payment once. It stops when the activity records a status or after 60 s, then tears the activity
 * down and stops the service.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pushservice.PushService;

/**
 * Runs ExampleActivity under Robolectric against the push-service stand-in, which completes the
 * payment after two seconds: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        PushService service = new PushService();
        Intent intent = new Intent()
                .putExtra("pushServiceUrl", service.url())
                .putExtra("payuId", "403993715521");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        long start = System.currentTimeMillis();
        boolean completed = false;
        // Ends on the first status or after 60000 ms, whichever comes first; nothing is asserted.
        while (controller.get().status == null && System.currentTimeMillis() - start < 60000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // completed makes the service complete the payment once only, with true as in the
            // tests where the result comes by the update event.
            if (!completed && System.currentTimeMillis() - start > 2000) {
                service.complete("403993715521", "{\"result\":{\"status\":\"success\",\"txnid\":\"txn-42\",\"amount\":\"1.00\"}}", true);
                completed = true;
            }
        }
        // Tearing down in this order runs the remaining lifecycle forwards into SocketHandler.
        controller.pause().stop().destroy();
        service.stop();
    }
}
