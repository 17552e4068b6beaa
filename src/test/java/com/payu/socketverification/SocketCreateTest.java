/*
 * Checks createSocket on its own, without starting events. A well-formed push URL yields
 * onSocketCreated and a socket. A URL with a space reports error 1003 and leaves the socket null.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.payu.socketverification.socket.SocketHandler;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketCreateTest extends LibraryTestBase {

    @Test
    public void createSocketReportsCreated() {
        SocketHandler.getInstance().onActivityCreated(activity, listener);
        SocketHandler.getInstance().createSocket(payment("https://localhost:8443", "30", "30", "30"), activity, listener);

        assertEquals(Collections.singletonList("onSocketCreated"), listener.calls);
        assertNotNull(SocketHandler.getInstance().socket);
    }

    @Test
    public void pushServiceUrlThatIsNoUriReportsError() {
        SocketHandler.getInstance().onActivityCreated(activity, listener);
        // The space makes the URL fail URI parsing, so no socket is built and onSocketCreated is
        // never called.
        SocketHandler.getInstance().createSocket(payment("https://push service", "30", "30", "30"), activity, listener);

        assertEquals(Collections.singletonList("errorReceived 1003 Socket is not created "), listener.calls);
        assertNull(SocketHandler.getInstance().socket);
    }
}
