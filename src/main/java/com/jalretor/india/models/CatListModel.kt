package com.jalretor.india.models

import com.google.gson.annotations.SerializedName

/** A station, as parsed by Gson from an object of the "radio_data" array. */
class CatListModel(
    @SerializedName("ch_name") var chName: String? = null,
    @SerializedName("ch_url") var chUrl: String? = null,
    @SerializedName("ch_url_2") var chUrl2: String? = null,
    @SerializedName("ch_image") var chImage: String? = null
)
