package uc.payment;

import javax.microedition.midlet.MIDlet;

/** Stand-in for the billing SDK, which cannot be had: every payment answers unpaid. */
public class PayPlatform {

    /**
     * Always false in the program: nothing sets it. Only a test flips it, by reflection, to show
     * what a paid purchase grants.
     */
    private static boolean paid;

    /** Unpaid (false); true only where a test has set the private field. */
    public static boolean launchPay(MIDlet midlet, Object reference, String description, String channel,
                                    String type, String orderId, String code, int amount) {
        return paid;
    }

    /** Does nothing. */
    public static void updatePaidMoney(String orderId, int amount) {
    }
}
