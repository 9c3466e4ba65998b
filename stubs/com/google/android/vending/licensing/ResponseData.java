// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
package com.google.android.vending.licensing;

/** What the licence server answered, for the policy's log. */
public class ResponseData {
    /**
     * Keeps three fields; the library also has nonce, versionCode, userId.
     */
    public final int responseCode;
    public final String packageName;
    public final long timestamp;

    public ResponseData(int responseCode, String packageName, long timestamp) {
        this.responseCode = responseCode;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return responseCode + "|" + packageName + "|" + timestamp;
    }
}
