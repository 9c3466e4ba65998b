// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
// There is no licence server here: every check that reaches the "server" is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the policy first; when it does not allow access, the server is asked, and its answer, a
 * refusal, reaches the policy on the main thread a second later (a network round trip) before
 * the policy is asked again.
 */
public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private static final long SERVER_ROUND_TRIP_MILLIS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * encodedPublicKey is ignored here, while the library decodes it and rejects an invalid key.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED,
                        new ResponseData(Policy.NOT_LICENSED, context.getPackageName(), System.currentTimeMillis()));
                if (policy.allowAccess()) {
                    callback.allow(Policy.NOT_LICENSED);
                } else {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        }, SERVER_ROUND_TRIP_MILLIS);
    }

    /**
     * Only drops pending answers; the library also unbinds from the licensing service.
     */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
