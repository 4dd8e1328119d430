/*
 * Wraps each RestApi call so callers get one callback with the parsed body, or null, and a flag
 * telling whether the request failed outright. Every request is enqueued, so its callback arrives
 * later, on the main thread through the executor App gives Retrofit.
 */
package zennetro.myscarystory.RetrofitApi

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import zennetro.myscarystory.App
import java.io.File

/**
 * Server requests behind one callback shape: the result (null when none came) and whether the
 * request failed to reach the server. Requests on the current user's behalf take its uid here.
 */
object ApiCalls {
    /**
     * Read on every call, so a request made while signed out sends a null uid.
     */
    private val currentUid get() = App.firebaseAuth.currentUser?.uid

    /**
     * Any HTTP reply, even an error status, counts as not failed; Retrofit gives a null body for
     * non-2xx codes, so callers then see null with false. Only a network or parsing error reaches
     * onFailure and gives null with true.
     */
    private fun <T> Call<T>.answer(callback: (T?, Boolean) -> Unit) = enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = callback(response.body(), false)

        override fun onFailure(call: Call<T>, t: Throwable) {
            t.printStackTrace()
            callback(null, true)
        }
    })

    fun getFeaturedList(callback: (List<StoryItemModel>?, Boolean) -> Unit) =
        App.restApi.getFeatured().answer(callback)

    fun getStoryData(id: Int, uid: String?, callback: (StoryDataModel?, Boolean) -> Unit) =
        App.restApi.getStoryData(id, uid).answer(callback)

    // A rating the server did not take answers null.
    fun rateStory(storyId: Int, amount: Int, callback: (GhostsToStoryModel?, Boolean) -> Unit) =
        App.restApi.sendGhostsToStory(storyId, amount, currentUid).answer { r, failed -> callback(r?.takeIf { it.success }, failed) }

    /**
     * Unlike the follow and rating calls, the commenting uid is passed in by the caller rather
     * than read from the signed-in user.
     */
    fun sendComment(uid: String?, storyId: Int, text: String, callback: (UniversalResponse?, Boolean) -> Unit) =
        App.restApi.sendComment(storyId, uid, text).answer(callback)

    fun loadFollowersCount(uid: String, callback: (ProfFollCountResponse?, Boolean) -> Unit) =
        App.restApi.getFollowersAmount(uid).answer(callback)

    fun getUserStories(uid: String, callback: (List<UserStoriesModel>?, Boolean) -> Unit) =
        App.restApi.getUserStories(uid).answer(callback)

    // A reply without a body counts as an error.
    fun checkIsUserSubscribed(uid: String, callback: (Boolean, Boolean) -> Unit) =
        App.restApi.checkIsUserSubscribed(currentUid, uid).answer { r, failed -> callback(r?.subscribed ?: false, failed || r == null) }

    fun followUser(uid: String, callback: (UniversalResponse?, Boolean) -> Unit) =
        App.restApi.followUser(currentUid, uid).answer(callback)

    fun unfollowUser(uid: String, callback: (UniversalResponse?, Boolean) -> Unit) =
        App.restApi.unfollowUser(currentUid, uid).answer(callback)

    fun postUserImageToServer(image: MultipartBody.Part, callback: (SendImageResponse?, Boolean) -> Unit) =
        App.restApi.postUserImage(image, currentUid).answer(callback)

    // The image goes in the multipart field "image" under its file name, only when a path is given.
    fun postStory(title: String, tags: String, category: Int, imagePath: String?, text: String,
                  callback: (UniversalResponse?, Boolean) -> Unit) {
        // Without an image the story goes to postStoryWOImage with the same fields.
        if (imagePath == null) return App.restApi.postStoryWOImage(title, category, text, tags, currentUid).answer(callback)
        val file = File(imagePath)
        // OkHttp opens the file only when the body is written, so a path that cannot be read comes
        // back through onFailure as failed.
        val image = MultipartBody.Part.createFormData("image", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        App.restApi.postStory(image, title, category, text, tags, currentUid).answer(callback)
    }
}
