package com.jalretor.india

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The app's start (README: `mvn -q test -Dtest=AppStart`), not a test: starts the stub server,
 * launches SplashActivity as the launcher does, lets the app run, and prints each screen that
 * opens with what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun show(screen: Activity) {
        println("== ${screen.javaClass.simpleName}")
        fun walk(view: View) {
            when {
                !view.isShown -> {}
                view is ListView -> for (i in 0..<view.adapter.count) println("  ${view.adapter.getItem(i)}")
                view is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
                view is ViewGroup -> for (i in 0..<view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(screen.window.decorView)
    }

    @Test
    fun start() {
        Host.onScreen = ::show
        Host.startServer()
        Host.launch()
        StubServer.stop()
    }
}
