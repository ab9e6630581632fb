// Stand-in for the Play Billing library's purchase listener (1.x API shape).
package com.android.billingclient.api;

import java.util.List;

/** Hears the end of a purchase flow; purchases may be null when nothing was bought. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
