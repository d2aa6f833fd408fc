package utils

import android.content.Context
import android.net.ConnectivityManager
import com.jalretor.india.models.CatListModel
import java.util.ArrayList
import org.json.JSONArray

/**
 * The one store of the station data that SplashActivity loads (the JSONArray under "radio_data"),
 * the lists that the station screen and the player service parse from it, and the index of the
 * current station.
 */
object AppUtils {
    private var radioDataArray = JSONArray()
    private var channelList: ArrayList<*>? = null
    private var audioList: ArrayList<CatListModel>? = null
    private var audioIndex = -1
    private var favouriteList = JSONArray()

    fun setRadioDataArray(array: JSONArray) {
        radioDataArray = array
    }

    fun getRadioDataArray(): JSONArray = radioDataArray

    fun setChannelList(list: ArrayList<*>?) {
        channelList = list
    }

    fun getChannelList(): ArrayList<*>? = channelList

    fun setAudioList(list: ArrayList<CatListModel>?) {
        audioList = list
    }

    fun getAudioList(): ArrayList<CatListModel>? = audioList

    fun setAudioIndex(index: Int) {
        audioIndex = index
    }

    fun getAudioIndex(): Int = audioIndex

    fun playNewAudioAction(): String = "com.jalretor.india.PlayNewAudio"

    fun getPrefsName(): String = "RadioPrefs"

    fun getFavouriteKey(): String = "favourites"

    fun setFavouriteList(list: JSONArray) {
        favouriteList = list
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
