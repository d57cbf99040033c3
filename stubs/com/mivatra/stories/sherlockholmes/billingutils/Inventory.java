/*
 * Stand-in for the billing helper's inventory: the purchases owned, by product id.
 */
package com.mivatra.stories.sherlockholmes.billingutils;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
