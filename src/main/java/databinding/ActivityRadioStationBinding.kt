package databinding

import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.ads.AdView
import com.jalretor.india.R
import com.jalretor.india.view.FontTextView

/**
 * The view binding of activity_radio_station.xml, written by hand: this build has no view-binding
 * generator.
 */
class ActivityRadioStationBinding private constructor(val root: View) {
    val adView = BannerAdBinding(root.findViewById(R.id.adView))
    val noInternetLayout = NoInternetLayoutBinding(root.findViewById(R.id.noInternetLayout))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRadioStationBinding =
            ActivityRadioStationBinding(inflater.inflate(R.layout.activity_radio_station, null, false))
    }
}

/** The binding of the included banner_ad.xml. */
class BannerAdBinding(val root: AdView)

/** The binding of the included no_internet_layout.xml. */
class NoInternetLayoutBinding(val root: View) {
    val tvNoInternet: FontTextView = root.findViewById(R.id.tvNoInternet)
}
