/*
 * Receives MoPub rewarded-video callbacks and turns them into calls on the framework's
 * AdsProviderDelegate under "mopub-rv", registering that name when constructed. Load results clear
 * the bridge's pending-request flag and report whether a video is ready. A start sets
 * mWaitingForClose, which the bridge reads to hold off new requests and to route back presses. A
 * close or a playback error clears that flag, reports not ready and closed, and asks the bridge
 * for the next video; completion reports reward or no reward.
 */
package com.privotec.rewardedads.providers.mopub;

import android.support.annotation.NonNull;
import android.util.Log;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Set;

public class MoPubDelegate extends ProvidersDelegate implements MoPubRewardedVideoListener {

    private static final String TAG = MoPubDelegate.class.getSimpleName();

    /**
     * True from a video's start until its close or playback error; while true,
     * MoPubBridge.requestRv does not load.
     */
    private boolean mWaitingForClose;

    private final MoPubBridge mBridge;

    public boolean isWaitingForClose() { return mWaitingForClose; }

    public MoPubDelegate(AdsProviderDelegate delegate, MoPubBridge bridge) {
        super();
        mBridge = bridge;
        mDelegate = delegate;
        mEnabled = true;
        mWaitingForClose = false;
        mDelegate.registerProvider("mopub-rv");
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String s) {
        Log.v(TAG, "onRewardedVideoLoadSuccess");
        // Clearing the flag lets the next timer tick request again after a failure; after a
        // success, the cached video blocks a reload instead.
        mBridge.setRequestSent(false);
        mDelegate.adIsReady("mopub-rv");
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String s, @NonNull MoPubErrorCode moPubErrorCode) {
        Log.v(TAG, "onRewardedVideoLoadFailure: " + moPubErrorCode.toString());
        mBridge.setRequestSent( false);
        mDelegate.adIsNotReady("mopub-rv");

    }

    @Override
    public void onRewardedVideoStarted(@NonNull String s) {
        mWaitingForClose = true;
        Log.v(TAG, "onRewardedVideoStarted");
        mDelegate.adWillShow("mopub-rv");
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String s, @NonNull MoPubErrorCode moPubErrorCode) {
        Log.v(TAG, "onRewardedVideoPlaybackError: " + moPubErrorCode.toString());
        mWaitingForClose = false;
        mDelegate.adIsNotReady("mopub-rv");
        mDelegate.adDidClose("mopub-rv");
        // A playback error is reported as a close, and a new request follows at once.
        mBridge.requestRv();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String s) {
        Log.v(TAG, "onRewardedVideoClicked");
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String s) {
        Log.v(TAG, "onRewardedVideoClosed");
        // This must be cleared before requestRv below, or that call's gate would still see a video
        // on screen and skip the load.
        mWaitingForClose = false;

        mDelegate.adIsNotReady("mopub-rv");
        mDelegate.adDidClose("mopub-rv");
        mBridge.requestRv();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> set, @NonNull MoPubReward moPubReward) {
        Log.v(TAG, "onRewardedVideoCompleted: " + moPubReward.isSuccessful());
        // The reward decision follows only MoPub's success flag; the set of ids is not read.
        if(moPubReward.isSuccessful())
            mDelegate.adShouldReward("mopub-rv");
        else
            mDelegate.adShouldNotReward("mopub-rv");

    }
}
