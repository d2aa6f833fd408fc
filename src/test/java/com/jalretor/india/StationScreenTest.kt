/*
 * Robolectric tests for RadioStationActivity, run against the local StubServer, which setUp starts
 * and Host.reset handles after each test. They check four things: the favourite heart and the JSON
 * list it keeps in shared preferences, the volume ring's mapping from touch angle to STREAM_MUSIC
 * volume, the sleep timer dialog and its stored "sleepTime" value, and the offline overlay
 * followed by the stream resuming. State is read back through Robolectric shadows and the app's
 * own preferences file. The timer tests count on Host.idle moving the clock on by the given
 * milliseconds, and the network test polls with Host.waitUntil.
 */
package com.jalretor.india

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.jalretor.india.view.CircularSeekBar
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class StationScreenTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    /**
     * A getter rather than a stored value, so each use reads Host.service afresh; !! throws if it
     * is null at that moment.
     */
    private val service get() = Host.service!!.get()
    /**
     * Opens the preferences file named by AppUtils.getPrefsName() on every use, so what a screen
     * commits is seen here, and what a test commits here is seen by screens opened later.
     */
    private val prefs get() = Host.app.getSharedPreferences(AppUtils.getPrefsName(), Context.MODE_PRIVATE)

    /**
     * Gives the resource id that the view's current drawable was created from, using Robolectric's
     * drawable shadow; this is how the tests tell a filled icon from an outlined one.
     */
    private fun image(screen: RadioStationActivity, id: Int) =
        shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * With nothing stored under the key, this falls back to "[]", so an absent list reads as
     * length 0 instead of failing to parse.
     */
    private fun favourites() = JSONArray(prefs.getString(AppUtils.getFavouriteKey(), "[]"))

    @Test
    fun heartStoresTheStationAndShowsTheStoredStateWhenReopened() {
        val screen = Host.openStation(0)
        assertEquals(R.drawable.ic_favorite_border_black_24dp, image(screen, R.id.favoriteButton))
        // One click is expected both to swap the icon and to write the station into the stored
        // list, with its ch_url at index 0.
        screen.findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(R.drawable.ic_favorite_white_24dp, image(screen, R.id.favoriteButton))
        assertEquals("http://127.0.0.1:8765/stream/one.wav", favourites().getJSONObject(0).getString("ch_url"))

        // The plain Intent carries no extras, so the filled heart here can only come from the
        // stored list.
        val again = Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        assertEquals(R.drawable.ic_favorite_white_24dp, image(again, R.id.favoriteButton))
        again.findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(R.drawable.ic_favorite_border_black_24dp, image(again, R.id.favoriteButton))
        // The second click, made on the reopened screen, is expected to remove the entry and leave
        // an empty list.
        assertEquals(0, favourites().length())

        // An entry that matches on ch_url_2 alone counts as this station.
        prefs.edit().putString(AppUtils.getFavouriteKey(), "[{\"ch_url_2\":\"http://127.0.0.1:8765/stream/one-backup.wav\"}]").commit()
        // The list written above holds only ch_url_2 and no ch_url; commit() writes synchronously,
        // so the value is in place before the screen opens.
        val third = Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        assertEquals(R.drawable.ic_favorite_white_24dp, image(third, R.id.favoriteButton))
    }

    /**
     * Down time and event time are equal and metaState is 0; the coordinates are in the view's own
     * pixels.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun draggingTheRingSetsTheMusicVolume() {
        val screen = Host.openStation(0)
        val audio = Host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val slider = screen.findViewById<CircularSeekBar>(R.id.volumeSlider)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The two maxima must match, so each progress step is one volume step.
        assertEquals(max, slider.max)
        val cx = slider.width / 2f
        val cy = slider.height / 2f
        // The radius is taken from the width alone, 10 dp in from the edge and converted by
        // density, and is reused for the vertical touches below.
        val radius = cx - 10 * screen.resources.displayMetrics.density

        // A quarter of the way round, at the right of the ring.
        touch(slider, MotionEvent.ACTION_DOWN, cx + radius, cy)
        touch(slider, MotionEvent.ACTION_UP, cx + radius, cy)
        // A quarter turn clockwise from the top: if max were 15, the expected volume is
        // Math.round(3.75) = 4.
        assertEquals(Math.round(max / 4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Progress set from code leaves the volume alone.
        slider.progress = max
        assertEquals(Math.round(max / 4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // The lock keeps a drag from crossing the top from the low end to the high end.
        touch(slider, MotionEvent.ACTION_DOWN, cx + 1, cy - radius)
        touch(slider, MotionEvent.ACTION_MOVE, cx - 1, cy - radius)
        touch(slider, MotionEvent.ACTION_UP, cx - 1, cy - radius)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /**
     * Returns the root view of the newest dialog, reached through its seek bar, so later lookups
     * search the whole dialog; getLatestDialog must be the one this click opened.
     */
    private fun sleepDialog(screen: RadioStationActivity): View {
        screen.findViewById<View>(R.id.sleepTimerButton).performClick()
        return ShadowDialog.getLatestDialog().findViewById<View>(R.id.sleep_seekBar).rootView
    }

    /**
     * Progress is set from code and taken as minutes: 2 is stored as 120_000 ms.
     */
    private fun setSleepTimer(screen: RadioStationActivity, minutes: Int) {
        val dialog = sleepDialog(screen)
        dialog.findViewById<SeekBar>(R.id.sleep_seekBar).progress = minutes
        dialog.findViewById<Button>(R.id.sleep_set_button).performClick()
    }

    @Test
    fun sleepTimerWhenDuePausesStopsTheServiceAndClosesTheApp() {
        val screen = Host.openStation(0)
        setSleepTimer(screen, 1)
        // A longer timer set later replaces the first.
        setSleepTimer(screen, 2)
        // 2 × 60_000 = 120_000, which also shows that the 1-minute timer was replaced, not kept.
        assertEquals(120_000, prefs.getInt("sleepTime", 0))
        assertEquals(R.drawable.ic_baseline_timer_white_24, image(screen, R.id.sleepTimerButton))

        // At 119 s, one second short of the 120 s timer, playback must still be on; the next 1_000
        // ms make the timer due.
        Host.idle(119_000)
        assertTrue(service.isPlaying)
        Host.idle(1_000)
        assertFalse(service.isPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(screen.isFinishing)
        // Firing clears the stored time, so a screen opened later does not arm the timer again.
        assertEquals(0, prefs.getInt("sleepTime", 0))
    }

    @Test
    fun sleepTimerCancelAndDismissLeaveNoTimerAndAStoredOneIsRearmed() {
        val screen = Host.openStation(0)
        setSleepTimer(screen, 1)
        val dialog = sleepDialog(screen)
        // Reopening the dialog shows the current setting, 1 minute, as its text.
        assertEquals("1", dialog.findViewById<TextView>(R.id.sleep_time_text).text.toString())
        dialog.findViewById<Button>(R.id.sleep_cancel_button).performClick()
        assertEquals(0, prefs.getInt("sleepTime", 0))
        assertEquals(R.drawable.ic_baseline_timer_24, image(screen, R.id.sleepTimerButton))
        sleepDialog(screen).findViewById<Button>(R.id.sleep_dismiss_button).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // 61_000 ms runs past the cancelled 1-minute timer, so playback still on shows that no
        // timer was left behind.
        Host.idle(61_000)
        assertTrue(service.isPlaying)
        assertFalse(screen.isFinishing)

        // A stored time written before opening; the new screen is expected to arm it for the full
        // 60_000 ms.
        prefs.edit().putInt("sleepTime", 60_000).commit()
        val again = Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        assertEquals(R.drawable.ic_baseline_timer_white_24, image(again, R.id.sleepTimerButton))
        Host.idle(60_000)
        assertFalse(service.isPlaying)
        assertTrue(again.isFinishing)
    }

    @Test
    fun offlineShowsTheOverlayAndComingBackOnlineResumesTheInterruptedStream() {
        val screen = Host.openStation(0)
        // The shadow lets the test take the network away; the current NetworkInfo is kept so it
        // can be restored later.
        val connectivity = shadowOf(Host.app.getSystemService(ConnectivityManager::class.java))
        val network = Host.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val overlay = screen.findViewById<View>(R.id.connectionOverlayWrapper)
        val message = screen.findViewById<TextView>(R.id.tvNoInternet)

        connectivity.setActiveNetworkInfo(null)
        // The test broadcasts CONNECTIVITY_ACTION itself, and Host.idle(10) gives the receiver a
        // turn.
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.idle(10)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(screen.getString(R.string.no_internet), message.text.toString())

        // Offline, the next stream the user asks for cannot be reached.
        StubServer.stop()
        // With the server down, the stream that Previous asks for cannot load; the player is
        // expected to stop while the no-internet text stays.
        screen.findViewById<View>(R.id.btnPrevious).performClick()
        Host.waitUntil { !service.isPlaying }
        assertEquals(screen.getString(R.string.no_internet), message.text.toString())

        Host.startServer()
        connectivity.setActiveNetworkInfo(network)
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Preparing the stream takes time that cannot be fixed in advance, so the test polls until
        // Host.prepared() is true.
        Host.waitUntil { Host.prepared() }
        assertEquals(View.GONE, overlay.visibility)
        // four.wav, not station 0's one.wav: what resumes is the stream that Previous asked for
        // while offline.
        assertEquals("http://127.0.0.1:8765/stream/four.wav", service.currentPlayingURL)
    }
}
