/*
 * Non-final payment statuses. Arrays.asList makes the list fixed-size, so add throws.
 */
package com.payu.socketverification.util;

import java.util.Arrays;
import java.util.List;

public class PayUNetworkConstant {

    // What the push service answers, lower-cased, while a payment is not final
    public static final List<String> PENDING_STATUS_LIST = Arrays.asList("pending");
}
