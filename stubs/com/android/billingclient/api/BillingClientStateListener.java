// Stand-in for the Play Billing library's connection listener (1.x API shape).
package com.android.billingclient.api;

/** Hears the end of BillingClient.startConnection and a later loss of the connection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
