// Stand-in for the app store's in-app billing client, which is not rebuilt. It answers unpaid:
// setup succeeds, the prices come from the product list that the "store.products" setting names
// (one "<product> <price>" a line), no purchase is ever owned, and a purchase flow ends failed
// unless a test's own call to setNextPurchaseSucceeds says otherwise.
package com.pelriro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final String TAG = "IabHelper";

    private static boolean nextPurchaseSucceeds = false;
    private boolean debugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the next purchase flow ends paid. */
    public static void setNextPurchaseSucceeds(boolean succeeds) {
        nextPurchaseSucceeds = succeeds;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The listener is called at once on the caller's thread. The sample helper answers later, once
     * the billing service is bound.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * querySkuDetails is ignored and a null moreSkus throws, whereas the sample helper takes null.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        String products = System.getProperty("store.products");
        if (products == null) {
            throw new IabException("No product list: the store.products setting is not set");
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(products));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] product = line.trim().split("\\s+", 2);
                if (product.length == 2 && !product[0].startsWith("#") && moreSkus.contains(product[0])) {
                    inventory.addSkuDetails(new SkuDetails(product[0], product[1]));
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IabException("Product list unreadable: " + e.getMessage());
        }
        return inventory;
    }

    /** The store answers on the main thread, after the caller's own work, as the real one does. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final boolean paid = nextPurchaseSucceeds;
        nextPurchaseSucceeds = false;
        if (debugLog) {
            Log.d(TAG, "Purchase flow for " + sku + (paid ? ": paid" : ": not paid"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase());
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
                }
            }
        });
    }

    /** The stand-in starts no activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
