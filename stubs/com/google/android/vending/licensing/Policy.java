// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
package com.google.android.vending.licensing;

/** Decides from the licence server's answers whether the app may run. */
public interface Policy {
    /**
     * Library values differ: 0x0100, 0x0231, 0x0123.
     */
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
