package com.jalretor.india

import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    private fun names(main: MainActivity): List<String> {
        val list = main.findViewById<ListView>(R.id.stationList)
        return (0..<list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun listComesFromTheServerAndIsCached() {
        val main = Host.launch()
        assertEquals(listOf("Stub Radio One", "Stub Radio Two (HLS)", "Stub Radio Three", "Stub Radio Four"), names(main))
        assertEquals(listOf("/radios.json"), StubServer.requests)
    }
}
