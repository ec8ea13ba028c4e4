/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.PurchasingObserver, which is
 * not on Maven Central. Only the members the app calls; PurchasingManager calls the observer.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onItemDataResponse(ItemDataResponse itemDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
