/*
 * Shows the radio channel picked in the shared channel list and drives playback through a bound
 * MediaPlayerService. The activity mirrors the service's play state into its own
 * MediaSessionCompat and reacts to the service's PlayerCallback events by refreshing icons, title
 * and the connection overlay. Favourites live in SharedPreferences as one JSON array, matched by
 * either stream URL, and a sleep timer is a delayed Runnable whose delay is also kept in
 * preferences. onCreate must set up the media session, preferences and channel list before
 * loadCurrentChannel runs, because that method reads all three. Leaving the screen first passes
 * through a rate-limited interstitial ad check.
 */
package com.jalretor.india

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.updateLayoutParams

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalretor.india.models.CatListModel
import com.jalretor.india.service.MediaPlayerService
import com.jalretor.india.view.CircularSeekBar
import com.jalretor.india.view.FontTextView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso

import databinding.ActivityRadioStationBinding
import interfaces.PlayerCallback
import utils.AppUtils

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class RadioStationActivity : AppCompatActivity(), PlayerCallback {
    /**
     * Bound to the main looper, so the sleep Runnable it schedules runs on the UI thread, where
     * sleepAndExit changes views.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private lateinit var mediaSession: MediaSessionCompat
    private var mediaPlayerService: MediaPlayerService? = null
    /**
     * Set true in onServiceConnected and false on disconnect or in onDestroy; skipNext,
     * skipPrevious and the stop button do nothing to the service while it is false.
     */
    var serviceBound = false
    private var playButton: ImageView? = null
    private var channelImage: ImageView? = null
    private var favoriteButton: ImageView? = null
    /**
     * Filled by loadCurrentChannel from the shared list at AppUtils.getAudioIndex(); its two URLs
     * are compared against the service's playing URL and against stored favourites.
     */
    private var currentChannel: CatListModel? = null
    private var channelName: TextView? = null
    private var statusText: TextView? = null
    private var progressBar: SmoothProgressBar? = null
    private var volumeSeekBar: CircularSeekBar? = null
    private var audioManager: AudioManager? = null
    private var preferences: SharedPreferences? = null
    /**
     * Reset to false on every channel load and raised again by updateFavouriteIcon;
     * toggleFavourite flips it and chooses add or remove from it.
     */
    private var isFavourite = false
    private var interstitialAd: InterstitialAd? = null
    private var sleepTimerButton: ImageView? = null
    private var sleepTimeText: TextView? = null
    private var sleepSetButton: Button? = null
    private lateinit var binding: ActivityRadioStationBinding
    /**
     * Last parsed copy of the stored favourites; its JSON text is the default passed to getString,
     * so a missing preference parses as this array.
     */
    private var favouriteList = JSONArray()
    private val tag = "RadioStationActivity"
    /**
     * Set when an error or state check found no network, so that resumePlaybackIfOnline restarts
     * the stream later; cleared once the network is found or resumption is attempted.
     */
    private var resumeOnNetwork = false

    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    // Sleep Runnable
    private val sleepRunnable: Runnable = Runnable { this.sleepAndExit() }
    /**
     * True when the launching intent carries the "fromService" extra; it stops onServiceConnected
     * from starting a new stream and makes back navigation reopen MainActivity.
     */
    private var startedFromService = false

    /**
     * Casts the binder to MediaPlayerService.LocalBinder, so this connection only suits that
     * service's local binding.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mediaPlayerService = (service as MediaPlayerService.LocalBinder).service
            serviceBound = true
            // If the service is already playing the selected channel under either URL, only the UI
            // and session are refreshed and the stream is not restarted; the return leaves
            // onServiceConnected, so the updatePlaybackState call inside this branch stands in for
            // the one at the end.
            mediaPlayerService?.let { player ->
                if (player.isPlaying) {
                    val playingUrl = player.currentPlayingURL
                    val current = this@RadioStationActivity.currentChannel
                    if (playingUrl == current?.chUrl || playingUrl == current?.chUrl2) {
                        updateConnectionState()
                        player.updateData()
                        updatePlaybackState()
                        return
                    }
                }

                // Otherwise a normal launch starts the selected channel, while a launch from the
                // service starts nothing and just shows the play icon if the service is idle.
                if (!startedFromService) {
                    player.playNewAudio()
                    player.updateData()
                } else {
                    if (!player.isPlaying) {
                        playButton?.setImageResource(R.drawable.play)
                    }
                    player.updateData()
                }
            }
            updatePlaybackState()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    /**
     * Acts only when the service exists and is playing; otherwise the fired timer changes nothing.
     * It pauses, resets both icons, zeroes the stored delay so onCreate will not schedule it
     * again, stops the service and closes every activity in the task.
     */
    private fun sleepAndExit() {
        if (mediaPlayerService != null) {
            if (mediaPlayerService!!.isPlaying) {
                mediaPlayerService!!.onPause()
                playButton!!.setImageResource(R.drawable.play)
                sleepTimerButton!!.setImageResource(R.drawable.ic_baseline_timer_24)
                preferences!!.edit().putInt("sleepTime", 0).apply()
                mediaPlayerService?.stopSelf()
                finishAffinity()
            }
        }
    }
    /**
     * The seek bar works in minutes from 0 to 100 while the preference holds milliseconds; a
     * stored 2,700,000 ms opens the dialog at 2,700,000 / 60000 = 45.
     */
    fun showSleepDialog() {
        val prefs = preferences!!
        val sleepTime = prefs.getInt("sleepTime", 0)

        val builder = AlertDialog.Builder(this).create()
        val view: View = layoutInflater.inflate(R.layout.sleep_layout, null)
        sleepTimeText = view.findViewById<TextView>(R.id.sleep_time_text)
        sleepSetButton = view.findViewById<Button>(R.id.sleep_set_button)
        val sleepDismissButton = view.findViewById<Button>(R.id.sleep_dismiss_button)
        val sleepCancelButton = view.findViewById<Button>(R.id.sleep_cancel_button)
        val sleepSeekBar = view.findViewById<SeekBar>(R.id.sleep_seekBar)

        if (sleepTime > 0) {
            val progress = sleepTime / 60000
            sleepSeekBar.progress = progress
            sleepTimeText!!.text = progress.toString()
        }
        sleepSeekBar.max = 100
        builder.setView(view)

        // Only changes made by the user rewrite the labels; at 0 the set button falls back to its
        // default string resource.
        sleepSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    sleepTimeText!!.text = progress.toString()
                    val label = if (progress == 0) {
                        getString(R.string.sleep_set_text)
                    } else {
                        "Sleep After " + progress + " Mins"
                    }
                    sleepSetButton!!.text = label
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        builder.show()

        // The dialog is already shown when its buttons get their listeners, which is fine because
        // taps can only arrive after this method returns.
        sleepDismissButton.setOnClickListener { v: View? -> builder.dismiss() }

        sleepSetButton?.setOnClickListener {
            // Minutes are converted to a millisecond delay. For example, 45 × 60000 = 2,700,000
            // ms. A timer set earlier is removed first, so only the new one is pending.
            handler.removeCallbacks(sleepRunnable)
            handler.postDelayed(sleepRunnable, (sleepSeekBar.progress * 60000).toLong())
            // Storing the delay lets onCreate schedule the timer again if the activity is created
            // anew.
            preferences?.edit()?.putInt("sleepTime", sleepSeekBar.progress * 60000)?.apply()
            Toast.makeText(this, "Sleep Timer has been set.", Toast.LENGTH_SHORT).show()
            sleepTimerButton!!.setImageResource(R.drawable.ic_baseline_timer_white_24)
            builder.dismiss()
        }
        // Cancelling clears both the stored delay and the pending Runnable, so neither this
        // instance nor a later onCreate will fire it.
        sleepCancelButton.setOnClickListener { v: View? ->
            Toast.makeText(this, "Sleep Timer Cancelled.", Toast.LENGTH_SHORT).show()
            preferences!!.edit().putInt("sleepTime", 0).apply()
            handler.removeCallbacks(sleepRunnable)
            sleepTimerButton!!.setImageResource(R.drawable.ic_baseline_timer_24)
            builder.dismiss()
        }
    }

    /**
     * Play-state callbacks switch the button icon and push the new state to the media session so
     * external controls agree with it.
     */
    override fun onPlaybackStarted() {
        playButton!!.setImageResource(R.drawable.pause)
        updatePlaybackState()
    }

    override fun onPlaybackStopped() {
        playButton!!.setImageResource(R.drawable.play)
        updatePlaybackState()
    }

    /**
     * Both channel events only reload from the shared index, so the service is expected to have
     * moved that index before calling.
     */
    override fun onChannelChanged() {
        loadCurrentChannel()
    }

    override fun next() {
        loadCurrentChannel()
    }

    /**
     * Ends a loading phase: hides the progress bar and shows the overlay only when there is no
     * network, arming resumeOnNetwork in that case.
     */
    override fun updateConnectionState() {
        progressBar?.visibility = View.GONE
        if (AppUtils.isNetworkAvailable(this)) {
            findViewById<RelativeLayout>(R.id.connectionOverlayWrapper).visibility =
                View.GONE
            resumeOnNetwork = false
        } else {
            binding.noInternetLayout.tvNoInternet.text = getString(R.string.no_internet)
            findViewById<RelativeLayout>(R.id.connectionOverlayWrapper).visibility =
                View.VISIBLE
            resumeOnNetwork = true
        }
    }

    /**
     * Starts a loading phase: shows the progress bar and toggles the overlay by network state,
     * leaving resumeOnNetwork untouched.
     */
    override fun updateConnectionVisibility() {
        progressBar?.visibility = View.VISIBLE
        if (!AppUtils.isNetworkAvailable(this)) {
            binding.noInternetLayout.tvNoInternet.text = getString(R.string.no_internet)
            findViewById<RelativeLayout>(R.id.connectionOverlayWrapper).visibility =
                View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.connectionOverlayWrapper).visibility =
                View.GONE
        }
    }

    /**
     * Always shows the overlay, but tells the two causes apart: with no network it says so and
     * arms a later resume; with a network the channel itself failed, so no automatic retry is
     * armed.
     */
    override fun showConnectionError() {
        progressBar?.visibility = View.GONE
        val overlay = findViewById<RelativeLayout>(R.id.connectionOverlayWrapper)
        val errorText: FontTextView = binding.noInternetLayout.tvNoInternet
        overlay.visibility = View.VISIBLE
        errorText.isSelected = true
        if (!AppUtils.isNetworkAvailable(this)) {
            errorText.text = getString(R.string.no_internet)
            resumeOnNetwork = true
        } else {
            errorText.text = getString(R.string.could_not_load_channel)
            resumeOnNetwork = false
        }
    }

    /**
     * Does nothing unless a previous check armed resumeOnNetwork; it then hides the overlay and
     * restarts the stream only if the service is bound and idle. The flag is cleared even when no
     * service is present.
     */
    fun resumePlaybackIfOnline() {
        if (resumeOnNetwork) {
            findViewById<RelativeLayout>(R.id.connectionOverlayWrapper).visibility =
                View.GONE
            mediaPlayerService?.let {
                if (!it.isPlaying) {
                    updateConnectionVisibility()
                    it.playNewAudio()
                }
            }
            resumeOnNetwork = false
        }
    }

    /**
     * Any failure here, such as a null list, an index out of range or a failed cast, is caught and
     * printed, leaving earlier views in place.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadCurrentChannel() {
        try {
            currentChannel = AppUtils.getChannelList()!![AppUtils.getAudioIndex()] as CatListModel
            // Thumbnail gets 30 dp rounded corners and a 1 dp grey border, not an oval; the
            // headset icon stands in while loading and on error.
            val transformation = RoundedTransformationBuilder().borderColor(
                Color.parseColor("#8c8c8c")
            ).borderWidthDp(1F).cornerRadiusDp(30F).oval(false).build()
            Picasso.get().load(currentChannel!!.chImage).placeholder(R.drawable.ic_baseline_headset_24)
                .error(R.drawable.ic_baseline_headset_24).fit().transform(transformation).into(channelImage)

            channelName!!.text = currentChannel!!.chName

            // Load Favourite List
            isFavourite = false
            favoriteButton!!.setImageResource(R.drawable.ic_favorite_border_black_24dp)
            updateFavouriteIcon()

            // Cleared before the metadata update, so the session's artist field becomes empty for
            // the new channel.
            statusText!!.text = ""
            updateMediaMetadata()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows an ad only when one is loaded and at least 60,000 ms have passed since the last one;
     * shown 45 s after the last ad, for example, it is skipped and onClosed runs at once. After a
     * shown ad closes, the time is recorded, the used ad is dropped, the next is requested and
     * onClosed runs.
     */
    private fun showInterstitialIfReady(onClosed: () -> Unit) {
        val now = System.currentTimeMillis()
        val ad = interstitialAd
        if (ad != null && now - lastInterstitialTime >= 60_000) {
            showInterstitialAdIfLoaded(ad) {
                lastInterstitialTime = System.currentTimeMillis()
                interstitialAd = null
                loadInterstitialAd { interstitialAd = it }
                onClosed()
            }
        } else {
            Log.d(tag, "Interstitial ad skipped: Not ready or time gap not met.")
            onClosed()
        }
    }

    /**
     * Title is the channel name and artist is whatever the status text holds; nothing is published
     * before a channel is loaded.
     */
    private fun updateMediaMetadata() {
        if (currentChannel != null) {
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentChannel!!.chName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, statusText?.text.toString())
                .build()
            mediaSession.setMetadata(metadata)
        }
    }

    /**
     * Skipped until the service is bound; the position is unknown because the stream is live, and
     * every state declares the same five actions, including skipping both ways.
     */
    private fun updatePlaybackState() {
        if (mediaPlayerService == null) return

        val state = if (mediaPlayerService!!.isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }

        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()

        mediaSession.setPlaybackState(playbackState)
    }

    /**
     * Adding appends the Gson serialization of the current channel to the stored array, read with
     * the in-memory list as default, and saves with apply; removing is handed to removeFavourite.
     */
    private fun toggleFavourite() {
        if (isFavourite) {
            isFavourite = false
            favoriteButton!!.setImageResource(R.drawable.ic_favorite_border_black_24dp)
            removeFavourite()
        } else {
            isFavourite = true
            favoriteButton!!.setImageResource(R.drawable.ic_favorite_white_24dp)

            val fav = preferences!!.getString(AppUtils.getFavouriteKey(), favouriteList.toString())
            try {
                val array = JSONArray(fav)
                array.put(JSONObject(Gson().toJson(currentChannel)))

                preferences!!.edit().putString(AppUtils.getFavouriteKey(), array.toString()).apply()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes the first stored entry whose ch_url or ch_url_2 matches the current channel. The
     * write uses commit, so the shared copy in AppUtils is updated only when the save succeeded.
     */
    private fun removeFavourite() {
        val fav = preferences!!.getString(AppUtils.getFavouriteKey(), favouriteList.toString())
        try {
            val array = JSONArray(fav)
            favouriteList = array
            val count = array.length()
            // The count is taken before the loop, and the loop breaks right after favouriteList is
            // replaced, so no later index reads the shorter array.
            for (i in 0 until count) {
                val jsonObject = favouriteList.getJSONObject(i)
                if (jsonObject.optString("ch_url") == currentChannel?.chUrl ||
                    jsonObject.optString("ch_url_2") == currentChannel?.chUrl2
                ) {
                    favouriteList = removeArrayItem(favouriteList, i)
                    val res = preferences!!.edit().putString(AppUtils.getFavouriteKey(), favouriteList.toString())
                        .commit()
                    if (res) {
                        AppUtils.setFavouriteList(favouriteList)
                    }
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the channel as a favourite if any stored entry matches either URL; once set, later
     * matches change nothing. Parse errors are printed and leave the flag as it was.
     */
    private fun updateFavouriteIcon() {
        val fav = preferences!!.getString(AppUtils.getFavouriteKey(), favouriteList.toString())
        try {
            favouriteList = JSONArray(fav)
            val count = favouriteList.length()
            for (i in 0 until count) {
                val jsonObject = favouriteList.getJSONObject(i)
                if (jsonObject.optString("ch_url") == currentChannel?.chUrl && !isFavourite) {
                    isFavourite = true
                    favoriteButton?.setImageResource(R.drawable.ic_favorite_white_24dp)
                } else if (jsonObject.optString("ch_url_2") == currentChannel?.chUrl2 && !isFavourite) {
                    isFavourite = true
                    favoriteButton?.setImageResource(R.drawable.ic_favorite_white_24dp)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Round-trips AppUtils.getRadioDataArray() through its JSON text into a list of CatListModel;
     * the return type is a star list, so loadCurrentChannel casts each element.
     */
    private fun loadChannelList(): ArrayList<*>? {
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<CatListModel>>() {}.type
        return gson.fromJson<ArrayList<*>?>(AppUtils.getRadioDataArray().toString(), listType)
    }

    /**
     * Ignored until the service is bound; after the service moves on, the screen reloads from the
     * shared index.
     */
    private fun skipNext() {
        if (!serviceBound) return
        mediaPlayerService?.onSkipToNext()
        loadCurrentChannel()
    }

    private fun skipPrevious() {
        if (!serviceBound) return
        mediaPlayerService!!.onSkipToPrevious()
        loadCurrentChannel()
    }

    /**
     * The media button receiver is named by a bare class string, not a qualified one. Session
     * callbacks forward play and pause to the service and route skips through the same path as the
     * on-screen buttons.
     */
    private fun setUpMediaSession() {
        val mediaButtonReceiver = ComponentName(applicationContext, "MediaButtonReceiver")

        mediaSession = MediaSessionCompat(
            this, "RadioStationActivity",
            mediaButtonReceiver, null
        )
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onSkipToNext() {
                super.onSkipToNext()
                skipNext()
            }

            override fun onPause() {
                super.onPause()
                mediaPlayerService?.onPause()
            }

            override fun onPlay() {
                super.onPlay()
                mediaPlayerService?.onPlay()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                skipPrevious()
            }
        })
        mediaSession.isActive = true
    }

    /**
     * Runs after the ad closes or is skipped. When launched from the service, MainActivity is
     * brought up with CLEAR_TOP first, so leaving this screen lands on the main list.
     */
    override fun onBackPressed() {
        showInterstitialIfReady {
            if (startedFromService) {
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                startedFromService = false
            }
            super.onBackPressed()
            finishWithTransition()
        }
    }

    /**
     * Order matters: the media session, the channel list and preferences must exist before
     * loadCurrentChannel, which uses all three.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRadioStationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        networkChangeReceiver = NetworkChangeReceiver(this)

        // Connectivity broadcasts go to NetworkChangeReceiver; the registration is undone in
        // onDestroy.
        registerReceiver(
            networkChangeReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        loadInterstitialAd { interstitialAd = it }

        // Ensure status bar and navigation bar are not transparent and theme-aligned
        val primaryColor = getColor(R.color.primary)
        // Content is drawn behind the system bars with light icons off, and both bars are then
        // painted the primary color.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(primaryColor, primaryColor),
            navigationBarStyle = SystemBarStyle.auto(primaryColor, primaryColor)
        )
        window.statusBarColor = primaryColor
        window.navigationBarColor = primaryColor

        // Only the banner container is moved clear of the system bars through its margins;
        // returning CONSUMED keeps its children from applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.adView.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                leftMargin = insets.left
                bottomMargin = insets.bottom
                rightMargin = insets.right
            }
            WindowInsetsCompat.CONSUMED
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setUpMediaSession()
        // Hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The parsed list is stored in AppUtils because loadCurrentChannel reads channels from
        // there by index.
        AppUtils.setChannelList(loadChannelList())

        playButton = findViewById<ImageView>(R.id.btnPlay)
        channelImage = findViewById<ImageView>(R.id.channelImage)
        favoriteButton = findViewById<ImageView>(R.id.favoriteButton)
        sleepTimerButton = findViewById<ImageView>(R.id.sleepTimerButton)
        channelName = findViewById<TextView>(R.id.channelName)
        statusText = findViewById<TextView>(R.id.statusText)
        progressBar = findViewById<SmoothProgressBar>(R.id.smoothProgressBar)
        preferences = getSharedPreferences(AppUtils.getPrefsName(), MODE_PRIVATE)
        volumeSeekBar = findViewById<CircularSeekBar>(R.id.volumeSlider)
        // The slider's range is the music stream's maximum and it starts at the current level, so
        // each step equals one volume step.
        volumeSeekBar!!.setLockEnabled(true)
        audioManager =
            getSystemService(AUDIO_SERVICE) as AudioManager
        val value = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxValue = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar!!.max = maxValue
        volumeSeekBar!!.progress = value

        volumeSeekBar!!.setOnSeekBarChangeListener(object :
            CircularSeekBar.OnCircularSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: CircularSeekBar) {
            }

            override fun onProgressChanged(circularSeekBar: CircularSeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only user drags change the volume; flags 0 sets it without the system volume
                    // panel.
                    audioManager!!.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        progress,
                        0
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: CircularSeekBar) {
            }
        })

        loadCurrentChannel()

        // Click Listeners
        favoriteButton!!.setOnClickListener { v: View? ->
            toggleFavourite()
        }
        MediaPlayerService.setRadioInterface(this)

        // Only the presence of the extra is checked, not its value.
        if (intent.hasExtra("fromService")) {
            startedFromService = true
        }

        // On a new instance this flag is still false here, since onRestoreInstanceState runs after
        // onCreate, so binding is requested; the pause icon is shown until the service reports its
        // state.
        if (!serviceBound) {
            playButton!!.setImageResource(R.drawable.pause)
            bindPlayerService()
        }

        // Before the service is bound, a tap does nothing.
        playButton!!.setOnClickListener {
            if (mediaPlayerService?.isPlaying == true) {
                mediaPlayerService?.onPause()
            } else {
                mediaPlayerService?.onPlay()
            }
        }

        findViewById<View>(R.id.btnPrevious).setOnClickListener { skipPrevious() }

        findViewById<View>(R.id.btnNext).setOnClickListener { v: View? -> skipNext() }

        // Stops the service's playback and foreground state only when bound, and closes the screen
        // in either case.
        findViewById<ImageView>(R.id.btnStop).setOnClickListener {
            if (serviceBound) {
                mediaPlayerService?.stopPlayerAndForeground()
            }
            finish()
        }

        // Sleep Timer
        val sleepTime = preferences!!.getInt("sleepTime", 0)
        sleepTimerButton!!.setImageResource(R.drawable.ic_baseline_timer_24)
        if (sleepTime > 0) {
            sleepTimerButton!!.setImageResource(R.drawable.ic_baseline_timer_white_24)
            handler.removeCallbacks(sleepRunnable)
            handler.postDelayed(sleepRunnable, sleepTime.toLong())
        }
        sleepTimerButton!!.setOnClickListener { showSleepDialog() }
        //Show Ad
        loadBannerAdHidden(binding.adView.root)
    }

    /**
     * Cancels the pending sleep timer so it cannot run on a destroyed activity, then unbinds; the
     * stored delay stays in preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(this.networkChangeReceiver)
        mediaSession.release()
        handler.removeCallbacks(sleepRunnable)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Cancels the sleep timer and sets the slide-down exit animation, so it is called right after
     * finish or the default back handling.
     */
    private fun finishWithTransition() {
        handler.removeCallbacks(sleepRunnable)
        overridePendingTransition(
            R.anim.no_animation,
            R.anim.slide_down
        )
    }

    /**
     * The toolbar's up button goes through the same ad check as back, then closes without
     * reopening MainActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showInterstitialIfReady {
                finish()
                finishWithTransition()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the bound flag saved under "serviceStatus".
        serviceBound = savedInstanceState.getBoolean("serviceStatus")
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean("serviceStatus", serviceBound)
    }

    /**
     * When unbound, the service is both started and bound; when already bound, a broadcast asks it
     * to play the new audio instead.
     */
    private fun bindPlayerService() {
        if (!serviceBound) {
            val playerIntent = Intent(this, MediaPlayerService::class.java)
            // Started as well as bound: its first start command requests audio focus and sets up
            // its media session.
            startService(playerIntent)
            bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE)
        } else {
            sendBroadcast(Intent(AppUtils.playNewAudioAction()))
        }
    }

    /**
     * Copies every element except the one at index: length 3 with index 1 keeps elements 0 and 2,
     * and an index out of range copies all of them.
     */
    private fun removeArrayItem(array: JSONArray, index: Int): JSONArray {
        val newArray = JSONArray()
        val len = array.length()
        for (i in 0..<len) {
            if (i != index) {
                try {
                    newArray.put(array[i])
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            }
        }
        return newArray
    }

    /**
     * Holds the interstitial time in the class, so the 60-second gap applies across all instances
     * of this screen.
     */
    companion object {
        // Time of the last shown interstitial, shared by all instances
        private var lastInterstitialTime = System.currentTimeMillis()
    }
}
