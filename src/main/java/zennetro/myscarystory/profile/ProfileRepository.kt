/*
 * Each method reads the signed-in uid and returns at once without touching the LiveData when there
 * is none, so observers keep whatever value they held. Results are written with setValue, which
 * relies on the callbacks arriving on the main thread.
 */
package zennetro.myscarystory.profile

import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import zennetro.myscarystory.App
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.RetrofitApi.FollowersListModel
import zennetro.myscarystory.RetrofitApi.UserStoriesModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.RequestWrapper
import zennetro.myscarystory.utils.UserModel

/**
 * Loads the signed-in user's profile from Firebase and its stories and followers from the server
 * into the LiveData it is handed. Nothing is loaded while no user is signed in.
 */
object ProfileRepository {

    fun getCurrentUserProfile(liveData: MutableLiveData<RequestWrapper>) {
        val uid = App.firebaseAuth.currentUser?.uid ?: return
        FBaseHelper.getUserByUIDVM(uid) { user, error ->
            liveData.value = RequestWrapper(user, error)
        }
    }

    /**
     * Reloads the profile exactly as getCurrentUserProfile does.
     */
    fun updateUserData(liveData: MutableLiveData<RequestWrapper>) = getCurrentUserProfile(liveData)

    fun getUserStoriesData(storiesLiveData: MutableLiveData<List<UserStoriesModel>>, errorLiveData: MutableLiveData<Boolean>) {
        val uid = App.firebaseAuth.currentUser?.uid ?: return
        // The failed flag is ignored: an error status and a network failure both give null, which
        // sets the error and keeps the stories shown last.
        ApiCalls.getUserStories(uid) { stories, _ ->
            if (stories != null) storiesLiveData.value = stories
            errorLiveData.value = stories == null
        }
    }

    fun getUserSubscriptions(liveData: MutableLiveData<List<FollowersListModel>>) {
        val uid = App.firebaseAuth.currentUser?.uid ?: return
        // Called on RestApi directly instead of through ApiCalls; a failure is only logged, and
        // the list keeps its old value.
        App.restApi.getFollowersIds(uid).enqueue(object : Callback<List<FollowersListModel>> {
            override fun onResponse(call: Call<List<FollowersListModel>>, response: Response<List<FollowersListModel>>) {
                response.body()?.let { liveData.value = it }
            }

            override fun onFailure(call: Call<List<FollowersListModel>>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    fun setNewUserData(model: UserModel) {
        FBaseHelper.updateUserOnDatabase(model)
    }
}
