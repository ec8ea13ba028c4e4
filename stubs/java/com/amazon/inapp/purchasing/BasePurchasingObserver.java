/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.BasePurchasingObserver, which is
 * not on Maven Central. Only the members the app calls.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * An observer that ignores every response; subclasses override the ones they need.
 */
public class BasePurchasingObserver implements PurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
