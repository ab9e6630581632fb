// Stand-in for the Play Billing library's purchase flow parameters (1.x API shape): the stand-in
// client sells nothing, so what a flow would sell is not kept.
package com.android.billingclient.api;

/** What a purchase flow would sell: a product id and its type (BillingClient.SkuType). */
public class BillingFlowParams {

    private BillingFlowParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {}

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
