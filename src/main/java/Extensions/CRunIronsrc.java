/*
 * Bridges the ironSource ad SDK to the runtime's actions, conditions and expressions.
 * createRunObject reads the app key and starts a background task that fetches the advertiser id,
 * then initIronSource registers this object as listener and initializes the SDK. SDK callbacks
 * only raise flags in events through pushEvent, and condition() later polls and clears them, so
 * each callback is seen as a one-shot condition. rewardVideoState links the rewarded, closed and
 * OK-closed steps so a reward is reported only when the video is closed after being rewarded.
 * Expressions report ad readiness as 1 or 0.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.atomic.AtomicInteger;

public class CRunIronsrc extends CRunExtension implements RewardedVideoListener, InterstitialListener {

    private static final String TAG = "-ironSource-";
    private static final int ACT_PLAY_REWARD = 2;
    /**
     * Used as the SDK user id when the advertiser id comes back null or empty.
     */
    private final String FALLBACK_USER_ID = "userId";
    private static final int ACT_SET_GUID = 4;
    private static final int ACT_PLAY_INTERSTITIAL = 1;

    private String appKey;

    private static final int ACT_LOAD_INTERSTITIAL = 3;

    private static final int CND_INTERSTITIAL_LOADED = 1;
    private static final int CND_INTERSTITIAL_SHOWN = 2;
    private static final int CND_INTERSTITIAL_DISMISSED = 3;
    private static final int CND_INTERSTITIAL_LOAD_FAILED = 4;

    private static final int CND_REWARDVIDEO_LOADED = 5;
    private static final int CND_REWARDVIDEO_STARTED = 6;
    private static final int CND_REWARDVIDEO_CLOSED = 7;
    private static final int CND_INTERSTITIAL_SHOW_FAILED = 8;
    private static final int CND_REWARDVIDEO_COMPLETED = 9;
    private static final int CND_MOPUB_INITED = 10;
    private static final int CND_REWARDVIDEO_PLAYBACK_ERROR = 11;
    private static final int CND_REWARDVIDEO_OK_CLOSED = 12;

    /**
     * One flag per condition, indexed directly by the CND_ constant; with CND_LAST = 13 the
     * indexes 1 to 12 fit and index 0 is never set.
     */
    private boolean[] events;

    private static final int CND_LAST = 13;
    private CValue expRet;
    private static final int EXP_INTERSTITIAL = 1;
    private static final int EXP_REWARDVIDEO = 2;

    /**
     * 0 means no reward pending, 1 means the rewarded callback has fired, and 2 means the video
     * closed after a reward and CND_REWARDVIDEO_OK_CLOSED is waiting to be read.
     */
    private AtomicInteger rewardVideoState = new AtomicInteger(0);

    public CRunIronsrc() {
        events = new boolean[CND_LAST];
        expRet = new CValue(0);
    }

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        // The flag must be set before readString so the key is read as a Unicode string of up to
        // 256 characters.
        file.bUnicode = true;
        appKey = file.readString(256);
        Log.d(TAG, "createRunObject: " + appKey);

        IntegrationHelper.validateIntegration(MMFRuntime.inst);
        // Initialization is deferred to the task, so this method returns before the SDK is
        // initialized; CND_MOPUB_INITED signals when init has been called.
        startIronSourceInitTask();
        IronSource.shouldTrackNetworkState(MMFRuntime.inst, true);
        return true;
    }

    private void startIronSourceInitTask() {
        // 获取 adId 并使用它来初始化 ironSource SDK
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... v) {
                // Runs off the main thread; AsyncTask hands the result to onPostExecute, which it
                // runs on the main thread.
                return IronSource.getAdvertiserId(MMFRuntime.inst);
            }

            @Override
            protected void onPostExecute(final String advertisingId) {
                String userId = TextUtils.isEmpty(advertisingId) ? FALLBACK_USER_ID : advertisingId;
                // Uses the appKey field set in createRunObject, which must already hold the key
                // when the task finishes.
                initIronSource(appKey, userId);
            }
        };
        task.execute();
    }

    private void initIronSource(String appKey, String userId) {
        // Listeners are registered before init so callbacks raised during or right after
        // initialization reach this object.
        IronSource.setRewardedVideoListener(this);
        IronSource.setInterstitialListener(this);
        IronSource.setUserId(userId);
        IronSource.init(MMFRuntime.inst, appKey);
        // Raised as soon as init returns, not on a confirmation from the SDK.
        pushEvent(CND_MOPUB_INITED);
    }

    @Override
    public void action(int action, CActExtension act) {
        Log.d(TAG, "action " + action);
        switch (action) {
            case ACT_PLAY_INTERSTITIAL: {
                IronSource.showInterstitial();
                break;
            }
            case ACT_PLAY_REWARD: {
                IronSource.showRewardedVideo();
                break;
            }
            case ACT_SET_GUID: {
                // The first string parameter replaces the user id set during initialization for
                // later SDK calls.
                IronSource.setDynamicUserId(act.getParamExpString(rh,0));
                break;
            }
            case ACT_LOAD_INTERSTITIAL: {
                // Interstitials must be loaded before showInterstitial can present one; the
                // callbacks below also reload after a close or a failure.
                IronSource.loadInterstitial();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean condition(int num, CCndExtension cnd) {
        // Each case tests and clears its own flag, so one callback yields one true evaluation; if
        // a callback fires twice before the condition is polled, only one true is seen.
        switch (num) {
            case CND_INTERSTITIAL_LOADED: {
                if (events[CND_INTERSTITIAL_LOADED]) {
                    Log.d(TAG, "Condition 满足：on_interstitial_Loaded");
                    events[CND_INTERSTITIAL_LOADED] = false;
                    return true;
                }
                return false;
            }
            case CND_INTERSTITIAL_SHOWN: {
                if (events[CND_INTERSTITIAL_SHOWN]) {
                    Log.d(TAG, "Condition 满足 on_interstitial_shown");
                    events[CND_INTERSTITIAL_SHOWN] = false;
                    return true;
                }
                return false;
            }
            case CND_INTERSTITIAL_DISMISSED: {
                if (events[CND_INTERSTITIAL_DISMISSED]) {
                    Log.d(TAG, "Condition 满足 on_interstitial_dissmissed");
                    events[CND_INTERSTITIAL_DISMISSED] = false;
                    return true;
                }
                return false;
            }
            case CND_INTERSTITIAL_LOAD_FAILED: {
                if (events[CND_INTERSTITIAL_LOAD_FAILED]) {
                    Log.d(TAG, "Condition 满足 on_interstitial_load_failed");
                    events[CND_INTERSTITIAL_LOAD_FAILED] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_LOADED: {
                if (events[CND_REWARDVIDEO_LOADED]) {
                    Log.d(TAG, "Condition 满足 on_video_loaed: ");
                    events[CND_REWARDVIDEO_LOADED] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_STARTED: {
                if (events[CND_REWARDVIDEO_STARTED]) {
                    Log.d(TAG, "Condition 满足 on_video_started");
                    events[CND_REWARDVIDEO_STARTED] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_CLOSED: {
                if (events[CND_REWARDVIDEO_CLOSED]) {
                    Log.d(TAG, "Condition 满足 on_video_closed");
                    events[CND_REWARDVIDEO_CLOSED] = false;
                    return true;
                }
                return false;
            }
            case CND_INTERSTITIAL_SHOW_FAILED: {
                if (events[CND_INTERSTITIAL_SHOW_FAILED]) {
                    Log.d(TAG, "Condition 满足on_interstitial_show_failed");
                    events[CND_INTERSTITIAL_SHOW_FAILED] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_COMPLETED: {
                if (events[CND_REWARDVIDEO_COMPLETED]) {
                    Log.d(TAG, "Condition 满足on_video_completed");
                    events[CND_REWARDVIDEO_COMPLETED] = false;
                    return true;
                }
                return false;
            }
            case CND_MOPUB_INITED: {
                if (events[CND_MOPUB_INITED]) {
                    Log.d(TAG, "Condition 满足 初始化");
                    events[CND_MOPUB_INITED] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_PLAYBACK_ERROR: {
                if (events[CND_REWARDVIDEO_PLAYBACK_ERROR]) {
                    Log.d(TAG, "Condition 满足on_video_playback_error");
                    events[CND_REWARDVIDEO_PLAYBACK_ERROR] = false;
                    return true;
                }
                return false;
            }
            case CND_REWARDVIDEO_OK_CLOSED: {
                // Needs both the flag and state 2; the compareAndSet returns the state to 0 for
                // the next reward cycle. If the flag is set but the state is not 2, the flag stays
                // set and false is returned.
                if (events[CND_REWARDVIDEO_OK_CLOSED] && rewardVideoState.compareAndSet(2, 0)) {
                    Log.d(TAG, "Condition 满足 on_video_ok_closed");
                    events[CND_REWARDVIDEO_OK_CLOSED] = false;
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void init(CExtension ext) {
        super.init(ext);
    }

    @Override
    public void pauseRunObject() {
        Log.d(TAG, "==pauseRunObject");
        // Pause and resume are forwarded to the SDK with the runtime activity.
        IronSource.onPause(MMFRuntime.inst);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "==onStop");
    }

    @Override
    public void continueRunObject() {
        super.continueRunObject();
        Log.d(TAG, "==onResume");
        IronSource.onResume(MMFRuntime.inst);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "==onStart");
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "==onBackPressed");
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "==onDestroy");
    }

    @Override
    public void destroyRunObject(boolean fastMode) {
        Log.d(TAG, "==destroyRunObject");
        // Listeners are cleared so SDK callbacks no longer write into this instance's events.
        IronSource.setRewardedVideoListener(null);
        IronSource.setInterstitialListener(null);
    }

    @Override
    public CValue expression(int num) {
        switch (num) {
            case EXP_INTERSTITIAL: {
                // The shared expRet is overwritten on each call, so a returned value only holds
                // until the next expression.
                expRet.forceInt(IronSource.isInterstitialReady() ? 1 : 0);
                Log.d(TAG, "expression adi: " + expRet.getInt());
                return expRet;
            }
            case EXP_REWARDVIDEO: {
                expRet.forceInt(IronSource.isRewardedVideoAvailable() ? 1 : 0);
                Log.d(TAG, "expression adv: " + expRet.getInt());
                return expRet;
            }
            default:
                // Unknown expression numbers return null.
                return null;
        }
    }

    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }

    /**
     * event must be a CND_ constant below CND_LAST, or the array index is out of bounds.
     */
    private void pushEvent(int event) {
        events[event] = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {

        Log.d(TAG, "onRewardedVideoAdOpened");
        // Opened and started both raise CND_REWARDVIDEO_STARTED, so one playback can set the flag
        // twice; condition() clears it once.
        pushEvent(CND_REWARDVIDEO_STARTED);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        // If a reward was granted (state 1) the state becomes 2 and OK_CLOSED is raised; otherwise
        // only CLOSED is. Example: rewarded then closed gives OK_CLOSED, closed without reward
        // gives CLOSED.
        if (rewardVideoState.compareAndSet(1, 2)) {
            pushEvent(CND_REWARDVIDEO_OK_CLOSED);
        } else {
            pushEvent(CND_REWARDVIDEO_CLOSED);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);
        // Raised whether available is true or false, so the condition only says availability
        // changed; EXP_REWARDVIDEO gives the current state.
        pushEvent(CND_REWARDVIDEO_LOADED);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.d(TAG, "onRewardedVideoAdStarted");
        pushEvent(CND_REWARDVIDEO_STARTED);
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d(TAG, "onRewardedVideoAdEnded");
        pushEvent(CND_REWARDVIDEO_COMPLETED);
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
        // The state is set before the flag, so a later close finds 1 and takes the OK_CLOSED path.
        // onRewardedVideoAdEnded raises the same COMPLETED flag.
        rewardVideoState.set(1);
        pushEvent(CND_REWARDVIDEO_COMPLETED);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {

        Log.d(TAG, "onRewardedVideoAdShowFailed " + ironSourceError);
        pushEvent(CND_REWARDVIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {

    }

    @Override
    public void onInterstitialAdReady() {
        Log.d(TAG, "onInterstitialAdReady");
        pushEvent(CND_INTERSTITIAL_LOADED);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onInterstitialAdLoadFailed " + ironSourceError);
        pushEvent(CND_INTERSTITIAL_LOAD_FAILED);
        // A new load starts right after each failure, so failures keep retrying while the failure
        // flag is raised.
        IronSource.loadInterstitial();
    }

    @Override
    public void onInterstitialAdOpened() {
        Log.d(TAG, "onInterstitialAdOpened");
        pushEvent(CND_INTERSTITIAL_SHOWN);
    }

    @Override
    public void onInterstitialAdClosed() {
        Log.d(TAG, "onInterstitialAdClosed");
        pushEvent(CND_INTERSTITIAL_DISMISSED);
        // Reloads after a close so the next interstitial is prepared.
        IronSource.loadInterstitial();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {

        Log.d(TAG, "onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onInterstitialAdShowFailed " + ironSourceError);
        pushEvent(CND_INTERSTITIAL_SHOW_FAILED);
        // Reloads after a show failure so a fresh ad can be requested.
        IronSource.loadInterstitial();
    }

    @Override
    public void onInterstitialAdClicked() {
        Log.d(TAG, "onInterstitialAdClicked");
    }

    private class MyFrameCallback implements Choreographer.FrameCallback {
        private long lastTime = 0L;

        public MyFrameCallback() {
        }

        @Override
        public void doFrame(long currentTimeNanos) {
            if (lastTime == 0) {
                lastTime = currentTimeNanos;
            } else {
                long diffTimeMs = (currentTimeNanos - lastTime) / 1000000;
                int dropFrame = (int) (diffTimeMs / 16);
                if (diffTimeMs > 16) {
                    Log.w(TAG, "UI线程超时(超过16ms):" + diffTimeMs + "ms , 丢帧:" + dropFrame);
                }
                lastTime = currentTimeNanos;
            }
        }
    }
}
