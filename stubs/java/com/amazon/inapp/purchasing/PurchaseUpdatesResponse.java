/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.PurchaseUpdatesResponse, which is
 * not on Maven Central. Only the members the app calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final Offset _offset;
    private final boolean _isMore;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
            Set<Receipt> receipts, Offset offset, boolean isMore) {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipts = receipts;
        _offset = offset;
        _isMore = isMore;
    }

    public String getRequestId() {
        return _requestId;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return _status;
    }

    public Set<Receipt> getReceipts() {
        return _receipts;
    }

    /** The offset of the next page. */
    public Offset getOffset() {
        return _offset;
    }

    public boolean isMore() {
        return _isMore;
    }
}
