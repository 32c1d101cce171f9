/*
 * Bridges MoPub rewarded videos into the rewarded-ads framework under the name "mopub-rv". init
 * registers lifecycle hooks, reads the ad unit id from configuration, initializes the SDK with
 * consent applied on finish, installs MoPubDelegate as the listener and asks for a first video. A
 * repeating timer, started at construction and restarted on resume, calls requestRv. requestRv
 * loads only when no video is cached, no request is pending and no video is on screen. isAdReady
 * and showAd report and show a cached video only after init has enabled the provider.
 */
package com.privotec.rewardedads.providers.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class MoPubBridge extends AdsProviderBridgeImpl {
    private static final String TAG = MoPubBridge.class.getSimpleName();

    /**
     * Marks a load as pending so that timer ticks do not send duplicates; written from timer
     * threads and from MoPubDelegate's load callbacks.
     */
    private Boolean mRequestSent = false;
    private MoPubDelegate mMoPubDelegate;
    private Timer mTimer = null;
    private Timer mSendTimer = null;
    private String mAdKey;
    private Activity mActivity;

    public MoPubBridge() {
        super();
        initTimer();
    }

    /**
     * Setting true replaces any earlier expiry timer, so the 30000 ms window counts from the
     * latest call. For example, calls at 0 s and 20 s clear the flag at 50 s unless a load
     * callback clears it first. Setting false cancels the expiry.
     */
    public void setRequestSent(Boolean value) {
        Log.v(TAG, "setRequestSent " + value );
        mRequestSent = value;
        if (mRequestSent) {
            if(mSendTimer != null) {
                mSendTimer.cancel();
            }
            mSendTimer = new Timer();
            mSendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "setRequestSent false");
                    mRequestSent = false;
                }
            }, 30000);
        } else {
            if(mSendTimer != null) {
                mSendTimer.cancel();
            }
            mSendTimer = null;
        }
    }


    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper fetcher) {
        // Accepts only a present, non-empty "moPubAdUnitId", the same condition init uses before
        // enabling the provider.
        String key = fetcher.getString("moPubAdUnitId");
        return key != null && !key.isEmpty();
    }

    @Override
    public boolean internalIsAdReady() {

        // Unlike isAdReady, this ignores mEnabled; an exception from MoPub counts as not ready.
        boolean hasVideo = false;
        try {
            hasVideo = MoPubRewardedVideos.hasRewardedVideo(mAdKey);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return hasVideo ;
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper fetcher, Activity activity) {
        mName = "mopub-rv";
        // One delegate instance is kept both in the base class field and here, where requestRv and
        // onBackPressed read it.
        mProviderDelegate = mMoPubDelegate = new MoPubDelegate(delegate, this);
        mActivity = activity;
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                MoPub.onDestroy(mActivity);
            }

            @Override
            public void onStart() {
                MoPub.onStart(mActivity);
            }

            @Override
            public void onStop() {
                MoPub.onStop(mActivity);
            }

            // Pausing stops the request timer and drops it, so that initTimer on resume creates a
            // fresh one.
            @Override
              public void onPaused() {
                MoPub.onPause(mActivity);
                if(mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
            }

            @Override
            public void onResume(AppLifeCycleResumeState resume, Object object) {
                MoPub.onResume(mActivity);
                initTimer();
            }

            // A back press is consumed and passed to MoPub only while a video is on screen;
            // otherwise it is left to other handlers.
            @Override
            public boolean onBackPressed() {
                if(mMoPubDelegate != null && mMoPubDelegate.isWaitingForClose()) {
                    MoPub.onBackPressed(mActivity);
                    return true;
                }
                return false;
            }
        });
        mAdKey = fetcher.getString("moPubAdUnitId");
        // Without a key the provider stays disabled: no SDK initialization, no listener, no
        // request, and mEnabled is not set.
        if(mAdKey != null && !mAdKey.isEmpty()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdKey).build();
            MoPub.isSdkInitialized();
            MoPub.initializeSdk(mActivity, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                    ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                    if (personalInfoManager != null) {
                        boolean shouldConsent = consent.shouldConsent("mopub-rv");
                        if (shouldConsent) {
                            personalInfoManager.grantConsent();
                        } else {
                            personalInfoManager.revokeConsent();
                        }
                    }
                }
            });

            MoPubRewardedVideos.setRewardedVideoListener(mMoPubDelegate);
            Log.v(TAG, "init requesting new rewarded ad.");
            requestRv();
            mEnabled = true;
        }
    }

    /**
     * The first tick runs immediately (delay 0), then every 30000 ms. Because the constructor
     * calls this before init, early ticks return at requestRv's guard until init sets the delegate
     * and key.
     */
    private void initTimer() {
        if(mTimer != null) {
            return;
        }
        mTimer =  new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestRv();
            }
        }, 0, 30000);
    }

    protected void requestRv() {
        // Guards against timer ticks that arrive before init, or after an init that found no key.
        if(mMoPubDelegate == null || mAdKey == null || mAdKey.isEmpty()) {
            Log.v(TAG, "requestRv provider was initialized yet, cant ask for video.");

            return;
        }
        boolean hasVideo = false;
        try {
            hasVideo = MoPubRewardedVideos.hasRewardedVideo(mAdKey);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Log.v(TAG, "requestRv" + " hasRewardedVideo: " + hasVideo + " mRequestSent: " + mRequestSent + " isWaitingForClose: " + mMoPubDelegate.isWaitingForClose());
        // All three must be false to load. For example, no cached video, no pending request and no
        // video showing leads to a load; any one of them blocks it.
        if (!hasVideo && !mRequestSent && !mMoPubDelegate.isWaitingForClose()) {
            Log.v(TAG, "requestRv requesting new rewarded ad.");
            setRequestSent(true);
            // requestRv also runs on the timer thread, so the load itself is posted to the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideos.loadRewardedVideo(mAdKey);
                }
            });
        }
    }



    @Override
    public boolean isAdReady() {
        boolean adReady = false;
        try {
            adReady = MoPubRewardedVideos.hasRewardedVideo(mAdKey) ;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "isAdReady for key=" + mAdKey + " returned " + (mEnabled && adReady? "YES" : "NO"));
        // Ready means both enabled by init and holding a cached video for the key.
        return mEnabled && adReady;
    }

    @Override
    public boolean showAd() {
        if(isAdReady()) {
            Log.d(TAG, "showAd for key=" + mAdKey);
            MoPubRewardedVideos.showRewardedVideo(mAdKey);
            return true;
        }
        return false;
    }


    /**
     * The framework's own pause and resume calls do nothing here; the hooks registered in init
     * handle them.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resume) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public String getName() { return mName; }

    /**
     * Unlike the banner version, this grants consent again even when it is already granted, and it
     * uses the "mopub-rv" key.
     */
    public static void setConsent(Activity activity) {
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        if (personalInfoManager != null) {
            boolean shouldConsent = consent.shouldConsent("mopub-rv");
            if (shouldConsent) {
                personalInfoManager.grantConsent();
            } else {
                personalInfoManager.revokeConsent();
            }
        }
    }
}
