/*
 * Reads a reply with an error flag and a message, and Gson maps the image_uri key to imageUri.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class SendImageResponse(
    @SerializedName("error")
    var error: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("image_uri")
    var imageUri: String
)
