package uc.payment;

import javax.microedition.midlet.MIDlet;

/** Stand-in for the billing SDK, which cannot be had: every payment answers unpaid. */
public class PayPlatform {

    /** Always false: nothing is paid. */
    public static boolean launchPay(MIDlet midlet, Object reference, String description, String channel,
                                    String type, String orderId, String code, int amount) {
        return false;
    }

    /** Does nothing. */
    public static void updatePaidMoney(String orderId, int amount) {
    }
}
