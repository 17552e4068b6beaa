package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketCreateTest extends LibraryTestBase {

    private SocketPaymentResponse response(String pushServiceUrl) {
        SocketPaymentResponse response = new SocketPaymentResponse();
        response.setReferenceId("4711");
        response.setPushServiceUrl(pushServiceUrl);
        return response;
    }

    @Test
    public void createSocketReportsCreated() {
        SocketHandler.getInstance().onActivityCreated(activity, eye);
        SocketHandler.getInstance().createSocket(response("https://localhost:8443"), activity, eye);

        assertEquals(Collections.singletonList("onSocketCreated"), eye.calls);
        assertNotNull(SocketHandler.getInstance().socket);
    }

    @Test
    public void pushServiceUrlThatIsNoUriReportsError() {
        SocketHandler.getInstance().onActivityCreated(activity, eye);
        SocketHandler.getInstance().createSocket(response("https://push service"), activity, eye);

        assertEquals(Arrays.asList("errorReceived 1003 Socket is not created "), eye.calls);
        assertNull(SocketHandler.getInstance().socket);
    }
}
