package com.jalretor.india

import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val served = listOf("Stub Radio One", "Stub Radio Two (HLS)", "Stub Radio Three", "Stub Radio Four")
    private val bundled = listOf("Radio One", "Radio Two (HLS)", "Radio Three")

    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    private fun names(main: MainActivity): List<String> {
        val adapter = main.findViewById<ListView>(R.id.stationList).adapter
        return (0..<adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun serverListIsShownAndCachedUntilStale() {
        assertEquals(served, names(Host.launch()))
        assertEquals(listOf("/radios.json"), StubServer.requests)
        val prefs = Host.app.getSharedPreferences("CachePrefs", 0)
        Host.waitUntil { prefs.contains("cache_timestamp") }
        assertEquals(File("stubs/server/radios.json").readText(), File(Host.app.cacheDir, "music.txt").readText())

        assertEquals(served, names(Host.launch()))
        assertEquals(listOf("/radios.json"), StubServer.requests)

        // The app reads the wall clock, which the fake clock does not move: age the cache instead.
        val written = prefs.getLong("cache_timestamp", 0)
        prefs.edit().putLong("cache_timestamp", written - CacheSettings.maxAgeMillis()).commit()
        assertEquals(served, names(Host.launch()))
        assertEquals(listOf("/radios.json", "/radios.json"), StubServer.requests)
    }

    @Test
    fun rejectedPrimaryAnswerFallsBackToTheFallbackUrl() {
        for ((status, body) in listOf(404 to null, 200 to "<html>not json</html>")) {
            File(Host.app.cacheDir, "music.txt").delete()
            StubServer.requests.clear()
            StubServer.primaryStatus = status
            StubServer.primaryBody = body
            assertEquals(served, names(Host.launch()))
            assertEquals(listOf("/radios.json", "/fallback/radios.json"), StubServer.requests)
        }
    }

    @Test
    fun listWithoutRadioDataOrNoServerGivesTheBundledList() {
        StubServer.primaryBody = "{\"stations\": []}"
        assertEquals(bundled, names(Host.launch()))
        assertEquals(listOf("/radios.json"), StubServer.requests)

        File(Host.app.cacheDir, "music.txt").delete()
        StubServer.stop()
        try {
            assertEquals(bundled, names(Host.launch()))
        } finally {
            Host.startServer()
        }
    }

    @Test
    fun tappingAStationOpensItsScreen() {
        val main = Host.launch()
        shadowOf(main.findViewById<ListView>(R.id.stationList)).performItemClick(2)
        assertEquals(2, AppUtils.getAudioIndex())
        val screen = Host.next(main, RadioStationActivity::class.java)
        assertEquals("Stub Radio Three", screen.findViewById<TextView>(R.id.channelName).text.toString())
    }
}
