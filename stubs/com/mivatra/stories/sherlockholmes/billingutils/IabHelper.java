/*
 * Stand-in for the Google Play in-app billing helper, which can't be had here. Setup succeeds,
 * but no store answers: the inventory holds only the purchases that a test adds with
 * addOwnedPurchase, and a purchase flow always ends unpaid.
 */
package com.mivatra.stories.sherlockholmes.billingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, Purchase> ownedPurchases = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Context and key are ignored; the real helper keeps the key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the inventory reports this purchase from now on. */
    public static void addOwnedPurchase(Purchase purchase) {
        ownedPurchases.put(purchase.getSku(), purchase);
    }

    /** For tests only: forgets every purchase that a test added. */
    public static void clearOwnedPurchases() {
        ownedPurchases.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers at once, where the real helper first binds to the billing service and answers
        // later.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Answers on the calling thread; the real helper queries on a background thread.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(new HashMap<>(ownedPurchases)));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                "Purchase not completed: no store is reachable."), null);
    }

    /** No purchase flow waits for an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
