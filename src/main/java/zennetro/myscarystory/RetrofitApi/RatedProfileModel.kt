/*
 * Maps a rated item with its id, title and amount, and Gson fills imageUri from the JSON key
 * image.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class RatedProfileModel (
    @SerializedName("id")
    var id: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("image")
    var imageUri: String,
    @SerializedName("amount")
    var amount: Int
)
