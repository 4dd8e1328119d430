/*
 * Holds one full story as Gson reads it, including its text, tags, image, likes and comment list.
 */
package zennetro.myscarystory.RetrofitApi

import com.google.gson.annotations.SerializedName

/**
 * postImage, userId, isRated and follows may be null, and comments has no SerializedName, so Gson
 * reads it from the key comments.
 */
class StoryDataModel(
    @SerializedName("id")
    var id: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("text")
    var text: String,
    @SerializedName("category")
    var category: Int,
    @SerializedName("tags")
    var tags: String,
    @SerializedName("post_image")
    var postImage: String?,
    @SerializedName("user_id")
    var userId: String?,
    @SerializedName("likes")
    var likes: Int,
    @SerializedName("rated")
    var isRated: Boolean? = null,
    @SerializedName("follows")
    var follows: Boolean? = null,
    var comments: List<CommentModel>
){
    /**
     * Builds a short summary that leaves out text, postImage, follows and comments.
     */
    override fun toString(): String {
        return "$id, $title, $category, $tags, $userId, $likes, $isRated"
    }
}
