/*
 * Loads stories from the current user's followed authors through the REST API and exposes the
 * results, the loading state and an error flag as LiveData. init resets the error flag and the
 * list, then starts the first request; loadMore starts another one. Each request sets loading to
 * true, and either callback sets it back to false.
 */
package zennetro.myscarystory.followed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import zennetro.myscarystory.App
import zennetro.myscarystory.RetrofitApi.StoryItemModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowedVM() : ViewModel() {
    val errorData = MutableLiveData<Boolean>()
    val loadingStatus = MutableLiveData<Boolean>()
    val followedListData = MutableLiveData<List<StoryItemModel>>()
    
    fun init() {
        errorData.value = false
        // An empty list makes the first offset 0 and keeps the non-null assertion in the request
        // from failing.
        followedListData.value = listOf()
        getUserSubscriptionsStories()
    }
    
    fun loadMore() {
        getUserSubscriptionsStories()
    }
    
    private fun getUserSubscriptionsStories() {
        // With no signed-in user, no request is sent and loadingStatus stays true.
        loadingStatus.value = true
        val cUser = App.firebaseAuth.currentUser
        if (cUser != null) {
            // The offset sent is the size of the list currently held in followedListData.
            App.restApi.getFollowedStories(
                cUser.uid, followedListData.value?.size!!
            ).enqueue(object : Callback<List<StoryItemModel>> {
                override fun onFailure(call: Call<List<StoryItemModel>>, t: Throwable) {
                    loadingStatus.value = false
                    errorData.value = true
                    t.printStackTrace()
                }
            
                override fun onResponse(
                    call: Call<List<StoryItemModel>>,
                    response: Response<List<StoryItemModel>>
                ) {
                    loadingStatus.value = false
                    errorData.value = false
                    // A null body leaves the previous list in place, but observers still see
                    // loading turned off.
                    response.body()?.let { followedListData.value = it }
                }
            })
        }
    }
}
