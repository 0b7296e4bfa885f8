// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
// It answers unpaid: every sale is declined unless a test sets approveSales.
package com.ingenico.mpos.sdk;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK singleton. Callbacks are called synchronously, before the calling method returns.
 */
public class Ingenico {
    /**
     * Sales are declined (4940) while this is false. Only a test may set it.
     */
    public static boolean approveSales = false;
    /**
     * The track data of the card swiped through the reader; null when no card was swiped. A test
     * sets it.
     */
    public static String swipedTrackData = null;

    /**
     * The processor's record of approved transaction ids; it outlives release().
     */
    static final Set<String> approvedTransactionIds = new HashSet<>();
    static int transactionCount = 0;

    private static Ingenico instance;

    private final PaymentDevice device = new PaymentDevice();
    private final User user = new User();
    private final Payment payment = new Payment(this);

    public static synchronized Ingenico getInstance() {
        if (instance == null)
            instance = new Ingenico();
        return instance;
    }

    public PaymentDevice device() {
        return device;
    }

    public User user() {
        return user;
    }

    public Payment payment() {
        return payment;
    }

    /**
     * Drops the reader connection and the session; the next getInstance() starts afresh.
     */
    public void release() {
        synchronized (Ingenico.class) {
            instance = null;
        }
    }
}
