package com.privotec.publishingsdk.adsproviders.ironsourceadsproviders;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial provider backed by ironSource. It runs in demand-only mode when extraValues supply
 * an "instanceId", and in standard mediation mode otherwise. Every later call branches on
 * mInstanceId.
 */
public class IronSourceAdsProviders implements InterstitialsAdsProviders {

    private static final String TAG = IronSourceAdsProviders.class.getSimpleName();
    private final Activity mActivity;
    private final LocationInternalDelegate mDelegate;
    private Boolean mEnabled = true;
    private String mInstanceId = null;
    private String mAdKey = null;
    private String mUserId=null;

    @Override
    public void show() {
        // After stopAds, every show attempt reports a failure instead of silently doing nothing.
        if (mEnabled) {
            if (mInstanceId != null) {
                if (IronSource.isISDemandOnlyInterstitialReady(mInstanceId)) {
                    IronSource.showISDemandOnlyInterstitial(mInstanceId);
                } else {
                    showFailed();
                }
            } else {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                } else {
                    showFailed();
                }
            }
        } else {
            showFailed();

        }
    }

    @Override
    public void stopAds() {
        mEnabled = false;
    }

    @Override
    public boolean cacheAd() {
        // This returns true when no ad key is set or an ad is already ready. It is false only if
        // the load call throws. Load results arrive later through the listeners.
        boolean result = true;

        if (mAdKey != null) {
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            // Consent is set again before every load so that later changes in the consent
            // instructor are applied.
            IronSource.setConsent(consentInstructor.shouldConsent("ironsource"));

            if (mInstanceId != null) {
                if (!IronSource.isISDemandOnlyInterstitialReady(mInstanceId)) {
                    try {
                        IronSource.loadISDemandOnlyInterstitial(mInstanceId);
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        result = false;
                    }
                }
            } else {
                if (!IronSource.isInterstitialReady()) {
                    try {
                        IronSource.loadInterstitial();
                    } catch (Exception e) {
                        Log.v(TAG, "Exception " + e.toString());
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "ironsource";
    }

    /**
     * Setup order matters: mInstanceId must be parsed before init, because it selects the
     * demand-only or standard init.
     */
    private IronSourceAdsProviders(final Activity activity, String adKey, LocationInternalDelegate delegate, JSONObject extraValues) {
        Log.v(TAG, "interstitial create IronSourceAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;
        mEnabled = true;


        mAdKey = adKey;
        // The advertiser id is fetched off the main thread. An empty result falls back to the
        // literal "userId".
        AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return IronSource.getAdvertiserId(mActivity);
            }

            @Override
            protected void onPostExecute(String ironSourceId) {
                mUserId = TextUtils.isEmpty(ironSourceId) ? "userId" : ironSourceId;
            }
        };
        // The task finishes asynchronously, so mUserId is normally still null when setUserId runs
        // below. The fetched id is only stored in the field afterwards.
        task.execute();


        if (extraValues != null) {
            try {
                if (extraValues.has("instanceId")) {
                    mInstanceId = extraValues.getString("instanceId");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
            }
        }

        try {


            // Both listener kinds are registered regardless of mode. Only the one matching the
            // chosen init mode receives events.
            IronSource.setISDemandOnlyInterstitialListener(new ISDemandOnlyInterstitialListener() {
                /**
                 Invoked when the interstitial ad has successfully loaded.
                 @param instanceId - String - instance id of the interstitial ad.
                 */
                @Override
                public void onInterstitialAdReady(String instanceId) {
                    Log.v(TAG, "onInterstitialAdReady " + mInstanceId);
                    // The location argument is null in every delegate callback. The provider
                    // itself identifies the source.
                    mDelegate.onLocationLoaded(null, IronSourceAdsProviders.this);
                }

                /**
                 Invoked when the Interstitial Ad Unit has failed to load.
                 @param ironSourceError - IronSourceError - the reason for the load failure.
                 @param instanceId      - String - instance id of the interstitial ad.
                 */
                @Override
                public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdLoadFailed " + ironSourceError.toString());
                    // All ironSource load errors are collapsed into one generic core error code,
                    // and the details are only logged.
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, IronSourceAdsProviders.this);
                }

                /**
                 Invoked when the Interstitial Ad Unit is opened.
                 @param instanceId - String - instance id of the interstitial ad.
                 */
                @Override
                public void onInterstitialAdOpened(String instanceId) {
                    Log.v(TAG, "onInterstitialAdOpened");
                    mDelegate.onShown(null, IronSourceAdsProviders.this);
                }

                /**
                 Invoked when the interstitial ad closed and the user goes back to the application screen.
                 @param instanceId - String - instance id of the interstitial ad.
                 */
                @Override
                public void onInterstitialAdClosed(String instanceId) {
                    Log.v(TAG, "onInterstitialAdClosed");
                    mDelegate.onClosed(null, IronSourceAdsProviders.this);
                }

                /**
                 Invoked when the ad fails to show.
                 @param instanceId      - String - instance id of the interstitial ad.
                 @param ironSourceError - IronSourceError - An object which represents the reason of showInterstitial failure.
                 */
                @Override
                public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdShowFailed " + ironSourceError.toString());
                    mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                }

                /**
                 Invoked when the end user clicked on the interstitial ad, for supported networks only.
                 @param instanceId - String - instance id of the interstitial ad.
                 */
                @Override
                public void onInterstitialAdClicked(String instanceId) {
                    Log.v(TAG, "onInterstitialAdClicked");
                    mDelegate.onClicked(null, IronSourceAdsProviders.this);
                }
            });

            IronSource.setInterstitialListener(new InterstitialListener() {
                /**
                 * Invoked when Interstitial Ad is ready to be shown after load function was called.
                 */
                @Override
                public void onInterstitialAdReady() {
                    Log.v(TAG, "onInterstitialAdReady");
                    mDelegate.onLocationLoaded(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when there is no Interstitial Ad available after calling load function.
                 * @param ironSourceError - IronSourceError object which represents the reason of 'loadInterstitial' failure.
                 */
                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdLoadFailed " + ironSourceError.toString());
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when the Interstitial Ad Unit is opened
                 */
                @Override
                public void onInterstitialAdOpened() {
                    // In standard mode, shown is reported from onInterstitialAdShowSucceeded
                    // instead of here, so the delegate sees onShown once.
                    Log.v(TAG, "onInterstitialAdOpened");
                }

                /**
                 * Invoked when the interstitial ad closed and the user went back to the application screen.
                 */
                @Override
                public void onInterstitialAdClosed() {
                    Log.v(TAG, "onInterstitialAdClosed");
                    mDelegate.onClosed(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked right before the Interstitial screen is about to open.
                 */
                @Override
                public void onInterstitialAdShowSucceeded() {
                    Log.v(TAG, "onInterstitialAdShowSucceeded");
                    mDelegate.onShown(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when the ad fails to show.
                 *
                 * @param ironSourceError - An object which represents the reason of showInterstitial failure.
                 */
                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    Log.v(TAG, "onInterstitialAdShowFailed " + ironSourceError.toString());
                    mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                }

                /**
                 * Invoked when the end user clicked on the interstitial ad.
                 */
                @Override
                public void onInterstitialAdClicked() {
                    Log.v(TAG, "onInterstitialAdClicked");
                    mDelegate.onClicked(null, IronSourceAdsProviders.this);
                }
            });

            IronSource.setUserId(mUserId);
            if (mInstanceId != null) {
                IronSource.initISDemandOnly(mActivity, adKey, IronSource.AD_UNIT.INTERSTITIAL);
            } else {
                IronSource.init(mActivity, adKey);
            }
        } catch (Exception e) {
            // An exception during listener setup or init is only logged. The provider stays
            // enabled, so later calls still reach IronSource.
            mEnabled = true;
            Log.v(TAG, "Exception " + e.toString());

        }

    }

    void showFailed()
    {
        // The failure is posted to the UI thread, so the delegate always receives onShowFailed
        // asynchronously, even when show() was called on the main thread.
        if (mActivity!=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "interstitial onShowFailed");
                    if (mDelegate != null) {
                        mDelegate.onShowFailed(null, IronSourceAdsProviders.this);
                    }
                }
            });
        }
    }

    /**
     * This applies the current "ironsource" consent without needing an instance. The activity
     * parameter is not used.
     */
    public static void setConsent(Activity activity)
    {
        ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
        IronSource.setConsent(consentInstructor.shouldConsent("ironsource"));
    }


}
