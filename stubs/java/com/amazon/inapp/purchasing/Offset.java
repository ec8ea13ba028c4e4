/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 class com.amazon.inapp.purchasing.Offset, which is
 * not on Maven Central. Only the members the app calls.
 */
package com.amazon.inapp.purchasing;

/**
 * Position in the list of a user's receipts.
 */
public final class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int index;

    Offset(int index) {
        this.index = index;
    }
}
