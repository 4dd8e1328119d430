/*
 * Holds one comment, which Gson maps from the JSON keys id, uid and text.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

data class CommentModel(
    @SerializedName("id") var id: Int,
    @SerializedName("uid") var uid: String,
    @SerializedName("text") var text: String
)
