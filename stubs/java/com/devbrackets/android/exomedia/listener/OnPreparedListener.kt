// Part of the replacement for ExoMedia's AudioPlayer (see AudioPlayer.kt).
package com.devbrackets.android.exomedia.listener

fun interface OnPreparedListener {
    fun onPrepared()
}
