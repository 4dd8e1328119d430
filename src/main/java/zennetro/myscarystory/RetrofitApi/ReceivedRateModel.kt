/*
 * Holds user_id, title and amount without SerializedName, so Gson matches the JSON keys to the
 * property names as written.
 */
package zennetro.myscarystory.RetrofitApi

data class ReceivedRateModel(
    var user_id: String,
    var title: String,
    var amount: Int
)
