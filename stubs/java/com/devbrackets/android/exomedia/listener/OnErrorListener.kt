// Part of the replacement for ExoMedia's AudioPlayer (see AudioPlayer.kt).
package com.devbrackets.android.exomedia.listener

fun interface OnErrorListener {
    /** Gets the player's error, whose cause is the data source's exception. */
    fun onError(e: Exception?): Boolean
}
