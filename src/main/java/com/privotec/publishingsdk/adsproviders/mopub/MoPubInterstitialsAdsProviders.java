/*
 * Adapts a MoPub interstitial to the InterstitialsAdsProviders interface and reports its events to
 * a LocationInternalDelegate. The constructor posts all MoPub setup to the activity's UI thread:
 * it creates the interstitial, starts SDK initialization with consent applied on finish, and
 * attaches a listener. The listener forwards loaded, failed, shown, clicked and dismissed events
 * with a null location and this provider. mInterstitial stays null until that posted runnable has
 * run, so cacheAd and show rely on it having run first. cacheAd starts a load only when no ad is
 * ready, and show displays the loaded ad.
 */
package com.privotec.publishingsdk.adsproviders.mopub;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONObject;

public class MoPubInterstitialsAdsProviders implements InterstitialsAdsProviders {
	private static final String TAG = MoPubInterstitialsAdsProviders.class.getSimpleName();

	/**
	 * Assigned on the UI thread inside the constructor's runnable; it is null before that runnable
	 * runs.
	 */
	private MoPubInterstitial mInterstitial;
	private final LocationInternalDelegate mDelegate;

	public MoPubInterstitialsAdsProviders(final Activity activity, final String adKey, final LocationInternalDelegate delegate, final JSONObject args) {
		ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
			@Override
			public void onDestroy() {

				if (mInterstitial != null) {
					mInterstitial.destroy();
				}
			}
		});
		this.mDelegate = delegate;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created before SDK initialization is requested, so the listener is attached in
				// the same UI-thread pass.
				mInterstitial = new MoPubInterstitial(activity, adKey);

				SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adKey).build();

				MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
					@Override
					public void onInitializationFinished() {
						PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
						ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
						boolean shouldConsent = consent.shouldConsent("mopub");
						if (personalInfoManager != null) {
							if (shouldConsent) {
								personalInfoManager.grantConsent();
							} else {
								personalInfoManager.revokeConsent();
							}
						}
					}
				});

		        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        MoPubInterstitialsAdsProviders.this.mDelegate.onLocationLoaded(null , MoPubInterstitialsAdsProviders.this);
					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        // The MoPub error code is not passed on; every failure is reported as
                        // PSDK_CORE_BASE_ERROR.
                        MoPubInterstitialsAdsProviders.this.mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MoPubInterstitialsAdsProviders.this);
					}

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {
						MoPubInterstitialsAdsProviders.this.mDelegate.onShown(null, MoPubInterstitialsAdsProviders.this);
					}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {
						 MoPubInterstitialsAdsProviders.this.mDelegate.onClicked(null, MoPubInterstitialsAdsProviders.this);
					}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		                 MoPubInterstitialsAdsProviders.this.mDelegate.onClosed(null, MoPubInterstitialsAdsProviders.this);
					}
		        });
			}
		});
	}

	@Override
	public String getName() {
		return "mopub";
	}


	@Override
	public void show() {
		mInterstitial.show();
	}

	@Override
	public void stopAds() {


	}
	@Override
	public boolean cacheAd() {
		// A ready ad is kept rather than reloaded. The method returns true whether or not a load
		// was started.
		if(!mInterstitial.isReady()) {
			mInterstitial.load();
		}
		return true;
	}
}
