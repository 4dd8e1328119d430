/*
 * Maps one follower entry, and Gson fills userId from the JSON key user_id.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class FollowersListModel (
    @SerializedName("id")
    var id: Int,
    @SerializedName("user_id")
    var userId: String
)
