/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.Item, which is
 * not on Maven Central. Only the members the app calls.
 */
package com.amazon.inapp.purchasing;

/**
 * A product of the store.
 */
public class Item {

    public enum ItemType {
        ENTITLED,
        SUBSCRIPTION
    }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _title;
    private final String _description;

    Item(String sku, ItemType itemType, String price, String title, String description) {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _title = title;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    public ItemType getItemType() {
        return _itemType;
    }

    public String getPrice() {
        return _price;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }
}
