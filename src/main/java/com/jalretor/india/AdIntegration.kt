/*
 * Loads and shows AdMob banner and interstitial ads with a bounded retry scheme, logging each step
 * through logAdMessage. Both loaders carry a retry count that starts at 0. On a load failure they
 * run themselves again on the activity's lifecycleScope after 4000 * 2^retryCount ms, so there are
 * at most three attempts, with waits of 4 s and 8 s. The banner stays hidden until a load
 * succeeds. An interstitial reaches the caller through onLoaded, and showInterstitialAdIfLoaded
 * then shows it and calls onDismissed when the ad closes, fails to show, or was null.
 */
package com.jalretor.india

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import utils.AppLogger

private fun loadBannerAd(activity: AppCompatActivity, adView: AdView, retryCount: Int) {
    activity.logAdMessage("Attempting to load banner ad (Attempt ${retryCount + 1})")
    val adRequest = AdRequest.Builder().build()
    // The listener is replaced on every attempt and captures that attempt's retryCount, so the
    // next failure schedules retryCount + 1.
    adView.adListener = object : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            adView.visibility = View.GONE
            activity.logAdMessage("Banner ad failed to load. Error Code: ${error.code}, Message: ${error.message}")
            // retryCount 0 and 1 retry and 2 stops. After attempt 1 the wait is 4000 * 2^0 = 4000
            // ms, after attempt 2 it is 4000 * 2^1 = 8000 ms, and attempt 3 is the last.
            if (retryCount < 2) {
                val delayMs = 4000L * 2.0.pow(retryCount).toLong()
                activity.logAdMessage("Will retry loading banner in ${delayMs / 1000} seconds.")
                // Because the retry runs in lifecycleScope, a pending retry is cancelled if the
                // activity is destroyed during the delay.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(delayMs)
                    loadBannerAd(activity, adView, retryCount + 1) // Retry on main thread
                }
            } else {
                activity.logAdMessage("Max retries reached for banner ad. Stopping.")
            }
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            adView.visibility = View.VISIBLE
            activity.logAdMessage("Banner ad loaded successfully.")
        }
    }
    adView.loadAd(adRequest)
}

fun AppCompatActivity.loadBannerAdHidden(adView: AdView) {
    // The banner is hidden first so no empty ad space shows; only onAdLoaded makes it visible.
    adView.visibility = View.GONE
    loadBannerAd(this, adView, 0)
}

fun Activity.logAdMessage(msg: String) {
    AppLogger.log(msg, "MyAdIntegration")
}

fun Activity.loadInterstitialAd(
    adRequest: AdRequest = AdRequest.Builder().build(),
    onLoaded: (InterstitialAd?) -> Unit
) {
    loadInterstitialAdInternal(this, adRequest, onLoaded, 0)
}

private fun loadInterstitialAdInternal(
    activity: Activity,
    adRequest: AdRequest,
    onLoaded: (InterstitialAd?) -> Unit,
    retryCount: Int
) {
    activity.logAdMessage("Attempting to load interstitial ad (Attempt ${retryCount + 1})")
    // The ad unit id comes from a string resource and is read again on every attempt.
    val adUnitId = activity.getString(R.string.awaken_new_interstitial)
    InterstitialAd.load(activity, adUnitId, adRequest,
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                activity.logAdMessage("Interstitial ad was loaded.")
                // This is the only place onLoaded is called, and it always gets a non-null ad
                // here.
                onLoaded(interstitialAd)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                activity.logAdMessage("Interstitial failed to load. Error: ${adError.message}")
                if (retryCount < 2) {
                    val delayMs = 4000L * 2.0.pow(retryCount).toLong()
                    activity.logAdMessage("Will retry loading interstitial in ${delayMs / 1000} seconds.")
                    // lifecycleScope is available only on AppCompatActivity, so a plain Activity
                    // gets no retry after its first failure.
                    if (activity is AppCompatActivity) {
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            delay(delayMs)
                            loadInterstitialAdInternal(activity, adRequest, onLoaded, retryCount + 1)
                        }
                    } else {
                        activity.logAdMessage("Cannot retry interstitial ad: Activity is not AppCompatActivity.")
                    }
                } else {
                    activity.logAdMessage("Max retries reached for interstitial ad. Stopping.")
                }
            }
        })
}

/**
 * Callers can put their next step in onDismissed, since it runs whether or not an ad actually
 * appears.
 */
fun Activity.showInterstitialAdIfLoaded(interstitialAd: InterstitialAd?, onDismissed: () -> Unit) {
    if (interstitialAd != null) {
        // The callback is set before show() so that it receives the events from this showing.
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                onDismissed()
            }
        }
        interstitialAd.show(this)
    } else {
        logAdMessage("Cannot show interstitial. It was null (never loaded or failed all retries).")
        onDismissed()
    }
}
