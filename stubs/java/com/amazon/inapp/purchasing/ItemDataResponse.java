/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.ItemDataResponse, which is
 * not on Maven Central. Only the members the app calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final String _requestId;
    private final Set<String> _unavailableSkus;
    private final ItemDataRequestStatus _status;
    private final Map<String, Item> _itemData;

    ItemDataResponse(String requestId, Set<String> unavailableSkus, ItemDataRequestStatus status, Map<String, Item> itemData) {
        _requestId = requestId;
        _unavailableSkus = unavailableSkus;
        _status = status;
        _itemData = itemData;
    }

    public String getRequestId() {
        return _requestId;
    }

    public Set<String> getUnavailableSkus() {
        return _unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return _status;
    }

    public Map<String, Item> getItemData() {
        return _itemData;
    }
}
