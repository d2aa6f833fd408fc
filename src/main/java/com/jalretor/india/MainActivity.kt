package com.jalretor.india

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import utils.AppUtils

/** Lists the stations that SplashActivity loaded; tapping one opens it. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val stations = AppUtils.getRadioDataArray()
        val names = (0..<stations.length()).map { stations.getJSONObject(it).optString("ch_name") }
        val stationList = findViewById<ListView>(R.id.stationList)
        stationList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        stationList.setOnItemClickListener { _, _, position, _ ->
            AppUtils.setAudioIndex(position)
            startActivity(Intent(this, RadioStationActivity::class.java))
        }
    }
}
