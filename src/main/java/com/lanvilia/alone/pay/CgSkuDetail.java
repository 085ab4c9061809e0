package com.lanvilia.alone.pay;

/**
 * One product of the shop, copied from the billing library's SkuDetails.
 */
public final class CgSkuDetail {
    private String skuId;
    private String title;
    private String price;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    /**
     * The product id set by setSkuId.
     */
    public String getGoodsId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
