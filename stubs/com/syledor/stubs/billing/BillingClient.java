/*
 * Stand-in for an in-app billing client (a store's payment service), which is not available here.
 * It is the app's own small interface, not a copy of any billing library: the credits screen asks
 * it to buy a product, and it records the request and answers on the main looper. It always answers
 * unpaid, so no purchase ever goes through.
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

    /** Asks for the product to be bought. The answer, unpaid, comes later on the main looper. */
    public void launchPurchase(Activity activity, final String productId, final PurchaseListener listener) {
        synchronized (requests) {
            requests.add(productId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, false);
            }
        });
    }

    /** The product ids asked for so far, oldest first. */
    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Forgets the requests. */
    public static void reset() {
        synchronized (requests) {
            requests.clear();
        }
    }
}
