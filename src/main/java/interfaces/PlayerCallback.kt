package interfaces

/** What MediaPlayerService tells the station screen. */
interface PlayerCallback {
    fun onPlaybackStarted()
    fun onPlaybackStopped()
    fun onChannelChanged()
    fun next()
    fun updateConnectionState()
    fun updateConnectionVisibility()
    fun showConnectionError()
}
