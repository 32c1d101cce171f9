/*
 * Wraps a MoPub banner behind the AdsProviders interface. The constructor starts MoPub SDK
 * initialization, applies the ConsentInstructor's decision once it finishes, and builds a
 * MoPubView that fills its parent and does not refresh by itself. createAdView stores the
 * delegate, places the view in a new container and picks the banner size; the listener and the
 * offline path in requestAd report through that delegate, so createAdView has to run before them.
 * requestAd starts a load, and the listener forwards loaded, failed and clicked events. A
 * lifecycle hook destroys the view when the app is destroyed.
 */
package com.privotec.publishingsdk.adsproviders.mopub;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class MoPubAdsProviders implements AdsProviders {

    private static final String TAG = MoPubAdsProviders.class.getSimpleName();
    private final Activity mActivity;
    private final String mOrientation;

    /**
     * The ad unit id used both for the SDK configuration and for the view; setAdKey replaces it on
     * the existing view.
     */
    private String mAdKey;
    private MoPubView mMoPubView;
    private AdsProvidersDelegate mDelegate;

    /**
     * Width and height stay 0 until createAdView sets them from the banner size class.
     */
    private int mWidth;
    private int mHeight;

    public MoPubAdsProviders(Activity activity, String adKey, String orientation) {
        // The destroy hook is registered before any field is assigned; it checks mMoPubView for
        // null because the view does not exist until later in this constructor.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                if (mMoPubView != null)
                    mMoPubView.destroy();
            }
        });
        mActivity = activity;
        mOrientation = orientation;
        mAdKey = adKey;

        // The same key is used as the SDK configuration id and as the view's ad unit id.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mAdKey).build();

        MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Consent is applied only after initialization finishes; if no personal info
                // manager is available, consent is left unchanged.
                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                if (personalInfoManager != null) {
                    boolean shouldConsent = consent.shouldConsent("mopub");
                    if (shouldConsent) {
                        personalInfoManager.grantConsent();
                    } else {
                        personalInfoManager.revokeConsent();
                    }
                }
            }
        });

        mMoPubView = new MoPubView(activity);
        mMoPubView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mMoPubView.setAdUnitId(mAdKey);
        // With auto-refresh off, a new banner loads only when requestAd calls loadAd.
        mMoPubView.setAutorefreshEnabled(false);
        mMoPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.v(TAG, "onBannerLoaded");
                // mDelegate is assigned only in createAdView, so this callback and the two below
                // depend on that call having happened.
                mDelegate.requestCompleted();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.v(TAG, "onBannerFailed");
                mDelegate.requestFailed();
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                Log.v(TAG, "onBannerClicked");
                mDelegate.bannerTapped();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void requestAd() {
        // With no network, failure is reported on a separate thread and no load is started.
        if (!Utils.isNetworkAvailable(mActivity)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDelegate.requestFailed();

                }
            }).start();
            return;

        }
        if(mMoPubView != null)
            mMoPubView.loadAd();
    }

    @Override
    public void setAdKey(String adKey, String extra) {
        mAdKey = adKey;
        mMoPubView.setAdUnitId(mAdKey);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;

        RelativeLayout content = new RelativeLayout(mActivity);
        content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The view is the single MoPubView built in the constructor, so every container returned
        // here wraps that same instance.
        content.addView(mMoPubView);

        // The default branch comes first but catches any size other than Medium or Large. For
        // example, a small size class gives 320x50, Medium gives 480x60, and Large gives 720x90.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            default:
                mWidth = 320;
                mHeight = 50;
                break;
            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;
        }

        return content;
    }

    /**
     * Can be called at any time to re-apply the instructor's "mopub" decision to the SDK's
     * personal info manager; the activity argument is not read.
     */
    public static void setConsent(Activity activity) {
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        if (personalInfoManager != null) {
            boolean shouldConsent = consent.shouldConsent("mopub");
            // Consent is granted when the instructor allows it and the status is not already
            // EXPLICIT_YES, kept when it is, and revoked when the instructor does not allow it.
            if (shouldConsent && !personalInfoManager.getPersonalInfoConsentStatus().equals(ConsentStatus.EXPLICIT_YES)) {
                personalInfoManager.grantConsent();
            } else if (!shouldConsent) {
                personalInfoManager.revokeConsent();
            }
        }
    }
}
