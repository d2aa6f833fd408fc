package com.jalretor.india

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.ListView
import com.jalretor.india.service.MediaPlayerService
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.StubServer

/**
 * Does for the tests (and the start) what Android and a user do: starts the app from its launcher
 * activity, opens each screen that the app starts, creates MediaPlayerService for the screen that
 * starts and binds it, and lets the fake clock run.
 */
object Host {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<MediaPlayerService>? = null
    var screen: ActivityController<RadioStationActivity>? = null

    /** Called with each screen that opens (the start prints them). */
    var onScreen: (Activity) -> Unit = {}

    /** Starts the stub server; installs Picasso's content provider, as Android does at process start. */
    fun startServer() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val port = android.net.Uri.parse(app.getString(R.string.radios_url)).port
        StubServer.primaryStatus = 200
        StubServer.primaryBody = null
        StubServer.start(port)
        StubServer.requests.clear()
    }

    /** Runs the main looper on the fake clock, with a little real time for the app's threads. */
    fun waitUntil(fakeMillis: Long = 30_000, condition: () -> Boolean) {
        repeat((fakeMillis / 10).toInt()) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        if (!condition()) fail("condition not met within $fakeMillis ms of fake time")
    }

    fun idle(fakeMillis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMillis))
    }

    /** Starts the app as the launcher does and returns the station list once it opens. */
    fun launch(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, SplashActivity::class.java))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        onScreen(splash)
        waitUntil { splash.isFinishing }
        return next(splash, MainActivity::class.java)
    }

    /** Opens the screen that [from] started. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        @Suppress("UNCHECKED_CAST")
        val screen = if (type == RadioStationActivity::class.java) openStation(intent) as T
        else Robolectric.buildActivity(type, intent).setup().get()
        return screen.also(onScreen)
    }

    /** Opens the station screen, and creates, starts and binds the service as Android would. */
    fun openStation(intent: Intent): RadioStationActivity {
        val controller = service ?: Robolectric.buildService(MediaPlayerService::class.java).create().also {
            service = it
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MediaPlayerService::class.java), it.get().onBind(Intent())
            )
        }
        val screen = Robolectric.buildActivity(RadioStationActivity::class.java, intent).create().also { Host.screen = it }
        shadowOf(app).nextStartedService?.let { controller.withIntent(it).startCommand(0, 1) }
        return screen.start().postCreate(null).resume().visible().get()
    }

    /** Taps station [index] in the list and returns its screen once its stream is prepared. */
    fun openStation(index: Int): RadioStationActivity {
        val main = launch()
        shadowOf(main.findViewById<ListView>(R.id.stationList)).performItemClick(index)
        val screen = next(main, RadioStationActivity::class.java)
        waitUntil { prepared() }
        return screen
    }

    /** The service plays, and ExoPlayer under its player has had the stream ready. */
    fun prepared(): Boolean {
        val player = field(service!!.get(), "mediaPlayer") ?: return false
        return service!!.get().isPlaying && field(player, "prepared") == true
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Delivers a start command, as a tapped notification action does. */
    fun startCommand(intent: Intent) {
        service!!.withIntent(intent).startCommand(0, 2)
    }

    /** The media session that [owner] keeps in its private field "mediaSession". */
    fun session(owner: Any): MediaSessionCompat = field(owner, "mediaSession") as MediaSessionCompat

    /** The callback that the system calls for the session's transport controls (none once it is released). */
    fun controls(owner: Any): MediaSession.Callback =
        field(field(session(owner).mediaSession, "mCallback")!!, "mCallback") as MediaSession.Callback

    /** The metadata the session publishes (Robolectric's MediaController does not read it back). */
    fun metadata(owner: Any): MediaMetadataCompat = internal(session(owner), "mMetadata") as MediaMetadataCompat

    private fun internal(session: MediaSessionCompat, member: String): Any? {
        val impl = field(session, "mImpl")!!
        var type: Class<*>? = impl.javaClass
        while (type != null) {
            type.declaredFields.find { it.name == member }?.let { return it.apply { isAccessible = true }.get(impl) }
            type.declaredMethods.find { it.name == member }?.let { return it.apply { isAccessible = true }.invoke(impl) }
            type = type.superclass
        }
        error("no $member")
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(MediaPlayerService.NOTIFICATION_ID)

    fun reset() {
        service?.destroy()
        service = null
    }
}
