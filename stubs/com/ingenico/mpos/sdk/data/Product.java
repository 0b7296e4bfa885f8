// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.data;

/**
 * A line item of a sale; price in cents.
 */
public class Product {
    private final String name;
    private final Integer price;
    private final String description;
    private final String imageUrl;
    private final Integer quantity;

    public Product(String name, Integer price, String description, String imageUrl, Integer quantity) {
        this.name = name;
        this.price = price;
        this.description = description;
        this.imageUrl = imageUrl;
        this.quantity = quantity;
    }
}
