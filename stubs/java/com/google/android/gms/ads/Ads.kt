// A plain stand-in for the banner part of Google's Mobile Ads SDK (com.google.android.gms.ads),
// which no registry here serves: there is no ad server, so every load answers no fill unless a
// test turns StandInAds.fill on. Callbacks arrive on the main thread, as the SDK's do.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/** The stand-in's one switch; only a test sets it. */
object StandInAds {
    @Volatile
    var fill = false

    internal fun answer(onFilled: () -> Unit, onNoFill: (LoadAdError) -> Unit) {
        val filled = fill
        Handler(Looper.getMainLooper()).post {
            if (filled) onFilled() else onNoFill(LoadAdError(3, "No fill."))
        }
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    /**
     * The SDK's loadAd throws IllegalStateException unless ad size and ad unit ID are set; this
     * stub checks neither and sends no request.
     */
    fun loadAd(request: AdRequest) {
        val listener = adListener
        StandInAds.answer({ listener?.onAdLoaded() }, { listener?.onAdFailedToLoad(it) })
    }
}
