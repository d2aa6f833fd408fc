package com.jalretor.india

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalretor.india.service.MediaPlayerService
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.PlaybackState
import stubs.StubServer
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    private val service get() = Host.service!!.get()

    private fun name(screen: RadioStationActivity) = screen.findViewById<TextView>(R.id.channelName).text.toString()

    private fun image(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** The intent of notification action [index]. */
    private fun action(index: Int): Intent = shadowOf(Host.notification()!!.actions[index].actionIntent).savedIntent

    @Test
    fun chosenStationPlaysWithItsImageNotificationAndSessionState() {
        val screen = Host.openStation(0)
        assertEquals("Stub Radio One", name(screen))
        val channelImage = screen.findViewById<ImageView>(R.id.channelImage)
        Host.waitUntil { image(channelImage) != R.drawable.ic_baseline_headset_24 }

        Host.waitUntil { Host.notification() != null }
        val notification = Host.notification()!!
        assertEquals("Stub Radio One", notification.extras.getString("android.title"))
        assertEquals(listOf("previous", "pause", "next", "Bluetooth"), notification.actions.map { it.title.toString() })
        // Picasso holds the image's target weakly: a collection while the image loads loses no notification.
        Host.app.getSystemService(NotificationManager::class.java).cancelAll()
        Picasso.get().invalidate("http://127.0.0.1:8765/image/one.png")
        service.buildNotification(PlaybackState.PLAYING)
        System.gc()
        Host.waitUntil { Host.notification() != null }

        assertEquals(PlaybackStateCompat.STATE_PLAYING, Host.session(screen).controller.playbackState.state)
        assertEquals("Stub Radio One", Host.metadata(screen).getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Stub Radio One", Host.metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
    }

    @Test
    fun m3u8StationPlaysThroughHls() {
        Host.openStation(1)
        assertTrue(StubServer.requests.contains("/hls/two-0.aac"))
    }

    @Test
    fun playAndPauseFromTheButtonTheNotificationAndBothSessions() {
        val screen = Host.openStation(0)
        val button = screen.findViewById<ImageView>(R.id.btnPlay)
        button.performClick()
        assertFalse(service.isPlaying)
        Host.waitUntil { image(button) == R.drawable.play }
        button.performClick()
        assertTrue(service.isPlaying)
        Host.waitUntil { image(button) == R.drawable.pause }

        Host.waitUntil { action(1).action!!.endsWith("ACTION_PAUSE") }
        Host.startCommand(action(1))
        assertFalse(service.isPlaying)
        Host.waitUntil { action(1).action!!.endsWith("ACTION_PLAY") }
        Host.startCommand(action(1))
        assertTrue(service.isPlaying)

        Host.controls(screen).onPause()
        assertFalse(service.isPlaying)
        Host.controls(service).onPlay()
        assertTrue(service.isPlaying)
        Host.controls(service).onPause()
        assertFalse(service.isPlaying)
        Host.controls(screen).onPlay()
        assertTrue(service.isPlaying)

        // A tap before the service is bound does nothing.
        shadowOf(Host.app).declareComponentUnbindable(ComponentName(Host.app, MediaPlayerService::class.java))
        Host.openStation(Intent(Host.app, RadioStationActivity::class.java)).findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(service.isPlaying)
    }

    @Test
    fun nextAndPreviousWrapAroundAndTheScreenFollows() {
        val screen = Host.openStation(0)
        screen.findViewById<View>(R.id.btnPrevious).performClick()
        assertEquals(3, AppUtils.getAudioIndex())
        assertEquals("Stub Radio Four", name(screen))
        assertEquals("http://127.0.0.1:8765/stream/four.wav", service.currentPlayingURL)
        Host.waitUntil { Host.prepared() }

        screen.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("Stub Radio One", name(screen))

        Host.waitUntil { Host.notification()?.extras?.getString("android.title") == "Stub Radio One" }
        Host.startCommand(action(2))
        Host.waitUntil { name(screen) == "Stub Radio Two (HLS)" }
        assertEquals(1, AppUtils.getAudioIndex())

        Host.controls(screen).onSkipToNext()
        assertEquals("Stub Radio Three", name(screen))
        Host.controls(service).onSkipToPrevious()
        assertEquals(1, AppUtils.getAudioIndex())
    }

    @Test
    fun stopEndsPlaybackRemovesTheNotificationAndClosesTheScreen() {
        val screen = Host.openStation(0)
        Host.waitUntil { Host.notification() != null }
        screen.findViewById<View>(R.id.btnStop).performClick()
        assertFalse(service.isPlaying)
        assertNull(Host.notification())
        assertTrue(screen.isFinishing)

        // The service's session stops it too.
        Host.openStation(Intent(Host.app, RadioStationActivity::class.java))
        Host.waitUntil { Host.notification() != null }
        Host.controls(service).onStop()
        assertNull(Host.notification())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failingStreamFallsBackToTheSecondUrlAndShowsTheError() {
        val screen = Host.openStation(2)
        assertEquals(listOf("/gone/three.wav", "/stream/three.wav"), StubServer.requests.filter { it.endsWith(".wav") }.distinct())
        assertEquals(screen.getString(R.string.could_not_load_channel),
            screen.findViewById<TextView>(R.id.tvNoInternet).text.toString())

        // The next station from the notification starts on its first URL again.
        Host.waitUntil { Host.prepared() && Host.notification() != null }
        Host.startCommand(action(2))
        Host.waitUntil { Host.prepared() }
        assertEquals("/stream/four.wav", StubServer.requests.last { it.endsWith(".wav") })
    }

    @Test
    fun focusLossAndUnpluggedHeadphonesPauseAndRegainedFocusResumes() {
        Host.openStation(0)
        val audio = Host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val focus = shadowOf(audio).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(service.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(service.isPlaying)

        Host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        Host.idle(10)
        assertFalse(service.isPlaying)
        // A pause that the focus loss did not make is not resumed by a regained focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(service.isPlaying)
    }

    @Test
    fun playNewAudioBroadcastPlaysTheStoredStation() {
        val screen = Host.openStation(0)
        AppUtils.setAudioIndex(3)
        Host.app.sendBroadcast(Intent(AppUtils.playNewAudioAction()))
        Host.idle(10)
        assertEquals("http://127.0.0.1:8765/stream/four.wav", service.currentPlayingURL)
        Host.waitUntil { Host.prepared() }
    }

    @Test
    fun backFromTheNotificationsScreenKeepsPlayingAndLandsOnTheList() {
        Host.openStation(0)
        Host.waitUntil { Host.notification() != null }
        val intents = shadowOf(Host.notification()!!.contentIntent).savedIntents
        val screen = Host.openStation(intents.last())
        assertEquals("Stub Radio One", name(screen))

        screen.onBackPressed()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(screen.isFinishing)
        assertTrue(service.isPlaying)
        assertEquals(1, StubServer.requests.count { it == "/stream/one.wav" })

        // Android destroys the closed screen, which unbinds it, and then calls onUnbind.
        Host.screen!!.pause().stop().destroy()
        assertTrue(shadowOf(Host.app).unboundServiceConnections.isNotEmpty())
        Host.service!!.unbind()
        Host.startCommand(action(1))
        assertFalse(service.isPlaying)
        // That start command has set up the released session again.
        Host.controls(service).onPlay()
        assertTrue(service.isPlaying)
    }
}
