package playback

enum class PlaybackState {
    PLAYING,
    PAUSED
}
