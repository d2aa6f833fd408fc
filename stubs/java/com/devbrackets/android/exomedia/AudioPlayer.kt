// A replacement for ExoMedia's AudioPlayer, which no registry here serves: a MediaPlayer-like
// audio player with only the members MediaPlayerService calls, handing the real work on to
// ExoPlayer 2.19.1.
package com.devbrackets.android.exomedia

import android.content.Context
import android.net.Uri
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.util.Util

class AudioPlayer(context: Context) {
    private val player = ExoPlayer.Builder(context).build()
    private var preparedListener: OnPreparedListener? = null
    private var errorListener: OnErrorListener? = null
    private var prepared = false

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY && !prepared) {
                    prepared = true
                    preparedListener?.onPrepared()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                errorListener?.onError(error)
            }
        })
    }

    /** True from start() until pause, stop, an error or the end, buffering included. */
    val isPlaying: Boolean
        get() = player.playWhenReady && player.playbackState != Player.STATE_IDLE &&
                player.playbackState != Player.STATE_ENDED

    fun start() {
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun stop() {
        player.stop()
    }

    fun release() {
        player.release()
    }

    fun reset() {
        player.stop()
        player.clearMediaItems()
        prepared = false
    }

    fun setOnPreparedListener(listener: OnPreparedListener) {
        preparedListener = listener
    }

    fun setOnErrorListener(listener: OnErrorListener) {
        errorListener = listener
    }

    fun setAudioStreamType(streamType: Int) {
        val attributes = AudioAttributes.Builder()
            .setUsage(Util.getAudioUsageForStreamType(streamType))
            .setContentType(Util.getAudioContentTypeForStreamType(streamType))
            .build()
        player.setAudioAttributes(attributes, false)
    }

    /** Prepares mediaSource, which plays uri. */
    fun setDataSource(uri: Uri, mediaSource: MediaSource) {
        prepared = false
        player.setMediaSource(mediaSource)
        player.prepare()
    }
}
