/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.SubscriptionPeriod, which is
 * not on Maven Central. Only the members the app calls (through Receipt.getSubscriptionPeriod).
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate() {
        return _startDate;
    }

    /** Null while the subscription is running. */
    public Date getEndDate() {
        return _endDate;
    }
}
