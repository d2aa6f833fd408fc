package com.jalretor.india

import android.content.Intent
import android.view.View
import com.google.android.gms.ads.StandInAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() {
        StandInAds.fill = false
        Host.reset()
    }

    private fun banner(screen: RadioStationActivity) = screen.findViewById<View>(R.id.adView).visibility

    @Test
    fun bannerStaysHiddenRetriesTwiceAndShowsOnceFilled() {
        val screen = Host.openStation(0)
        Host.idle(12_100)
        StandInAds.fill = true
        Host.idle(20_000)
        assertEquals(View.GONE, banner(screen))

        StandInAds.fill = false
        val again = Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        Host.idle(4_100)
        assertEquals(View.GONE, banner(again))
        StandInAds.fill = true
        Host.idle(8_000)
        assertEquals(View.VISIBLE, banner(again))
    }

    @Test
    fun interstitialShowsOnBackAtMostOnceAMinuteAndNavigationGoesOn() {
        StandInAds.fill = true
        val screen = Host.openStation(0)
        // The app reads the wall clock, which the fake clock does not move: date the last ad back.
        RadioStationActivity::class.java.getDeclaredField("lastInterstitialTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 61_000)
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        Host.idle(10)
        assertTrue(screen.isFinishing)

        val again = Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        shadowOf(again).clickMenuItem(android.R.id.home)
        assertTrue(again.isFinishing)
    }
}
