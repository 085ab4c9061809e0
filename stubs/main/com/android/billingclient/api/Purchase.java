// Stand-in for Google Play Billing's Purchase (not served here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from Play's purchase JSON ("productId", "purchaseToken", "purchaseState",
 * "acknowledged"). The stand-in client never makes one: only test code delivers purchases.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final JSONObject json;

    /** The signature is not verified here. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** The purchase state: Play's JSON state 4 is pending, any other purchased. */
    public int b() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    /** The purchase token. */
    public String c() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** The product id. */
    public String e() {
        return json.optString("productId");
    }

    /** Whether the purchase is acknowledged (true when the JSON does not say). */
    public boolean f() {
        return json.optBoolean("acknowledged", true);
    }
}
