/*
 * Maps a story summary, and Gson fills the nullable imageUri from the JSON key image.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class UserStoriesModel(
    @SerializedName("id")
    var id: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("likes")
    var likes: Int,
    @SerializedName("image")
    var imageUri: String? = null
)
