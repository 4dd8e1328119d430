/*
 * Carries a count that Gson reads from the followers key into amount.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class ProfFollCountResponse(
    @SerializedName("followers")
    var amount: Int
)
