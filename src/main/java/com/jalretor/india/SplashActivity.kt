/*
 * Decides where the radio list comes from at launch and then hands off to MainActivity. onCreate
 * uses the cache file when it exists, is non-empty and is younger than
 * CacheSettings.maxAgeMillis(). Otherwise fetchFromNetwork tries the primary URL with an 8 s
 * timeout, then the fallback URL with 5 s, then the bundled asset. A successful network body is
 * written to the cache file, which also refreshes the timestamp in CachePrefs, and is parsed into
 * AppUtils's radio_data array. Every path, including a failed asset read, ends in
 * startMainActivity, which finishes this activity.
 */
package com.jalretor.india

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import utils.AppUtils

class SplashActivity : AppCompatActivity() {

    // المصدر الموحد في AppUtils (JSONArray بجذر "radio_data")

    private val requestQueue: RequestQueue by lazy {
        // The queue is built lazily, so a fresh cache never creates one, and it uses the
        // application context so it does not hold this activity.
        Volley.newRequestQueue(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        lifecycleScope.launch {
            val cacheFile = File(cacheDir, FILE_NAME_MUSIC)
            val timestamp =
                getSharedPreferences("CachePrefs", MODE_PRIVATE).getLong(CACHE_TIMESTAMP_KEY, 0)
            // A missing timestamp reads as 0, which makes the computed age equal to the current
            // epoch time in milliseconds.
            val isCacheStale = (System.currentTimeMillis() - timestamp) > CacheSettings.maxAgeMillis()

            if (!cacheFile.exists() || isCacheStale) {
                Log.d(
                    TAG,
                    (if (isCacheStale) "Cache is stale" else "No cache found") + ". Fetching from network."
                )
                fetchFromNetwork()
            } else {
                Log.d(TAG, "Cache is fresh. Loading from file and proceeding.")
                // readFileAsync turns an IOException into an empty result, so a read error goes to
                // the network just like an empty file.
                val cachedData = withContext(Dispatchers.IO) { readFileAsync(cacheFile) }
                if (cachedData.isNullOrEmpty()) {
                    Log.w(TAG, "Cache file exists but is empty. Fetching from network.")
                    fetchFromNetwork()
                } else {
                    // If the cached text is not valid JSON or has no radio_data array,
                    // parseRadioData falls back to assets, not to the network.
                    parseRadioData(cachedData)
                }
            }
        }
    }

    private fun enqueueRequest(
        url: String,
        timeoutMs: Int,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    ) {
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            { response ->
                try {
                    // The body is parsed only to check that it is a JSON object; the original
                    // string is passed on, and a body that is not an object counts as a failure of
                    // this source.
                    JSONObject(response)
                    onSuccess(response)
                } catch (e: JSONException) {
                    Log.e(TAG, "JSON validation failed for $url", e)
                    onFailure()
                }
            },
            { error ->
                Log.w(TAG, "Request failed for $url: ${error.message}")
                onFailure()
            })

        // Single attempt per URL; failure moves on to the next source
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                timeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Volley's own HTTP cache is bypassed, so freshness is decided only by the cache file and
        // its timestamp.
        stringRequest.setShouldCache(false)
        requestQueue.add(stringRequest)
    }

    private fun fetchFromNetwork() {
        val primaryUrl = getString(R.string.radios_url)
        val fallbackUrl = getString(R.string.fallback_radios_url)

        // Chain: the primary URL gets 8000 ms, and on failure the fallback URL gets 5000 ms, then
        // the assets.
        enqueueRequest(
            url = primaryUrl,
            timeoutMs = 8000,
            onSuccess = { response -> onNetworkResponse(response) },
            onFailure = { retryWithShortTimeout(fallbackUrl) }
        )
    }

    private fun onNetworkResponse(response: String) {
        // The cache write is launched without waiting, so parsing and the hand-off to MainActivity
        // do not wait for disk I/O.
        lifecycleScope.launch { writeCacheAsync(response, FILE_NAME_MUSIC) }
        parseRadioData(response)
    }

    private fun retryWithShortTimeout(fallbackUrl: String) {
        enqueueRequest(
            url = fallbackUrl,
            timeoutMs = 5000,
            onSuccess = { response -> onFallbackResponse(response) },
            onFailure = { fallbackToAssets() }
        )
    }

    private fun onFallbackResponse(response: String) {
        lifecycleScope.launch { writeCacheAsync(response, FILE_NAME_MUSIC) }
        parseRadioData(response)
    }

    private fun fallbackToAssets() {
        loadFromAssets()
    }

    private fun parseRadioData(jsonData: String) {
        try {
            val root = JSONObject(jsonData)
            // A body without a radio_data array throws JSONException here and goes to the assets
            // fallback.
            AppUtils.setRadioDataArray(root.getJSONArray("radio_data"))
            Log.d(TAG, "JSON Array loaded. Size: ${AppUtils.getRadioDataArray().length()}.")
            startMainActivity()
        } catch (e: JSONException) {
            Log.e(TAG, "JSON parsing failed. Falling back to assets.", e)
            loadFromAssets()
        }
    }

    private fun loadFromAssets() {
        Log.w(TAG, "FINAL FALLBACK: Loading from assets.")
        try {
            val jsonString: String =
                assets.open(ASSETS_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Parsed here and not by parseRadioData, whose failure path calls this method again: a
            // malformed asset ends in the catch below.
            AppUtils.setRadioDataArray(JSONObject(jsonString).getJSONArray("radio_data"))
            startMainActivity()
        } catch (e: Exception) {
            Log.e(TAG, "CRITICAL: Failed to load from assets.", e)
            // MainActivity is started even when the asset fails, so the app never stays on the
            // splash screen; AppUtils gets no new array in that case.
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    private suspend fun readFileAsync(file: File): String {
        return withContext(Dispatchers.IO) {
            try {
                file.readText()
            } catch (e: IOException) {
                Log.e(TAG, "Can not read file: ${file.name}", e)
                ""
            }
        }
    }

    private suspend fun writeCacheAsync(data: String, fileName: String) {
        withContext(Dispatchers.IO) {
            try {
                File(cacheDir, fileName).writeText(data)
                Log.d(TAG, "File '$fileName' written to cache.")
                // The timestamp is saved only after writeText succeeds, so a failed write leaves
                // the previous timestamp in place.
                getSharedPreferences("CachePrefs", MODE_PRIVATE)
                    .edit { putLong(CACHE_TIMESTAMP_KEY, System.currentTimeMillis()) }
                Log.d(TAG, "Cache timestamp updated.")
            } catch (e: IOException) {
                Log.e(TAG, "File write failed for '$fileName'", e)
            }
        }
    }

    companion object {
        private const val TAG = "SplashActivity"
        private const val CACHE_TIMESTAMP_KEY = "cache_timestamp"
        /**
         * This is the cache file inside cacheDir; despite the .txt name, it holds the raw JSON
         * body.
         */
        private const val FILE_NAME_MUSIC = "music.txt"
        private const val ASSETS_FILE = "radios.json"
    }
}
