/*
 * Starts AppsFlyer attribution when the app process is created and receives the results through
 * this same class as the conversion listener. Install-conversion and app-open callbacks log every
 * attribute, set isOrganic for organic status and flip the shared tracked flag; failure callbacks
 * only log. Other code can read both public static fields.
 */
package cn.garrilia.application;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AFApplication extends MultiDexApplication implements AppsFlyerConversionListener {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Starts at 0 and is only ever set to 1, never reset.
     */
    public static int isOrganic = 0;

    /**
     * Stays 0 until a success callback runs, then 1; failure callbacks never change it.
     */
    public static AtomicInteger tracked = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();

        // Passing this as listener routes the callbacks below here; init must run before
        // startTracking.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY,this,getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // isOrganic becomes 1 only when af_status equals "Organic"; a missing key or other status
        // leaves it unchanged.
        if ("Organic".equals(conversionData.get("af_status"))) {
            isOrganic = 1;
        }
        for (String attrName : conversionData.keySet()) {
            Log.d("-AppsFlyer-", "attribute: " + attrName + " = " + conversionData.get(attrName));
        }
        // compareAndSet makes only the first success callback change the value; later calls leave
        // it at 1.
        tracked.compareAndSet(0,1);
    }

    @Override
    public void onInstallConversionFailure(String s) {
        Log.d("-AppsFlyer-", "error getting conversion data: " + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        // Same rule as the install callback: an organic status sets the flag, and anything else
        // leaves it as it was.
        if ("Organic".equals(map.get("af_status"))) {
            isOrganic = 1;
        }
        for (String attrName : map.keySet()) {
            Log.d("-AppsFlyer-", "attribute: " + attrName + " = " + map.get(attrName));
        }
        tracked.compareAndSet(0,1);
    }

    @Override
    public void onAttributionFailure(String s) {
        Log.d("-AppsFlyer-", "error onAttributionFailure : " + s);
    }
}
