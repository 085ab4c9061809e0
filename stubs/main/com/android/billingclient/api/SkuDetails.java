// Stand-in for Google Play Billing's SkuDetails (not served here).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String productId;
    private final String type;
    private final String title;
    private final String price;

    SkuDetails(String productId, String type, String title, String price) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    /** The formatted price. */
    public String a() {
        return price;
    }

    /** The product id. */
    public String b() {
        return productId;
    }

    /** The title. */
    public String c() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails: {productId=" + productId + ", type=" + type + ", title=" + title + ", price=" + price + "}";
    }
}
