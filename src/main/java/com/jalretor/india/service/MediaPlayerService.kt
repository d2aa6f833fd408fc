package com.jalretor.india.service

import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.devbrackets.android.exomedia.AudioPlayer
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalretor.india.MainActivity
import com.jalretor.india.R
import com.jalretor.india.RadioStationActivity
import com.jalretor.india.SplashActivity
import com.jalretor.india.models.CatListModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import playback.PlaybackState
import interfaces.PlayerCallback
import utils.AppLogger
import utils.AppUtils
import utils.NotificationHelper
import java.util.ArrayList

class MediaPlayerService : Service(),
    MediaPlayer.OnCompletionListener,  // Runs when playback completes.
    MediaPlayer.OnPreparedListener,  // The onPrepared () function is triggered when Mediaplayer is ready for audio playback.
    MediaPlayer.OnErrorListener,  // Runs when an error occurs during MediaPlayer operation
    MediaPlayer.OnSeekCompleteListener,  // Its function is performed when seekTo () is completed
    MediaPlayer.OnInfoListener,  // Runs when MediaPlayer reports info.
    MediaPlayer.OnBufferingUpdateListener,  // Runs on buffer update
    AudioManager.OnAudioFocusChangeListener, OnErrorListener {
    // Binder given to bound clients
    private val iBinder: IBinder = LocalBinder()
    private val TAG: String = "MediaPlayerService"

    //the media player
    private var mediaPlayer: AudioPlayer? = null

    //AudioFocus
    private var audioManager: AudioManager? = null

    //List of available Audio channels
    private var audioList: ArrayList<CatListModel>? = null
    private var audioIndex = -1
    private var activeAudio: CatListModel? = null // the currently playing channel

    //MediaSession
    private var mediaSessionManager: MediaSessionManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var transportControls: MediaControllerCompat.TransportControls? = null

    private val dataSourceFactory: DataSource.Factory by lazy { DefaultDataSourceFactory(this, "TelguRadioOnline") }
    internal var notificationHelper: NotificationHelper? = null
    private var notificationTarget: Target? = null

    var stationOffline: Boolean = false
    private var playingCh1: Boolean = true

    /**
     * Service lifecycle methods
     */
    override fun onBind(intent: Intent): IBinder? {
        return iBinder
    }

    override fun onCreate() {
        super.onCreate()

        // Initialize appUtil
        notificationHelper = NotificationHelper(this)

        //Get audioList from json
        try {
            // The list parsed from stored JSON is written into AppUtils first and read back, so
            // this service and other readers of AppUtils share the same list.
            AppUtils.setAudioList(getAudioList())

            audioList = AppUtils.getAudioList()
            //Get audioIndex
            audioIndex = AppUtils.getAudioIndex()
            // A missing index (-1), a null list or an out-of-range index stops the service.
            // Receivers are still registered below, so onDestroy always has something to
            // unregister.
            if (audioIndex != -1 && audioList != null && audioIndex < audioList!!.size) {
                //INDEX IS IN A VALID RANGE
                activeAudio = audioList!![audioIndex]
            } else {
                //INDEX NOT VALID STOP SERVICE
                stopSelf()
            }
        } catch (e: NullPointerException) {
            stopSelf()
        }

        //Pause playback when audio becomes noisy
        registerBecomingNoisyReceiver()
        //Listen for new Audio to play -- BroadcastReceiver
        registerPlayNewAudio()
    }

    //The system calls this method when an activity, requests the service be started
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            //Request audio focus
            if (!requestAudioFocus()) {
                //Could not gain focus
                stopSelf()
            }

            // The session is set up again when onUnbind has released it. The player is created only
            // on the first start command; later start commands only dispatch the intent action.
            initMediaSession()
            if (mediaPlayer == null) {
                try {
                    initMediaPlayer()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    stopSelf()
                }
                buildNotification(PlaybackState.PLAYING)
            }

            //Handle Intent action from MediaSession.TransportControls
            handleIncomingActions(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // After a sticky restart the intent is null; handleIncomingActions returns early on null,
        // so the restart only re-creates the session and player.
        return START_STICKY // if Android OS terminates this service initiates again (sticky)
    }

    override fun onUnbind(intent: Intent): Boolean {
        mediaSession?.release()
        mediaSession = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPlayerAndForeground()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That covers a second onDestroy path or an earlier failure to register.
            unregisterReceiver(becomingNoisyReceiver)
            unregisterReceiver(playNewAudio)
        } catch (e: IllegalArgumentException) {
            Log.w(
                TAG,
                "Receivers were not registered or already unregistered."
            )
        }
    }

    /**
     * Here are callback methods used by MediaPlayer and other components.
     * Overridden Mediaplayer Listener for the abstract class which are used while
     * Listening to mediaplayer.
     */
    override fun onCompletion(mp: MediaPlayer) {
        //Invoked when the media source has completed playback.
        stopMedia()
        //stop the service
        removeNotification()
        stopSelf()
    }

    override fun onPrepared(mp: MediaPlayer) {
        //Invoked when the media source is ready for playback.
        playMedia()
        buildNotification(PlaybackState.PLAYING)
    }

    /**
     * Returning false from a MediaPlayer error callback makes MediaPlayer also call onCompletion,
     * which here stops the media, removes the notification and stops the service.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return false
    }

    /**
     * Fallback between the two stream URLs: on an HttpDataSourceException cause while on chUrl,
     * switch to chUrl2 and rebuild the player. If chUrl2 fails as well, only the flag flips back to chUrl and
     * nothing is rebuilt, so there is at most one automatic retry per failure chain. This class
     * only ever sets stationOffline to true.
     */
    override fun onError(e: Exception?): Boolean {
        radioInterface?.showConnectionError()

        // Retry with the second channel URL when the first one fails
        if (e?.cause is HttpDataSource.HttpDataSourceException) {
            stationOffline = true
            if (playingCh1) {
                playingCh1 = false
                initMediaPlayer()
            } else {
                playingCh1 = true
            }
        }
        e?.printStackTrace()
        return false
    }

    override fun onSeekComplete(mp: MediaPlayer) {
        //Invoked indicating the completion of a seek operation.
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return false //Invoked to communicate some info.
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        radioInterface?.updateConnectionVisibility()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN ->             // Resume playback
                if (mediaPlayer == null && resumeOnFocusGain) {
                    initMediaPlayer()
                    resumeOnFocusGain = false
                } else if (mediaPlayer != null && !mediaPlayer!!.isPlaying && resumeOnFocusGain) {
                    mediaPlayer!!.start()
                    resumeOnFocusGain = false
                }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->             // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    resumeOnFocusGain = true
                }
        }
    }

    /**
     * Set only when a transient focus loss actually paused a playing stream, so a later
     * AUDIOFOCUS_GAIN resumes only playback this service paused itself, never playback the user
     * paused.
     */
    private var resumeOnFocusGain = false

    /**
     * MediaSession and Notification actions
     */
    private fun initMediaSession() {
        if (mediaSession != null) return  //mediaSession exists


        mediaSessionManager = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        // Create a new MediaSession
        mediaSession = MediaSessionCompat(applicationContext, "AudioPlayer")
        //Get MediaSessions transport controls
        transportControls = mediaSession!!.controller.transportControls
        //set MediaSession -> ready to receive media commands
        mediaSession!!.isActive = true
        //indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback.
        mediaSession!!.setFlags(
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        //Set mediaSession's MetaData
        updateMetaData()

        // Attach Callback to receive MediaSession updates
        mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {
            // Implement callbacks
            override fun onPause() {
                super.onPause()
                pauseMedia()
            }

            override fun onPlay() {
                super.onPlay()
                resumeMedia()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                radioInterface?.updateConnectionVisibility()
                skipToNext()
                updateMetaData()
                buildNotification(PlaybackState.PLAYING)
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                radioInterface?.updateConnectionVisibility()
                skipToPrevious()
                updateMetaData()
                buildNotification(PlaybackState.PLAYING)
            }

            override fun onPrepare() {
                super.onPrepare()
                buildNotification(PlaybackState.PLAYING)
            }

            override fun onStop() {
                super.onStop()
                removeNotification()
                //Stop the service
                stopSelf()
            }
        })
    }

    // HLS source for "hls" (.m3u8 streams), progressive source otherwise
    private fun buildMediaSource(uri: Uri, type: String?): MediaSource {
        return when (type) {
            "hls" ->
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))

            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        }
    }

    fun buildNotification(state: PlaybackState) {
        val activeAudio = this.activeAudio
        if (activeAudio == null) {
            Log.w(
                TAG,
                "Cannot build notification: activeAudio is null."
            )
            return
        }

        try {
            // Create a TaskBackStack
            val stackBuilder = TaskStackBuilder.create(this)

            val stationIntent = Intent(this, RadioStationActivity::class.java).putExtra("fromService", true)
            // Adds the Intents that starts the Activities to the top of the stack
            stackBuilder.addNextIntent(Intent(this, MainActivity::class.java))
            stackBuilder.addNextIntent(stationIntent)
            val imageRequest = Picasso.get().load(activeAudio.chImage).placeholder(R.drawable.radio_stroke).error(R.drawable.radio_stroke)
            // The notification is built and startForeground is called only inside onBitmapLoaded.
            // A failed image load reaches onBitmapFailed, which does nothing, so no notification
            // is posted for that call. Picasso holds a target only weakly, so notificationTarget
            // keeps it until it loads.
            imageRequest.into(object : Target {
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    // Android 12 and later require every PendingIntent to state its mutability, so
                    // FLAG_IMMUTABLE is used throughout. The back stack opens RadioStationActivity
                    // with "fromService" set, on top of MainActivity.
                    val intent: PendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE)

                    val notificationAction: Int
                    val playPauseAction: PendingIntent
                    when (state) {
                        PlaybackState.PLAYING -> {
                            notificationAction = android.R.drawable.ic_media_pause
                            //create the pause action
                            playPauseAction = playbackAction(1)
                        }

                        else -> {
                            notificationAction = android.R.drawable.ic_media_play
                            playPauseAction = playbackAction(0)
                        }
                    }
                    val bluetoothIntent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                    bluetoothIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val pendingIntent = PendingIntent.getActivity(
                        applicationContext, 4,
                        bluetoothIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                    val action: NotificationCompat.Action = NotificationCompat.Action.Builder(
                        android.R.drawable.stat_sys_data_bluetooth,
                        "Bluetooth",
                        pendingIntent
                    ).build()
                    val notificationBuilder =
                        NotificationCompat.Builder(applicationContext, getString(R.string.app_name)).setShowWhen(false)
                            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                            .setAutoCancel(false)
                            .setColor(ContextCompat.getColor(applicationContext, R.color.white))
                            .setLargeIcon(bitmap).setSmallIcon(R.drawable.ic_stat_radio_streaming).setContentIntent(intent)
                            .setContentTitle(activeAudio.chName)
                            .setChannelId(getString(R.string.app_name))
                            .addAction(
                                android.R.drawable.ic_media_previous,
                                "previous",
                                playbackAction(3)
                            ) // #0
                            .addAction(notificationAction, "pause", playPauseAction) // #1
                            .addAction(
                                android.R.drawable.ic_media_next,
                                "next",
                                playbackAction(2)
                            ) // #2
                            .addAction(action)// #3

                    val notification = notificationBuilder.build()
                    // Show the notification
                    notificationHelper?.showNotification(NOTIFICATION_ID, notification)
                    val apiVersion = Build.VERSION.SDK_INT
                    //on Android OREO and later run as a foreground service
                    if (apiVersion >= Build.VERSION_CODES.O) {
                        try {
                            // The overload that takes a foreground service type exists from API
                            // 29. The media-playback type has to match the type declared for this
                            // service.
                            if (apiVersion >= Build.VERSION_CODES.Q) {
                                startForeground(
                                    NOTIFICATION_ID,
                                    notification,
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                )
                            } else {
                                // On Android O through P, the two-argument overload is the only
                                // one available.
                                startForeground(NOTIFICATION_ID, notification)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }.also { notificationTarget = it })
        } catch (e: Exception) {
            AppLogger.logError(TAG, "buildNotification error", e)
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            val splashActivityIntent =
                Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this@MediaPlayerService.startActivity(splashActivityIntent)
        }
    }

    private fun removeNotification() {
        try {
            // Passing true also removes the foreground notification; the explicit cancel covers a
            // notification posted only through notificationHelper.
            stopForeground(true)
            // Remove foreground notification
            notificationHelper?.cancelNotification(NOTIFICATION_ID)
        } catch (e: Exception) {
            AppLogger.logError(TAG, "removeNotification error", e)
        }
    }

    /**
     * These intents are created when the notification is built, not when the user taps. The
     * radioInterface call in each branch therefore fires during every build; for example, a
     * PLAYING build calls onPlaybackStarted through action 1. The request code equals
     * actionNumber, so each action keeps its own PendingIntent.
     */
    private fun playbackAction(actionNumber: Int): PendingIntent {
        val playbackAction = Intent(this, MediaPlayerService::class.java)
        when (actionNumber) {
            0 -> {
                // Play
                radioInterface?.onPlaybackStopped()
                playbackAction.action = ACTION_PLAY
                return PendingIntent.getService(
                    this,
                    actionNumber,
                    playbackAction,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }

            1 -> {
                // Pause
                radioInterface?.onPlaybackStarted()
                playbackAction.action = ACTION_PAUSE
                return PendingIntent.getService(
                    this,
                    actionNumber,
                    playbackAction,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }

            2 -> {
                // Next track
                radioInterface?.next()
                playbackAction.action = ACTION_NEXT
                return PendingIntent.getService(
                    this,
                    actionNumber,
                    playbackAction,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }

            3 -> {
                // Previous track
                radioInterface?.onChannelChanged()
                playbackAction.action = ACTION_PREVIOUS
                return PendingIntent.getService(
                    this,
                    actionNumber,
                    playbackAction,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }

            else -> {}
        }
        return PendingIntent.getService(
            this,
            actionNumber,
            playbackAction,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun handleIncomingActions(playbackAction: Intent?) {
        // Intents without an action, such as a plain startService or a sticky restart, are
        // ignored. Action names are matched case-insensitively, and an unknown action does
        // nothing.
        if (playbackAction == null || playbackAction.action == null) return

        val actionString = playbackAction.action
        when {
            actionString.equals(ACTION_PLAY, ignoreCase = true) -> {
                resumeMedia()
            }

            actionString.equals(ACTION_PAUSE, ignoreCase = true) -> {
                pauseMedia()
            }

            actionString.equals(ACTION_NEXT, ignoreCase = true) -> {
                skipToNext()
            }

            actionString.equals(ACTION_PREVIOUS, ignoreCase = true) -> {
                skipToPrevious()
            }

            actionString.equals(ACTION_STOP, ignoreCase = true) -> {
                stopMedia()
            }
        }
    }

    /**
     * MediaPlayer actions
     */
    private fun initMediaPlayer() {
        try {
            //new MediaPlayer
            if (mediaPlayer == null) {
                mediaPlayer = AudioPlayer(applicationContext)
            }
            // The player instance is kept across calls; listeners and the data source are
            // re-applied each time.
            val player = mediaPlayer ?: return

            //set up MediaPlayer event listeners
            player.setOnPreparedListener(object : OnPreparedListener {
                override fun onPrepared() {
                    player.start()
                    buildNotification(PlaybackState.PLAYING)
                    radioInterface?.updateConnectionState()
                }
            })
            //Set up the error listener
            player.setOnErrorListener(this)
            //Reset so that the MediaPlayer is not pointing to another data source
            player.reset()

            //Play on the music audio stream
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            //Set up the MediaPlayer data source from Network address


            if (activeAudio == null) {
                Log.w(
                    TAG,
                    "initMediaPlayer failed: activeAudio is null."
                )
                return
            }


            // chUrl is used unless the error fallback has switched playingCh1 off; a null or empty
            // selected URL aborts with a connection error shown.
            val channelUrl =
                if (playingCh1) activeAudio?.chUrl else activeAudio?.chUrl2

            // Null/empty check for the selected URL.
            if (channelUrl.isNullOrEmpty()) {
                Log.e(TAG, "initMediaPlayer failed: channelUrl is null or empty.")
                radioInterface?.showConnectionError() // Update UI that playback cannot start
                return
            }

            val uri = Uri.parse(channelUrl)
            // Stream type is chosen only from the URL suffix. A URL ending in ".m3u8" goes to the
            // HLS source. Anything else, including a URL with a query string after ".m3u8", goes
            // to the progressive source.
            val type = if (channelUrl.endsWith(".m3u8")) "hls" else null
            val mediaSource = buildMediaSource(uri, type)
            player.setDataSource(uri, mediaSource)
            //Play/start Playing media
            player.start()
        } catch (e: Exception) {
            AppLogger.logError(TAG, "initMedia error", e)
        }
    }

    private fun resumeMedia() {
        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            mediaPlayer!!.start()
            buildNotification(PlaybackState.PLAYING)
        }
    }

    private fun pauseMedia() {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            buildNotification(PlaybackState.PAUSED)
        }
    }

    private fun playMedia() {
        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            mediaPlayer!!.start()
        }
    }

    private fun stopMedia() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                mediaPlayer?.release()
                // Cleared so that later checks treat the player as gone and initMediaPlayer
                // creates a new one.
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in stopMedia", e)
            // Attempt to release again if exception occurred, to be safe.
            try {
                mediaPlayer?.release()
            } catch (ex: Exception) {
                Log.e(TAG, "Exception during release in stopMedia catch block", ex)
            }
            // Cleared even if release failed, so a broken instance is never reused.
            mediaPlayer = null
        }
    }

    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val result = audioManager?.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        // A null audioManager yields null here, which counts as not granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun removeAudioFocus(): Boolean {
        // True only if a focus manager exists and the abandon request was granted.
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager!!.abandonAudioFocus(
            this
        )
    }

    /**
     * Becoming noisy
     */
    private val becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            pauseMedia()
        }
    }

    private fun registerBecomingNoisyReceiver() {
        //register after getting audio focus
        val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // The three-argument registerReceiver overload with an export flag exists from API 33.
        // BECOMING_NOISY is sent by the system, so this receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ requires an explicit export flag.
            registerReceiver(
                becomingNoisyReceiver, intentFilter,
                RECEIVER_EXPORTED
            )
        } else {
            // For backward compatibility with older Android versions.
            registerReceiver(becomingNoisyReceiver, intentFilter)
        }
    }

    /**
     * Play new Audio
     */
    private val playNewAudio: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Get the new media index form SharedPreferences
            playNewAudio()
        }
    }

    private fun registerPlayNewAudio() {
        //Register playNewMedia receiver
        val filter = IntentFilter(AppUtils.playNewAudioAction())
        // Not exported: only broadcasts sent from inside this app can trigger a station change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                playNewAudio, filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else registerReceiver(
            playNewAudio, filter
        )
    }

    fun stopPlayerAndForeground() {
        Log.d(TAG, "stopPlayerAndForeground called")
        stopMedia()
        removeAudioFocus()
        removeNotification()
    }

    /**
     * More methods
     */
    fun skipToNext() {
        try {
            //if there is no Playlist or audioList class level must be initialized
            if (audioList == null || audioList!!.isEmpty()) {
                Log.w(
                    TAG,
                    "skipToNext called on an empty audio list."
                )
                return
            }

            // Wraps around: with 3 stations, index 2 goes to 0. An index of -1 or any other value
            // below size - 1 simply increments, so -1 goes to 0.
            if (audioIndex >= audioList!!.size - 1) {
                //Loop back to the beginning
                audioIndex = 0
            } else {
                //Increase by one
                audioIndex++
            }

            //set the new active Audio
            activeAudio = audioList!![audioIndex]

            // Persisted so that playNewAudio, updateData and onCreate read the same position after
            // the skip.
            AppUtils.setAudioIndex(audioIndex)
            // The new station starts on its primary URL, whatever fallback the last one was on.
            playingCh1 = true

            //release MediaPlayer
            stopMedia()
            //reset the MediaPlayer
            mediaPlayer?.reset()
            initMediaPlayer()
        } catch (e: Exception) {
            AppLogger.logError(TAG, "skipToNext error", e)
        }
    }

    private fun skipToPrevious() {
        try {
            //if there is no Playlist or audioList class level must be initialized
            if (audioList == null || audioList!!.isEmpty()) {
                Log.w(
                    TAG,
                    "skipToPrevious called on an empty audio list."
                )
                return
            }
            // Wraps around: with 3 stations, index 0 becomes 3 and then 2 after the decrement. A
            // negative index also goes to the last entry.
            if (audioIndex <= 0) {
                //Loop back to the end
                audioIndex = audioList!!.size
            }
            //Decrease by one
            audioIndex--

            //set the new active Audio
            activeAudio = audioList!![audioIndex]

            AppUtils.setAudioIndex(audioIndex)
            // The new station starts on its primary URL, whatever fallback the last one was on.
            playingCh1 = true

            //release MediaPlayer
            stopMedia()
            //reset the MediaPlayer
            mediaPlayer?.reset()
            initMediaPlayer()
        } catch (e: Exception) {
            AppLogger.logError(TAG, "skipToPrevious error", e)
        }
    }

    fun playNewAudio() {
        try {
            //Get the new audioList and audioIndex from AppUtil
            val newAudioList = AppUtils.getAudioList()
            val newAudioIndex = AppUtils.getAudioIndex()

            //Set the new param
            playingCh1 = true
            // All checks run before any field is replaced, so invalid data leaves the current list
            // and station untouched while the service stops.
            if (newAudioIndex == -1 || newAudioList == null || newAudioIndex >= newAudioList.size) {
                Log.w(
                    TAG,
                    "playNewAudio() called with invalid index or null list."
                )
                stopSelf() // Stop the service if data is invalid
                return // Exit the method
            }
            audioList = newAudioList
            audioIndex = newAudioIndex
            //Set the new activeAudio
            activeAudio = audioList!![audioIndex]
            //release the media player
            stopMedia()
            radioInterface?.updateConnectionVisibility()
            initMediaPlayer()
            updateMetaData()
            buildNotification(PlaybackState.PLAYING)
        } catch (e: Exception) {
            AppLogger.logError(TAG, "playNewAudio error", e)
            stopSelf()
        }
    }

    /**
     * Artist is the channel name and the title is a fixed string resource. Album art is always the
     * bundled drawable, not the channel image used in the notification.
     */
    private fun updateMetaData() {
        if (activeAudio == null) {
            return
        }

        // Load metadata and update the session
        val albumArt = BitmapFactory.decodeResource(
            resources,
            R.drawable.satellite_dish
        )

        // Update the current metadata
        mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio?.chName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.telugu_radio_online))
                .build()
        )
    }

    /**
     * False when no player exists.
     */
    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying ?: false

    /**
     * Always reports chUrl, even while the chUrl2 fallback is playing.
     */
    val currentPlayingURL: String?
        get() = activeAudio?.chUrl

    private fun getAudioList(): ArrayList<CatListModel>? {
        val gson = Gson()
        val type = object : TypeToken<ArrayList<CatListModel>?>() {}.type
        return gson.fromJson(AppUtils.getRadioDataArray().toString(), type)
    }

    inner class LocalBinder : Binder() {
        val service: MediaPlayerService
            get() = this@MediaPlayerService
    }

    fun onSkipToNext() {
        // A manual skip always starts the new station on its primary URL (chUrl), whatever
        // fallback state the previous station was left in.
        playingCh1 = true
        radioInterface?.updateConnectionVisibility()
        skipToNext()
        updateMetaData()
        buildNotification(PlaybackState.PLAYING)
    }

    fun onSkipToPrevious() {
        playingCh1 = true
        radioInterface?.updateConnectionVisibility()
        skipToPrevious()
        updateMetaData()
        buildNotification(PlaybackState.PLAYING)
    }

    fun onPlay() {
        resumeMedia()
    }

    fun onPause() {
        pauseMedia()
    }

    /**
     * Same validation as onCreate, but the reloaded list is not written back to AppUtils.
     */
    fun updateData() {
        try {
            // Reload the audio list from the stored JSON.
            audioList = getAudioList()
            // Get the audio index.
            audioIndex = AppUtils.getAudioIndex()
            // Check if the audio index is valid and then retrieve the active audio.
            if (audioIndex != -1 && audioList != null && audioIndex < audioList!!.size) {
                // Index is valid, proceed with retrieving the active audio.
                activeAudio = audioList!![audioIndex]
            } else {
                // Index is not valid, stop the service.
                stopSelf()
            }
        } catch (e: NullPointerException) {
            // If a NullPointerException occurs, stop the service.
            stopSelf()
        }
    }

    /**
     * A static callback shared with the UI. Every use in this class is null-safe, so the service
     * plays without any registered UI.
     */
    companion object {
        //Register the radio interface

        @JvmStatic
        var radioInterface: PlayerCallback? = null
            /**
             * The setter is private; assignment goes only through setRadioInterface.
             */
            private set

        // Setter method for radioInterface
        fun setRadioInterface(callback: PlayerCallback) {
            radioInterface = callback
        }

        /**
         * The same id is used to show, promote to foreground and cancel, so each build replaces
         * the previous notification instead of adding another.
         */
        val NOTIFICATION_ID: Int = 101
        //Actions
        private val ACTION_PLAY = "com.valdioveliu.valdio.audioplayer.ACTION_PLAY"
        private val ACTION_PAUSE = "com.valdioveliu.valdio.audioplayer.ACTION_PAUSE"
        private val ACTION_PREVIOUS = "com.valdioveliu.valdio.audioplayer.ACTION_PREVIOUS"
        private val ACTION_NEXT = "com.valdioveliu.valdio.audioplayer.ACTION_NEXT"
        private val ACTION_STOP = "com.valdioveliu.valdio.audioplayer.ACTION_STOP"
    }
}
