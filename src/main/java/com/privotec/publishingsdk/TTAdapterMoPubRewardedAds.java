/*
 * Bridges a MoPub rewarded-video ad unit into the Google mobile ads mediation adapter interface.
 * The first initialize call stores the context and mediation listener, reads the ad unit id from
 * the server bundle, starts the MoPub SDK and registers one MoPub listener that turns each MoPub
 * event into the matching mediation callback. After the SDK finishes starting, a consent decision
 * from the ConsentInstructor service is applied. loadAd and showVideo depend on the ad unit and
 * listener set there, so initialize must run first.
 */
package com.privotec.publishingsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.OnContextChangedListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Set;

public class TTAdapterMoPubRewardedAds implements MediationRewardedVideoAdAdapter, OnContextChangedListener {

    private static final String TAG = TTAdapterMoPubRewardedAds.class.getSimpleName();
    private Context mContext;
    private String mAdUnit;
    private MediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    /**
     * Set once by the first initialize call and never reset, so it also reports readiness through
     * isInitialized.
     */
    private boolean initialized = false;
    /**
     * Holds this adapter so the anonymous MoPub listener can pass it to the mediation listener,
     * because inside that listener this refers to the listener itself.
     */
    private MediationRewardedVideoAdAdapter mMediationRewardedVideoAdAdapter;


    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String userId, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle bundle, Bundle networkExtras) {
        Log.d(TAG, "initialize");
        // Only the first call stores state and starts MoPub; later calls skip straight to
        // reporting success, and the context, listener and bundle they pass are ignored.
        if (!initialized) {
            MoPubRewardedVideoListener rewardedVideoListener = new MoPubRewardedVideoListener() {
                @Override
                public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoLoadSuccess");
                    mMediationRewardedVideoAdListener.onAdLoaded(mMediationRewardedVideoAdAdapter);
                }

                @Override
                public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                    Log.e(TAG, "onRewardedVideoLoadFailure " + errorCode.toString());
                    // The mediation listener receives the MoPub error enum's hashCode as its error
                    // code.
                    mMediationRewardedVideoAdListener.onAdFailedToLoad(mMediationRewardedVideoAdAdapter, errorCode.hashCode());

                }

                @Override
                public void onRewardedVideoStarted(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoStarted");
                    mMediationRewardedVideoAdListener.onAdOpened(mMediationRewardedVideoAdAdapter);

                }

                @Override
                public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                    Log.e(TAG, "onRewardedVideoPlaybackError " + errorCode.toString());
                    // A playback error is reported to the mediation side as a load failure, not as
                    // a separate show error.
                    mMediationRewardedVideoAdListener.onAdFailedToLoad(mMediationRewardedVideoAdAdapter, errorCode.hashCode());
                }

                @Override
                public void onRewardedVideoClicked(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoClicked");
                    mMediationRewardedVideoAdListener.onAdClicked(mMediationRewardedVideoAdAdapter);

                }

                @Override
                public void onRewardedVideoClosed(@NonNull String adUnitId) {
                    Log.d(TAG, "onRewardedVideoClosed");
                    mMediationRewardedVideoAdListener.onAdClosed(mMediationRewardedVideoAdAdapter);

                }

                @Override
                public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                    Log.d(TAG, "onRewardedVideoCompleted");
                    String type = reward.getLabel();
                    int amount = reward.getAmount();
                    // The MoPub reward label and amount are wrapped so the mediation listener gets
                    // a RewardItem.
                    mMediationRewardedVideoAdListener.onRewarded(mMediationRewardedVideoAdAdapter, new MoPubRewardToAdmob(type, amount));
                }
            };
            mContext = context;
            mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;
            mMediationRewardedVideoAdAdapter = this;
            initialized=true;
            // The ad unit id comes from the "parameter" entry of the server bundle and is used
            // both to configure the SDK and for every load and show call.
            mAdUnit = bundle.getString("parameter");
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdUnit).build();
            // The stored context is cast to Activity here and in the lifecycle methods, so the
            // host must supply an Activity.
            MoPub.initializeSdk((Activity)mContext, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                    ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
                    // If MoPub returns no personal info manager, consent is left unchanged;
                    // otherwise the "mopub-rv" decision either grants or revokes it.
                    if (manager != null) {
                        if (consentInstructor.shouldConsent("mopub-rv")) {
                            manager.grantConsent();
                        }
                        else {
                            manager.revokeConsent();
                        }
                    }
                }
            });

            // The listener is registered with MoPub, so every MoPub rewarded-video event reaches
            // this adapter through it.
            MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

        }
        // Runs on every call, including repeats, so the mediation side sees success each time.
        mMediationRewardedVideoAdListener.onInitializationSucceeded(this);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        MoPub.onDestroy((Activity)mContext);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        MoPub.onPause((Activity)mContext);

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        MoPub.onResume((Activity)mContext);

    }

    @Override
    public void onContextChanged(Context context) {
        Log.d(TAG, "onContextChanged");
        // A null context is ignored and the previous one is kept for the lifecycle calls.
        if (context != null) {
            mContext = context;
        }

    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle bundle, Bundle networkExtras) {
        Log.d(TAG, "loadAd");
        // If MoPub already holds an ad for this unit, loaded is reported at once; otherwise a load
        // starts and the result arrives later through onRewardedVideoLoadSuccess or
        // onRewardedVideoLoadFailure.
        if (MoPubRewardedVideos.hasRewardedVideo(mAdUnit)) {
            mMediationRewardedVideoAdListener.onAdLoaded(this);
        }
        else {
            MoPubRewardedVideos.loadRewardedVideo(mAdUnit);
        }

    }

    @Override
    public void showVideo() {
        Log.d(TAG, "showVideo");
        if (MoPubRewardedVideos.hasRewardedVideo(mAdUnit)) {
            MoPubRewardedVideos.showRewardedVideo(mAdUnit);
            // The video-started callback fires as soon as the show is requested; onAdOpened
            // follows separately when MoPub reports the video started.
            mMediationRewardedVideoAdListener.onVideoStarted(mMediationRewardedVideoAdAdapter);
        }
        else {
            // With no ad ready, showing is reported as a load failure using MRAID_LOAD_ERROR's
            // hashCode.
            mMediationRewardedVideoAdListener.onAdFailedToLoad(this, MoPubErrorCode.MRAID_LOAD_ERROR.hashCode());
        }

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Carries a MoPub reward into the mediation interface; for example, a reward with label
     * "coins" and amount 10 gives getType "coins" and getAmount 10.
     */
    private class MoPubRewardToAdmob implements RewardItem
    {

        private final String mType;
        private final int mAmount;

        MoPubRewardToAdmob (String type, int amount)
        {
            mType = type;
            mAmount = amount;
        }
        @Override
        public int getAmount() {
            return mAmount;
        }

        @Override
        public String getType() {
            return mType;
        }
    }

}
