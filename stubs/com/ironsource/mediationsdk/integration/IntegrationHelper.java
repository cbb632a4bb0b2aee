/* Stand-in for the ironSource SDK's integration check (an ad service, not rebuilt here): it only logs. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
        // Only logs here; the SDK's version checks the integrated adapters.
        Log.d("IntegrationHelper", "validateIntegration: stand-in SDK, no adapters");
    }
}
