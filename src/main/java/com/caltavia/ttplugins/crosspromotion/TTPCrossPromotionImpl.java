/*
 * Manages one Chartboost interstitial at the "sessionStart" location, tracked in adState as 1
 * NotCached, 2 Cached, 3 Caching or 4 Showing. The constructor reads ids from local configuration
 * and either starts the SDK at once or waits for onRemoteConfigReady to replace the ids and start
 * it. SDK delegate callbacks move adState and fan events out to listeners, one of which forwards
 * to PopupMgr. handleCaching is where a new ad is requested; it runs after initialization, consent
 * and no-ads changes, a dismissal and, after a delay, a failed load. Consent reaches Chartboost
 * through applyConsent, which skips repeats using a shared holder.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.crosspromotion.android.AndroidCrossPromotionListener;
import com.caltavia.ttplugins.crosspromotion.unity.UnityCrossPromotionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPCrossPromotionImpl extends ChartboostDelegate implements CrossPromotion, PrivacySettings.Listener,
        TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener {
    /**
     * Sent as the "inHouse" field of the adShow event.
     */
    public static final int ZERO = 0;
    public Activity activity;
    public Analytics analytics;
    public TTPAppInfo appInfo;
    /**
     * Set when an ad is displayed and cleared on the first click, so at most one click per display
     * is logged and relayed.
     */
    public boolean awaitingClick;
    /**
     * While true, handleCaching requests nothing; onRemoteConfigReady clears it.
     */
    public boolean awaitingRemoteConfig;
    public String chartboostAppId;
    public String chartboostSignature;
    /**
     * Set only by didInitialize; until then handleCaching only logs.
     */
    public boolean chartboostInitialized = false;
    public PrivacySettings privacySettings;
    /**
     * Read and written under this object's lock; 1 NotCached, 2 Cached, 3 Caching, 4 Showing,
     * matching the names handleCaching logs.
     */
    public int adState;
    /**
     * Starts true in the constructor; remote config can turn it off, which prevents both SDK start
     * and caching.
     */
    public boolean adsEnabled;
    /**
     * When true, isReady is false and cached ads are not announced to listeners.
     */
    public boolean adsRemoved;
    /**
     * handleCaching requests an ad only while this is true.
     */
    public boolean cachingAllowed;
    public PopupMgr popupMgr;
    /**
     * While true, handleCaching requests nothing and a failed load schedules no retry timer.
     */
    public boolean paused;
    /**
     * Every delegate callback that notifies listeners iterates this list in order.
     */
    public ArrayList<CrossPromotionEventListener> listeners;
    /**
     * Last location given to show; analytics events use "NA" while it is null.
     */
    public String location;
    /**
     * A retry timer is created only while this is null.
     */
    public Timer retryTimer;
    public TTPSessionMgr sessionMgr;

    /**
     * Requests a new interstitial only when every gate passes: SDK initialized, consent known, ads
     * not removed, not paused, caching allowed, state NotCached, remote config not pending and ads
     * enabled. The delegate callbacks then move the state on from Caching.
     */
    public final void handleCaching() {
        String status = null;
        Log.d("TTPCrossPromotionImpl", "handleCaching: isChartboostInitialized=" + this.chartboostInitialized);
        if (!this.chartboostInitialized) {
            Log.d("TTPCrossPromotionImpl", "handleCaching: chartboost not initialized");
        } else {
            int adStatus;
            // The state is read under the lock only to produce the log label; the later checks use
            // this local copy.
            synchronized(this) {
                adStatus = this.adState;
                switch(adStatus) {
                    case 1:
                        status = "NotCached";
                        break;
                    case 2:
                        status = "Cached";
                        break;
                    case 3:
                        status = "Caching";
                        break;
                    case 4:
                        status = "Showing";
                        break;
                    default:
                        status = "null";
                        break;
                }
            }

            Log.d("TTPCrossPromotionImpl", "handleCaching: status=" + status);
            PrivacySettings privacySettings = this.privacySettings;
            // A missing PrivacySettings service counts as consent being known, so caching is not
            // delayed.
            if (privacySettings != null && privacySettings.getConsent() == ConsentType.UNKNOWN) {
                Log.d("TTPCrossPromotionImpl", "handleCaching - no consent yet, delaying caching.");
            } else if (!this.adsRemoved && !this.paused && this.cachingAllowed && adStatus == 1 && !this.awaitingRemoteConfig && this.adsEnabled) {
                Log.d("TTPCrossPromotionImpl", "cacheAd: ");
                // Marking Caching before the request makes further calls fail the adStatus == 1
                // gate until a delegate callback sets the state again.
                this.adState = 3;
                if (TextUtils.isEmpty(this.chartboostAppId) || TextUtils.isEmpty(this.chartboostSignature)) {
                    Log.d("TTPCrossPromotionImpl", "cacheAd: Missing chartboost appId or signature - ad will not load");
                } else if (!Chartboost.hasInterstitial("sessionStart")) {
                    Log.d("TTPCrossPromotionImpl", "cacheAd: caching...");
                    Chartboost.cacheInterstitial("sessionStart");
                    // Turns off the SDK's automatic caching, so new ads come only from requests
                    // made here.
                    Chartboost.setAutoCacheAds(false);
                } else {
                    Log.d("TTPCrossPromotionImpl", "cacheAd: chartboost already has cached");
                    this.adState = 2;
                }
            }
        }
    }

    /**
     * Starts the SDK only when both appId and signature are non-empty; otherwise nothing happens
     * and handleCaching stays idle because didInitialize never fires.
     */
    public final void initChartboost() {
        Log.d("TTPCrossPromotionImpl", "initChartboost: appId=" + this.chartboostAppId + " appSignature=" + this.chartboostSignature);
        if (!TextUtils.isEmpty(this.chartboostAppId) && !TextUtils.isEmpty(this.chartboostSignature)) {
            // The delegate is set before start so didInitialize and later callbacks reach this
            // object, and consent is applied before start so the SDK has it from the first
            // request.
            Chartboost.setDelegate(this);
            this.applyConsent();
            Chartboost.startWithAppId(this.activity, this.chartboostAppId, this.chartboostSignature);
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        } else {
            Log.d("TTPCrossPromotionImpl", "initChartboost: not initialized: key is empty");
        }

    }

    /**
     * Forwards consent to Chartboost as a yes/no behavioral flag. Nothing is sent while consent is
     * UNKNOWN or the user is in a CCPA jurisdiction. Consent counts as given when there is no
     * PrivacySettings service or the consent is NE or PA; any other value, such as UA, sends
     * NO_BEHAVIORAL.
     */
    public final void applyConsent() {
        Log.d("TTPCrossPromotionImpl", "setConsent: ");
        ConsentType consentType = ConsentType.NE;
        boolean consentState = false;
        PrivacySettings privacySettings = this.privacySettings;
        if (privacySettings == null || privacySettings.getConsent() != ConsentType.UNKNOWN) {
            if (privacySettings == null || !privacySettings.isCcpaJurisdiction()) {
                boolean isUA = false;
                if (privacySettings != null && privacySettings.getConsent() == ConsentType.UA) {
                    isUA = true;
                }

                if (privacySettings == null || privacySettings.getConsent() == ConsentType.NE || privacySettings.getConsent() == ConsentType.PA) {
                    consentState = true;
                }

                if (privacySettings != null) {
                    privacySettings.getVersion();
                }

                if (privacySettings != null) {
                    consentType = privacySettings.getConsent();
                }

                // Double-checked creation of the shared holder, so lastConsent is kept across
                // calls and instances.
                if (ConsentHolder.instance == null) {
                    synchronized (ConsentHolder.class) {
                        if (ConsentHolder.instance == null) {
                            ConsentHolder.instance = new ConsentHolder();
                        }
                    }
                }
                ConsentHolder holder = ConsentHolder.instance;
                Activity activity = this.appInfo.getActivity();
                int lastConsent = holder.lastConsent;

                // -1 means no consent has been forwarded yet
                if (lastConsent != -1 && (lastConsent == 1) == consentState) {
                    Log.d("TTPForwardConsentCrossPromotion", "setConsent No need to set consent - consent has not changed.");
                } else {
                    holder.lastConsent = consentState ? 1 : 0;
                    Log.d("TTPForwardConsentCrossPromotion", "setConsetChartboost gotConsent " + (consentState ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
                    Chartboost.setPIDataUseConsent(activity, consentState ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
                }
            } else {
                Log.d("TTPCrossPromotionImpl", "setConsent: ccpa jurisdiction, not needed to set consent");
            }
        } else {
            Log.d("TTPCrossPromotionImpl", "setConsent - no consent yet.");
        }

    }

    /**
     * Ready only when the popup manager is absent or allows an interstitial, ads are not removed,
     * and the state is Cached.
     */
    @Override
    public boolean isReady() {
        return (this.popupMgr == null || this.popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL)) && !this.adsRemoved && this.adState == 2;
    }

    @Override
    public boolean show(String location) {
        Log.d("TTPCrossPromotionImpl", "show: " + location);
        Iterator<CrossPromotionEventListener> iterator = null;
        // The location is stored before the readiness check, so analytics reports this location
        // even when nothing is shown.
        this.location = location;
        if (!this.isReady()) {
            Log.d("TTPCrossPromotionImpl", "show: chartboost is not ready");
            return false;
        } else {
            if (this.popupMgr != null) {
                // The popup manager learns of the request before the SDK is asked, including when
                // the SDK turns out to have no ad.
                this.popupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
            }

            // isReady can say Cached while the SDK has lost the ad. In that case listeners get
            // onShowFailed, the state goes back to NotCached and a new ad is cached.
            if (Chartboost.hasInterstitial("sessionStart")) {
                Chartboost.showInterstitial("sessionStart");
            } else {
                Log.e("TTPCrossPromotionImpl", "show:: chartboost is not loaded yet");
                iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    CrossPromotionEventListener listener = iterator.next();
                    listener.onShowFailed();
                }

                synchronized(this) {
                    this.adState = 1;
                }
                // Called outside the lock, because handleCaching takes the same lock itself.
                this.handleCaching();
                return false;
            }

            // The state is set to 4 and "ad spent" is reported. Only didDismissInterstitial or
            // didFailToLoadInterstitial put it back to 1.
            synchronized(this) {
                this.adState = 4;
            }

            iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                CrossPromotionEventListener listener = iterator.next();
                listener.onAdEvent("ad spent");
            }

            return true;
        }
    }

    /**
     * Consent is re-sent first and caching retried afterwards, because handleCaching postpones
     * caching while consent is UNKNOWN.
     */
    @Override
    public void onConsentUpdate() {
        this.applyConsent();
        this.handleCaching();
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.90");
    }

    /**
     * Maps each known impression error to a fixed message, and any other value to "Unknown Error
     * (NAME)". A null error matches none of the branches and then throws NullPointerException from
     * name().
     */
    public static String describeImpressionError(CBError.CBImpressionError impressionError) {
        if (impressionError == CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE) {
            return "Error downloading assets from Chartboost Server.";
        } else if (impressionError == CBError.CBImpressionError.ERROR_CREATING_VIEW) {
            return "Error while creating views to display Chartboost ads.";
        } else if (impressionError == CBError.CBImpressionError.ERROR_DISPLAYING_VIEW) {
            return "Error when trying to display view.";
        } else if (impressionError == CBError.CBImpressionError.ERROR_PLAYING_VIDEO) {
            return "The Chartboost SDK has encountered an error while attempting to start video content.";
        } else if (impressionError == CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED) {
            return "The Chartboost SDK is set to not show ads during the user’s first-ever session.";
        } else if (impressionError == CBError.CBImpressionError.NO_HOST_ACTIVITY) {
            return "No current activity with Chartboost is properly integrated.";
        } else if (impressionError == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE) {
            return "An impression is already visible or in the process of loading.";
        } else if (impressionError == CBError.CBImpressionError.INTERNAL) {
            return "You enter NULL for your named location string.";
        } else if (impressionError == CBError.CBImpressionError.INVALID_RESPONSE) {
            return "Invalid response from the Chartboost server.";
        } else if (impressionError == CBError.CBImpressionError.NO_AD_FOUND) {
            return "Ad server hasn’t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.";
        } else if (impressionError == CBError.CBImpressionError.SESSION_NOT_STARTED) {
            return "A valid Chartboost session has not been detected.";
        } else if (impressionError == CBError.CBImpressionError.TOO_MANY_CONNECTIONS) {
            return "Too many simultaneous requests made to or from the same named location.";
        } else if (impressionError == CBError.CBImpressionError.VIDEO_ID_MISSING) {
            return "Video URL is missing in response.";
        } else if (impressionError == CBError.CBImpressionError.VIDEO_UNAVAILABLE) {
            return "Video is not available in cache.";
        } else {
            return impressionError == CBError.CBImpressionError.WRONG_ORIENTATION ? "Chartboost sends an interstitial of the wrong orientation to the device." : "Unknown Error (" + impressionError.name() + ")";
        }
    }

    /**
     * The flag makes the first didInitialize trigger caching; repeated calls only log.
     */
    @Override
    public void didInitialize() {
        super.didInitialize();
        Log.d("TTPCrossPromotionImpl", "didInitialize");
        if (!this.chartboostInitialized) {
            Log.d("TTPCrossPromotionImpl", "initChartboostLifecycle: ");
            this.chartboostInitialized = true;
            this.handleCaching();
        }

    }

    /**
     * Resets the state to NotCached so the next handleCaching can request again, and sends
     * listeners the error text as an ad event.
     */
    @Override
    public void didFailToLoadInterstitial(String adLocation, CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(adLocation, error);
        Log.d("TTPCrossPromotionImpl", "didFailToLoadInterstitial: " + describeImpressionError(error));
        synchronized(this) {
            this.adState = 1;
        }

        Iterator<CrossPromotionEventListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            CrossPromotionEventListener listener = iterator.next();
            listener.onAdEvent(describeImpressionError(error));
        }

        // The retry runs 30 seconds later on the Timer's own thread, and only when not paused and
        // no timer exists yet.
        if (!this.paused && this.retryTimer == null) {
            this.retryTimer = new Timer();
            this.retryTimer.schedule(new CacheRetryTask(this), 30000L);
        }

    }

    /**
     * The state becomes Cached even when ads were removed, but listeners hear onCached only while
     * ads are not removed.
     */
    @Override
    public void didCacheInterstitial(String location) {
        super.didCacheInterstitial(location);
        Log.d("TTPCrossPromotionImpl", "didCacheInterstitial: " + location);
        synchronized(this) {
            this.adState = 2;
        }

        if (!this.adsRemoved) {
            Iterator<CrossPromotionEventListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                CrossPromotionEventListener listener = iterator.next();
                listener.onCached();
            }
        }

    }

    /**
     * Only logs; the state reset and close notifications happen in didDismissInterstitial.
     */
    @Override
    public void didCloseInterstitial(String adLocation) {
        super.didCloseInterstitial(adLocation);
        Log.d("TTPCrossPromotionImpl", "didCloseInterstitial: ");
    }

    /**
     * Returns the state to NotCached, logs a close interaction and notifies listeners before
     * scheduling a new cache attempt.
     */
    @Override
    public void didDismissInterstitial(String location) {
        super.didDismissInterstitial(location);
        Log.d("TTPCrossPromotionImpl", "didDismissInterstitial: ");
        synchronized(this) {
            this.adState = 1;
        }

        this.logUiInteraction("Location Manager Pop Ups - Close");
        Iterator<CrossPromotionEventListener> itr = this.listeners.iterator();

        while(itr.hasNext()) {
            CrossPromotionEventListener listener = itr.next();
            listener.onClosed();
        }

        // new Handler() binds to the calling thread's Looper, so the retry runs on that thread one
        // second later.
        Handler handler = new Handler();
        handler.postDelayed(new CacheRetryRunnable(this), 1000L);
    }

    @Override
    public void didClickInterstitial(String adLocation) {
        super.didClickInterstitial(adLocation);
        Log.d("TTPCrossPromotionImpl", "didClickInterstitial: ");
        if (this.awaitingClick) {
            this.awaitingClick = false;
            this.logUiInteraction("Location Manager Pop Ups - Click");
            Iterator<CrossPromotionEventListener> itr = this.listeners.iterator();

            while(itr.hasNext()) {
                CrossPromotionEventListener listener = itr.next();
                listener.onClicked();
            }
        }

    }

    /**
     * Builds the uiInteraction payload; a JSONException is only printed, and the event is still
     * logged with the fields put before it. Nothing is logged without an Analytics service.
     */
    public final void logUiInteraction(String action) {
        JSONObject args = new JSONObject();

        try {
            args.put("UIAction", action);
            args.put("UILocation", this.location != null ? this.location : "NA");
            args.put("UIName", "chartboost");
            args.put("UIType", "Popup");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        if (this.analytics != null) {
            this.analytics.logEvent(1L, "uiInteraction", args, false, true);
        }

    }

    /**
     * Re-arms click tracking, logs an impression interaction and an adShow event, then tells
     * listeners the ad was shown.
     */
    @Override
    public void didDisplayInterstitial(String location) {
        super.willDisplayInterstitial(location);
        Log.d("TTPCrossPromotionImpl", "didDisplayInterstitial: ");
        this.awaitingClick = true;
        this.logUiInteraction("Location Manager Pop Ups - Impression");
        JSONObject eventData = new JSONObject();

        try {
            eventData.put("adProvider", "Chartboost");
            eventData.put("adType", "INTERSTITIAL");
            eventData.put("adStatus", "SHOWN");
            eventData.put("location", this.location != null ? this.location : "NA");
            eventData.put("inHouse", ZERO);
            eventData.put("incentivizedAd", false);
            // sessionMgr is read here without a null check, unlike analytics.
            eventData.put("sessionIndex", this.sessionMgr.getSessionNumber());
            eventData.put("creativeId", "NA");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        if (this.analytics != null) {
            this.analytics.logEvent(3L, "adShow", eventData, false, true);
        }

        Iterator<CrossPromotionEventListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            CrossPromotionEventListener listener = iterator.next();
            listener.onShown();
        }

    }

    /**
     * true tells listeners the service is disabled, and isReady then returns false even if an ad
     * is cached; false resumes caching through handleCaching.
     */
    @Override
    public void noAdsPurchased(boolean flag) {
        this.adsRemoved = flag;
        if (!this.adsRemoved) {
            this.handleCaching();
        } else {
            Log.v("TTPCrossPromotionImpl", "disabling due to noAds purchase");
            Iterator<CrossPromotionEventListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                CrossPromotionEventListener listener = iterator.next();
                listener.onAdEvent("No Ads purchased - disabling CrossPromotion service");
            }
        }

    }

    /**
     * Applies remote settings, clears the remote-config wait and starts the SDK if ads are still
     * enabled. With a null json only the wait is cleared, and the SDK starts with the locally
     * configured ids.
     */
    @Override
    public void onRemoteConfigReady(JSONObject json) {
        Log.d("TTPCrossPromotionImpl", "onRemoteConfigReady: " + json);
        String appId;
        String appSignature;
        if (json != null) {
            // The fallback !adsEnabled leaves the flag unchanged when the key is absent: with
            // adsEnabled true, a missing key yields false and the flag stays true, while
            // "disableAds": true sets it false.
            this.adsEnabled = !json.optBoolean("disableAds", !this.adsEnabled);
            appId = json.optString("chartboostId", null);
            appSignature = json.optString("chartboostSignature", null);
            // The ids are replaced only if at least one key is present, and a missing one becomes
            // null, which then disables ads.
            if (appId != null || appSignature != null) {
                this.chartboostAppId = appId;
                this.chartboostSignature = appSignature;
                // isEmpty short-circuits a null appId before equals is reached; the appId
                // "disable" also turns ads off.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature) || this.chartboostAppId.equals("disable")) {
                    this.adsEnabled = false;
                }
            }

            if (!this.adsEnabled) {
                Log.v("TTPCrossPromotionImpl", "disabling due to remote configuration");
            }
        }

        Log.v("TTPCrossPromotionImpl", "updateConfiguration:: appId=" + this.chartboostAppId + " appSignature=" + this.chartboostSignature);
        // The wait is cleared before initChartboost so that handleCaching, run from didInitialize,
        // is not blocked by it.
        this.awaitingRemoteConfig = false;
        if (this.adsEnabled) {
            this.initChartboost();
        }

    }

    public TTPCrossPromotionImpl() {
    }

    /**
     * Wiring order matters: remote config registration decides whether Chartboost starts here.
     * privacySettings is assigned first, so initChartboost applies the user's consent; listeners
     * are assigned after it.
     */
    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject settings) {
        Log.d("TTPCrossPromotionImpl", "CrossPromotion start.");
        // Ads start enabled; only remote config can disable them.
        this.adsEnabled = true;
        this.sessionMgr = serviceMap.getService(TTPSessionMgr.class);
        this.appInfo = serviceMap.getService(TTPAppInfo.class);
        this.activity = this.appInfo.getActivity();
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject config = configuration.getConfiguration("crossPromotion");
        // Local ids are read first; onRemoteConfigReady may replace them before the SDK starts.
        this.chartboostAppId = config.optString("chartboostId", null);
        this.chartboostSignature = config.optString("chartboostSignature", null);
        // Starting at NotCached lets the first handleCaching after initialization request an ad.
        this.adState = 1;
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleListener(this));
        this.analytics = serviceMap.getService(Analytics.class);
        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        // The wait is entered only when a RemoteConfig service exists and reports itself enabled.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            this.awaitingRemoteConfig = true;
            remoteConfig.addListener(this);
        }

        this.privacySettings = serviceMap.getService(PrivacySettings.class);
        if (!this.awaitingRemoteConfig) {
            this.initChartboost();
        }

        if (this.privacySettings != null) {
            this.privacySettings.addListener(this);
        }

        Billing billing = serviceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // Without a Billing service, ads are treated as not removed.
            this.adsRemoved = billing.isNoAdsItemPurchased();
        } else {
            this.adsRemoved = false;
        }

        this.popupMgr = serviceMap.getService(PopupMgr.class);
        // The first listener targets Unity when a messenger service exists and Android otherwise;
        // PopupForwardListener is always added last.
        this.listeners = new ArrayList<>();
        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            this.listeners.add(new UnityCrossPromotionListener(unityMessenger));
        } else {
            this.listeners.add(new AndroidCrossPromotionListener(this.activity));
        }

        this.listeners.add(new PopupForwardListener(this));
        this.paused = false;
        // Click tracking starts armed, so a click before any display callback is still logged.
        this.awaitingClick = true;
        TTPConnectivityManager connectivityManager = serviceMap.getService(TTPConnectivityManager.class);
        connectivityManager.addListener(new ConnectivityListener(this));
    }
}
