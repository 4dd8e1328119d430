/*
 * Maps one story list entry. Unlike StoryDataModel, its id is a String, and postImage is its only
 * nullable field.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

class StoryItemModel (
    @SerializedName("id")
    var id: String,
    @SerializedName("category")
    var category: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("post_image")
    var postImage: String?,
    @SerializedName("likes")
    var likes: Int,
    @SerializedName("user_id")
    var userId: String
)
