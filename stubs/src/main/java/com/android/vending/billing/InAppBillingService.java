// Stand-in for the app store's billing service (in-app billing of the store app, not to be had here):
// it always answers "not purchased". Only a test may set it to paid, through setPaid, which is
// package-visible and which no main code calls.
package com.android.vending.billing;

import android.content.Intent;

public class InAppBillingService {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ITEM_ID = "ITEM_ID";

    private static boolean paid = false;

    // test hook: a test in this package makes the store answer "purchased" (and back)
    static void setPaid(boolean value) {
        paid = value;
    }

    // whether the app's user owns the item
    public static boolean isPurchased(String packageName, String itemId) {
        return paid;
    }

    // the store's purchase screen for the item; it answers the caller through onActivityResult
    public static Intent getBuyIntent(String packageName, String itemId) {
        return new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE).putExtra(ITEM_ID, itemId);
    }
}
