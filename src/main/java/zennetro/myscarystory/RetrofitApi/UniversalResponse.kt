/*
 * Generic reply that holds only an error flag and a message.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class UniversalResponse(
    @SerializedName("error")
    var error: Boolean,
    @SerializedName("message")
    var message: String
)
