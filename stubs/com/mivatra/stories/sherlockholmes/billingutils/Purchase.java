/*
 * Stand-in for the billing helper's purchase record: its product id and state (0 is purchased).
 */
package com.mivatra.stories.sherlockholmes.billingutils;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
