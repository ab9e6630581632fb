/*
 * Holds the product ids for in-app purchases and for subscriptions, and returns the list for a
 * given product type.
 */
package dalmelix.reminder.billing;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {

	public final static String[] IN_APP_SKUS = {
			"reminder_full_unlock"
	};
	
	public final static String[] SUBSCRIPTIONS_SKUS = {
			""
	};
	
	public final static String SKU_ADS_DISABLE = "reminder_full_unlock";

	private BillingConstants() {}
	
	public final static List<String> getSkuList(String sku) {
		// Only "inapp" selects the in-app ids. Any other value, null included, gets the
		// subscription ids as a fixed-size list backed by the array.
		if ("inapp".equals(sku)) return Arrays.asList(IN_APP_SKUS);
        return Arrays.asList(SUBSCRIPTIONS_SKUS);
	}
	
}
