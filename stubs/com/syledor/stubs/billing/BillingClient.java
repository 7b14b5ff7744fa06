/*
 * Stand-in for an in-app billing client (a store's payment service), which is not available here.
 * It is the app's own small interface, not a copy of any billing library: the credits screen asks
 * it to buy a product, and it records the request and answers on the main looper. It always answers
 * unpaid, so no purchase ever goes through; only tests may switch it to paid, by code, through
 * setAnswerPaid.
 */
package com.syledor.stubs.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Receives the outcome of one purchase request. */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static final List<String> requests = new ArrayList<>();
    private static boolean answerPaid = false;

    /**
     * Asks for the product to be bought. The answer comes later on the main looper: unpaid,
     * unless a test has called setAnswerPaid(true).
     */
    public void launchPurchase(Activity activity, final String productId, final PurchaseListener listener) {
        final boolean paid = answerPaid;
        synchronized (requests) {
            requests.add(productId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, paid);
            }
        });
    }

    /** The product ids asked for so far, oldest first. */
    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** For tests only: makes later purchases answer paid (true) or unpaid (false). */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Forgets the requests and goes back to answering unpaid. */
    public static void reset() {
        synchronized (requests) {
            requests.clear();
        }
        answerPaid = false;
    }
}
