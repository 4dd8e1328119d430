/*
 * Reads a JSON reply whose successful flag Gson stores in success.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class GhostsToStoryModel(
    @SerializedName("successful")
    var success: Boolean
)
