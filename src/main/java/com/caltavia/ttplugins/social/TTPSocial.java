/*
 * Connects game code to Google Play Games achievements and leaderboards, and reports results to
 * Unity as messages. The constructor takes the activity, the play-games wrapper, an optional Unity
 * messenger and the "social" configuration from the service map. It registers this object as a
 * sign-in listener, then indexes the configured achievements and leaderboards by game id and by
 * Google id. The achievement and leaderboard clients are created only when onSignInSuccess
 * receives a GoogleSignInAccount. Show requests made while signed out set a pending flag and start
 * a forced sign-in, and a failed sign-in clears those flags and notifies Unity.
 */
package com.caltavia.ttplugins.social;

import android.app.Activity;
import android.os.Parcelable;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.social.unity.UnityMessageSender;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPSocial implements Social, TTPService, GooglePlayGames.TTPSignInListener{

    public final Activity activity;
    public final GooglePlayGames googlePlayGames;
    public UnityMessageSender unityMessageSender;

    /**
     * Each configured entry goes into both maps, so callers may pass either id; if the
     * configuration repeats an id, only the last entry is kept.
     */
    public final HashMap<String, AchievementInfo> achievementsById;
    public final HashMap<String, AchievementInfo> achievementsByGoogleId;
    public final HashMap<String, LeaderboardInfo> leaderboardsById;
    public final HashMap<String, LeaderboardInfo> leaderboardsByGoogleId;

    /**
     * Null until the first successful sign-in with a GoogleSignInAccount, and replaced on each
     * later success.
     */
    public AchievementsClient achievementsClient;

    public LeaderboardsClient leaderboardsClient;

    /**
     * Set together with pendingLeaderboardId when showLeaderboard has to start a sign-in, and
     * cleared by onSignInFail.
     */
    public boolean leaderboardPending;

    public boolean achievementsPending;
    public String pendingLeaderboardId;

    public final JSONObject configuration;

    public TTPSocial(TTPServiceManager.ServiceMap services, JSONObject parameters) {
        TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        activity = appInfo.getActivity();

        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleListener());

        googlePlayGames = services.getService(GooglePlayGames.class);

        googlePlayGames.addGoogleSignInListener(this, false);

        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        // Without a messenger the sender stays null, and every Unity notification below is
        // skipped.
        if (unityMessenger != null) {
            unityMessageSender = new UnityMessageSender(unityMessenger);
        }

        TTPConfiguration ttpConfiguration = services.getService(TTPConfiguration.class);
        configuration = ttpConfiguration.getConfiguration("social");

        achievementsById = new HashMap<>();
        achievementsByGoogleId = new HashMap<>();
        // A JSONException, such as a missing "achievements" array or a malformed entry, ends the
        // loop and is only logged; entries indexed before it are kept, and the constructor goes on
        // to the leaderboards.
        try {
            JSONArray jsonArray = configuration.getJSONArray("achievements");
            for (int i = 0; i < jsonArray.length(); ++i) {
                AchievementInfo ai = new AchievementInfo(jsonArray.getJSONObject(i));
                achievementsById.put(ai.gameId, ai);
                achievementsByGoogleId.put(ai.googleId, ai);
            }
        } catch (JSONException e) {
            Log.e("TTPSocial", "setupAchievements", e);
        }

        leaderboardsById = new HashMap<>();
        leaderboardsByGoogleId = new HashMap<>();

        try {
            JSONArray jsonArray = configuration.getJSONArray("leaderboards");
            for (int i = 0; i < jsonArray.length(); ++i) {
                LeaderboardInfo li = new LeaderboardInfo(jsonArray.getJSONObject(i));
                leaderboardsById.put(li.gameId, li);
                leaderboardsByGoogleId.put(li.googleId, li);
            }
        } catch (JSONException e) {
            Log.e("TTPSocial", "setupLeaderboards", e);
        }
    }

    /**
     * Static helper for failure handlers: only an ApiException with one of the two codes below
     * leads to any action, and any other exception or status code is logged at most and then
     * dropped.
     */
    public static void handleSignInRequiredException(TTPSocial social, Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            int statusCode = apiException.getStatusCode();
            Log.w("TTPSocial", "handleSignInRequiredException::statusCode: "+statusCode);
            // 4 is the "sign-in required" status; 26504 always fails without retrying
            if ((statusCode == 4) ||
                    (statusCode == 26504)) {
                // If the user has already cancelled a sign-in, failure is reported instead of
                // prompting again, so a cancelled user is not shown the sign-in screen a second
                // time.
                if (social.googlePlayGames.signInWasCanceled() || statusCode == 26504) {
                    social.onSignInFail();
                } else {
                    social.googlePlayGames.signIn(true);
                }
            }
        }
    }

    public void resetAllAchievements() {
    }

    /**
     * Builds a JSON array string with one object per configured achievement; the order follows
     * HashMap iteration, and an empty configuration gives "[]".
     */
    public String getAllAchievements() {
        JSONArray jsonArray = new JSONArray();
        for (AchievementInfo ai :
                achievementsById.values()) {
            try {
                JSONObject object = new JSONObject();
                object.put("description", ai.description);
                object.put("googleId", ai.googleId);
                object.put("gameId", ai.gameId);
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray.toString();
    }

    /**
     * Returns "" both for an unknown id and on a JSON error, so callers cannot tell the two apart;
     * lookup here uses only the game id, unlike reportProgress.
     */
    public String getAchievementInfo(String achievementId) {
        if (achievementsById != null && achievementsById.containsKey(achievementId)) {
            try {
                AchievementInfo ai = achievementsById.get(achievementId);
                JSONObject j = new JSONObject();
                j.put("description", ai.description);
                j.put("googleId", ai.googleId);
                j.put("gameId", ai.gameId);
                return j.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }

    @Override
    public boolean isSignedIn() {
        return googlePlayGames.isSignedIn();
    }

    @Override
    public void reportProgress(String ID, double progress) {
        // Does nothing when Play Games is disabled or the user is signed out, and the progress is
        // not queued for later.
        if(!googlePlayGames.enabled() || !isSignedIn()) return;

        Log.d("TTPSocial", "reportProgress::achievementID: "+ID+" progress: "+progress);

        // Game ids are tried first, then Google ids; an id that matches neither is ignored.
        AchievementInfo ai = achievementsById.get(ID);

        if (ai == null) {
            ai = achievementsByGoogleId.get(ID);
        }
        if (ai != null) {
            if (ai.incremental) {
                // Progress is a percentage turned into whole steps: with totalSteps 10, a progress
                // of 55 gives round(5.5) = 6, and if currentSteps is 4, inc is 2 and the local
                // count becomes 6.
                int steps = (int)Math.round(progress * ai.totalSteps / 100.0);
                // The increment is relative to the local step count, which starts from
                // configuration and is not refreshed by this method. Progress that does not rise
                // sends nothing.
                int inc = steps - ai.currentSteps;
                if (inc > 0) {
                    achievementsClient.increment(ai.googleId, inc);
                    ai.currentSteps += inc;
                }
            } else {
                // A non-incremental achievement unlocks only at 100 percent or more, and lower
                // values are dropped.
                if (progress >= 100.0) {
                    achievementsClient.unlock(ai.googleId);
                }
            }
        }
    }

    @Override
    public void setPlayerScore(long score, String ID) {
        if(!googlePlayGames.enabled() || !isSignedIn()) return;

        Log.d("TTPSocial", "setPlayerScore::leaderboardId: "+ID+" score: "+score);
        LeaderboardInfo li = leaderboardsById.get(ID);
        if (li == null) {
            li = leaderboardsByGoogleId.get(ID);
        }
        // Unknown ids are ignored; the score is always submitted under the configured Google id.
        if (li != null) {
            leaderboardsClient.submitScore(li.googleId, score);
        }
    }

    @Override
    public void showAchievements() {
        if(!googlePlayGames.enabled()) return;

        Log.d("TTPSocial", "showAchievements: ");
        // The request is kept only as a flag, and a forced sign-in is started through signIn.
        if(!isSignedIn())
        {
            achievementsPending = true;
            signIn(true);
            return;
        }

        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new AchievementsIntentSuccessListener(this))
                .addOnFailureListener(new AchievementsIntentFailureListener(this));
    }

    @Override
    public void showLeaderboard(String ID) {
        if(!googlePlayGames.enabled()) return;

        Log.d("TTPSocial", "showLeaderboard::leaderboardId: "+ID);

        if(!isSignedIn())
        {
            leaderboardPending = true;
            pendingLeaderboardId = ID;
            signIn(true);
            return;
        }

        // A null or unknown id falls through to the all-leaderboards screen instead of failing.
        LeaderboardInfo li = null;
        if(ID != null) {
            li = leaderboardsById.get(ID);
            if (li == null) {
                li = leaderboardsByGoogleId.get(ID);
            }
        }

        LeaderboardIntentSuccessListener successListener = new LeaderboardIntentSuccessListener(this);
        LeaderboardIntentFailureListener failureListener = new LeaderboardIntentFailureListener(this);

        if (li != null) {
            leaderboardsClient.getLeaderboardIntent(li.googleId)
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        } else {
            leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        }
    }

    @Override
    public void signIn(boolean force) {
        Log.d("TTPSocial", "signIn::force: "+force);

        // When Play Games is disabled, Unity gets the same fail message as after a failed sign-in,
        // so its callback still fires.
        if (!googlePlayGames.enabled()) {
            if (unityMessageSender != null) {
                unityMessageSender.messenger.unitySendMessage("OnSocialSignInFail", "");
            }
            return;
        }

        // A user who is already signed in gets the success message at once, without going through
        // googlePlayGames.
        if (!isSignedIn()) {
            googlePlayGames.signIn(force);
        } else {
            if (unityMessageSender != null) {
                unityMessageSender.messenger.unitySendMessage("OnSocialSignInSuccess", "");
            }
        }
    }

    @Override
    public void signOut() {
        // No Unity message is sent here; onSignOut sends OnSocialSignOut when the wrapper reports
        // the sign-out.
        googlePlayGames.signOut();
    }

    @Override
    public boolean shouldShowSignInButton() {
        Log.d("TTPSocial", "shouldShowSignInButton: ");
        return googlePlayGames.enabled();
    }

    @Override
    public void onSignInSuccess(Parcelable r) {
        Log.d("TTPSocial", "onSignInSuccess: ");

        // Other Parcelable types are ignored, so no clients are created and no achievements are
        // loaded.
        if(r instanceof GoogleSignInAccount)
        {
            GoogleSignInAccount account = (GoogleSignInAccount) r;
            achievementsClient = Games.getAchievementsClient(activity, account);
            leaderboardsClient = Games.getLeaderboardsClient(activity, account);

            Log.d("TTPSocial", "requestAchievements: ");
            // load(true) asks for fresh data instead of cached data, and the results go to the
            // load listeners, which receive this instance.
            achievementsClient.load(true)
                    .addOnSuccessListener(new AchievementsLoadSuccessListener(this))
                    .addOnFailureListener(new AchievementsLoadFailureListener(this));
        }
    }

    @Override
    public void onSignInFail() {
        Log.d("TTPSocial", "onSignInFail: ");
        // Drops any show request that was waiting on this sign-in.
        if (achievementsPending) {
            achievementsPending = false;
        }

        if (leaderboardPending) {
            leaderboardPending = false;
        }

        if (unityMessageSender != null) {
            unityMessageSender.messenger.unitySendMessage("OnSocialSignInFail", "");
        }
    }

    @Override
    public void onSignOut() {
        if (unityMessageSender != null) {
            unityMessageSender.messenger.unitySendMessage("OnSocialSignOut", "");
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.83");
    }
}
