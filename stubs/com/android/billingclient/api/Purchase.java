// Stand-in for the Play Billing library's purchase record (1.x API shape): the purchase JSON and
// its signature, of which only the product id is read.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** One purchase, as the store's JSON describes it. */
public class Purchase {

    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /** The "productId" of the JSON, "" when it has none. */
    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /** Answer of BillingClient.queryPurchases: a response code and the purchases found. */
    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchaseList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
