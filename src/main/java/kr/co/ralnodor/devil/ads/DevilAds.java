/*
 * Wraps Google Mobile Ads for script code. loadAds fetches either an interstitial or a rewarded
 * interstitial into a field of the shared singleton, and a later showAds displays whichever one is
 * held. Results go back through DevilAdsCallback as a JSONObject whose boolean "r" tells success.
 * init must run first, because loads and banners use the stored static Context. When isDebug finds
 * the app was not installed by one of three store packages, every load and banner swaps in a fixed
 * unit id. showAds clears each ad's field after showing it, so a loaded ad is shown at most once.
 */
package kr.co.ralnodor.devil.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilAds {
    /**
     * Receives each load or show result. "r" is present in every result; "msg" is added on load or
     * show failure, and "reward"/"rewardType" on rewarded success.
     */
    public interface DevilAdsCallback {
        void onComplete(JSONObject res);
    }
    /**
     * Lazily created singleton. The context is the one handed to init and is shared by every load
     * and banner.
     */
    private static DevilAds instance = null;
    private static Context context = null;
    /**
     * Creates the instance on first use and re-runs init with the stored context, so an earlier
     * init call is what supplies a usable Context.
     */
    public static DevilAds getInstance() {
        if(instance == null) {
            instance = new DevilAds();
            init(context);
        }
        return instance;
    }

    /**
     * Stores the context for later loads and starts the Mobile Ads SDK. The completion listener
     * ignores the status, and nothing waits for it.
     */
    public static void init(Context context) {
        DevilAds.context = context;

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Any type other than "interstitial", including a missing one (optString gives ""), takes the
     * rewarded path.
     */
    public void loadAds(JSONObject option, final DevilAdsCallback callback) {
        String unitId = option.optString("adUnitId");
        String type = option.optString("type");
        if("interstitial".equals(type)) {
            loadFullAds(unitId, callback);
        }
        else {
            loadRewardAds(unitId, callback);
        }
    }

    /**
     * Loads an interstitial into mInterstitialAd, replacing any one still held, and reports only
     * the load outcome to callback. The outcome of showing it goes to fullScreenShowAdCallback,
     * which showAds sets later.
     */
    public void loadFullAds(String unitId, final DevilAdsCallback callback) {
        // Outside the three recognized stores, the caller's unit id is replaced by a fixed one.
        if(isDebug(JevilInstance.getCurrentInstance().getActivity().getApplicationContext())) {
            unitId = "ca-app-pub-3940256099942544/1033173712";
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, unitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                // This handler is attached at load time but reads fullScreenShowAdCallback only
                // when the ad closes or fails, so it reaches whichever callback the latest showAds
                // stored.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        if(fullScreenShowAdCallback != null) {
                            try {
                                fullScreenShowAdCallback.onComplete(new JSONObject().put("r", true));
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                            // Cleared after firing so the same caller is not reported to twice.
                            fullScreenShowAdCallback = null;
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        if(fullScreenShowAdCallback != null) {
                            try {
                                fullScreenShowAdCallback.onComplete(new JSONObject().put("r", false).put("msg", adError.getMessage()));
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                            fullScreenShowAdCallback = null;
                        }
                    }
                });
                try {
                    callback.onComplete(new JSONObject().put("r", true));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                try {
                    callback.onComplete(new JSONObject().put("r", false).put("msg", loadAdError.getMessage()));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
                // A failed load drops any interstitial loaded earlier, so showAds falls through to
                // a held rewarded ad or reports false.
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Loads a rewarded interstitial into mRewardedAd. On success it reports the reward the ad
     * offers before anything is shown, e.g. {"r":true,"reward":10,"rewardType":"coins"} for an ad
     * configured that way.
     */
    public void loadRewardAds(String unitId, final DevilAdsCallback callback) {
        if(isDebug(JevilInstance.getCurrentInstance().getActivity().getApplicationContext())) {
            unitId = "ca-app-pub-3940256099942544/5224354917";
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedInterstitialAd.load(context, unitId, adRequest, new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Cleared before reporting so showAds cannot pick up an older rewarded ad after
                // this failure.
                mRewardedAd = null;
                try {
                    callback.onComplete(new JSONObject().put("r", false).put("msg", loadAdError.getMessage()));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
                mRewardedAd = rewardedAd;
                try {
                    int reward = rewardedAd.getRewardItem().getAmount();
                    String rewardType = rewardedAd.getRewardItem().getType();
                    callback.onComplete(new JSONObject().put("r", true).put("reward", reward).put("rewardType", rewardType));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }


    /**
     * Set by showAds for an interstitial and consumed by that ad's dismiss or failure handler.
     */
    DevilAdsCallback fullScreenShowAdCallback;
    private InterstitialAd mInterstitialAd;
    private RewardedInterstitialAd mRewardedAd;
    /**
     * The interstitial takes priority: if both kinds are loaded, the rewarded one stays held for
     * the next call. The option argument is not read.
     */
    public void showAds(JSONObject option, final DevilAdsCallback callback) {
        try {
            if (mInterstitialAd != null) {
                // Stored before show so the dismiss/fail handler installed at load time finds it.
                fullScreenShowAdCallback = callback;
                mInterstitialAd.show(JevilInstance.getCurrentInstance().getActivity());
                mInterstitialAd = null;
            } else if (mRewardedAd != null) {
                Activity activityContext = JevilInstance.getCurrentInstance().getActivity();
                // For a rewarded ad, the callback is invoked only from onUserEarnedReward, with
                // the amount and type actually earned.
                mRewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        try {
                            int reward = rewardItem.getAmount();
                            String rewardType = rewardItem.getType();
                            callback.onComplete(new JSONObject().put("r", true).put("reward", reward).put("rewardType", rewardType));
                        }
                        catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
                mRewardedAd = null;
            }
            else {
                // Nothing is loaded, so it reports {"r":false} with no "msg".
                callback.onComplete(new JSONObject().put("r", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a standard BANNER AdView on the shared context and starts loading at once. The view
     * is returned before the ad arrives, and load results are not observed here.
     */
    public View createBanner(String unitId) {
        if(isDebug(JevilInstance.getCurrentInstance().getActivity().getApplicationContext())) {
            unitId = "ca-app-pub-3940256099942544/9214589741";
        }
        AdView ad = new AdView(context);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(unitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
        return ad;
    }

    /**
     * Reads the installer package: the initiating package from getInstallSourceInfo on API 30+,
     * and getInstallerPackageName below that. Returns false only for the three store packages
     * checked. Any other installer, and null, yields true.
     */
    public static boolean isDebug(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String installer = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// api가 30 보다 높거나 같으면
                InstallSourceInfo installSourceInfo;
                installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installer = installSourceInfo.getInitiatingPackageName();
            }
            else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {}
        if ("com.android.vending".equals(installer)) {
            // 구글 플레이
            return false;
        } else if ("com.sec.android.app.samsungapps".equals(installer)) {
            // 삼성 스토어
            return false;
        } else if ("com.amazon.venezia".equals(installer)) {
            // 아마존 마켓
            return false;
        }
        if (installer == null || installer.isEmpty()) {
            return true;
        }
        return true;
    }
}
