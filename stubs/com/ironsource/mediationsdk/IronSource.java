/*
 * Stand-in for the ironSource mediation SDK (an ad service, not served by Maven Central and not
 * rebuilt here). It shows no ads and uses no network, but answers as the SDK does, with its
 * callbacks posted to the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.function.Consumer;

public class IronSource {

    private static final String TAG = "IronSource";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Either listener is null once the extension clears it; its callbacks are then dropped. */
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean initialised;
    private static boolean interstitialReady;

    private IronSource() {
    }

    /** No advertising-id service here: the id is empty. */
    public static String getAdvertiserId(Context context) {
        return "";
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "shouldTrackNetworkState " + track);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static boolean setDynamicUserId(String userId) {
        Log.d(TAG, "setDynamicUserId " + userId);
        return true;
    }

    public static void init(Activity activity, String appKey) {
        Log.d(TAG, "init " + appKey);
        initialised = true;
        interstitialReady = false;
        toRewardedVideo(listener -> listener.onRewardedVideoAvailabilityChanged(true));
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    /**
     * In this stub the load always succeeds: it marks an interstitial ready on the next
     * main-looper pass, with no network. The SDK loads from its ad networks and can report a load
     * failure instead.
     */
    public static void loadInterstitial() {
        if (!initialised) {
            Log.d(TAG, "loadInterstitial before init");
            return;
        }
        MAIN.post(() -> interstitialReady = true);
        toInterstitial(InterstitialListener::onInterstitialAdReady);
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        if (!interstitialReady) {
            toInterstitial(listener -> listener.onInterstitialAdShowFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "no interstitial ready")));
            return;
        }
        interstitialReady = false;
        toInterstitial(listener -> {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }

    /**
     * In this stub, availability is simply whether init ran, and init alone announces it. The SDK
     * reports it according to whether a rewarded ad has actually loaded.
     */
    public static boolean isRewardedVideoAvailable() {
        return initialised;
    }

    public static void showRewardedVideo() {
        if (!initialised) {
            toRewardedVideo(listener -> listener.onRewardedVideoAdShowFailed(
                    new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "no rewarded video available")));
            return;
        }
        toRewardedVideo(listener -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
            listener.onRewardedVideoAdClosed();
        });
    }

    /** Posts to the main thread; the callbacks are dropped if the listener is cleared by then. */
    private static void toRewardedVideo(Consumer<RewardedVideoListener> callbacks) {
        MAIN.post(() -> {
            if (rewardedVideoListener != null) callbacks.accept(rewardedVideoListener);
        });
    }

    private static void toInterstitial(Consumer<InterstitialListener> callbacks) {
        MAIN.post(() -> {
            if (interstitialListener != null) callbacks.accept(interstitialListener);
        });
    }
}
