package com.jalretor.india

import java.util.concurrent.TimeUnit

object CacheSettings {
    /** The age after which SplashActivity fetches the station list again. */
    fun maxAgeMillis(): Long = TimeUnit.HOURS.toMillis(24)
}
