/*
 * Holds the signed-in user's profile, their stories, a stories error flag and their subscriptions
 * as LiveData, and fills each one by passing its MutableLiveData to ProfileRepository, which
 * writes the results back. Screens read the public LiveData getters and call init or the refresh
 * methods to start loads. The edit methods change the UserModel held inside the current
 * RequestWrapper in place, and some of them also save it through the repository. Because those
 * edits do not post a new value, observers are not notified of them.
 */
package zennetro.myscarystory.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import zennetro.myscarystory.RetrofitApi.FollowersListModel
import zennetro.myscarystory.RetrofitApi.UserStoriesModel
import zennetro.myscarystory.utils.RequestWrapper
import zennetro.myscarystory.utils.UserModel

class ProfileViewModel: ViewModel() {
    private val userProfileData = MutableLiveData<RequestWrapper>()
    private val _userStoriesData = MutableLiveData<List<UserStoriesModel>>()
    private val _userStoriesError = MutableLiveData<Boolean>()
    private val _userSubscriptions = MutableLiveData<List<FollowersListModel>>()

    fun init(){

        // With no profile data loaded yet, the profile and stories are both fetched.
        if(userProfileData.value == null || userProfileData.value?.data == null){
            ProfileRepository.getCurrentUserProfile(userProfileData)
            ProfileRepository.getUserStoriesData(_userStoriesData, _userStoriesError)


        }
        else{
            // With a profile already present, the user data and stories are updated, since the
            // signed-in user may have changed.
            ProfileRepository.updateUserData(userProfileData)
            ProfileRepository.getUserStoriesData(_userStoriesData, _userStoriesError)
            return
        }

        // This check runs only after the first branch, because the else branch returns early.
        if(_userStoriesData.value == null){
            ProfileRepository.getUserStoriesData(_userStoriesData, _userStoriesError)

        }

    }

    fun refresh(){
        ProfileRepository.getCurrentUserProfile(userProfileData)
    }
    fun refreshStories(){
        ProfileRepository.getUserStoriesData(_userStoriesData, _userStoriesError)
    }

    fun refreshSubscriptions(){
        ProfileRepository.getUserSubscriptions(_userSubscriptions)
    }


    val userProfileLiveData: LiveData<RequestWrapper> get() {
        return userProfileData
    }

    val userStoriesData: LiveData<List<UserStoriesModel>> get() {
        return _userStoriesData
    }

    val userStoriesError: LiveData<Boolean> get() {
        return _userStoriesError
    }

    fun getUserSubscriptions(): LiveData<List<FollowersListModel>> {
        return _userSubscriptions
    }


    /**
     * Matching uses FollowersListModel equality, and the result is false while subscriptions have
     * not loaded.
     */
    fun checkIsSubscribed(userId : FollowersListModel):Boolean{
        return _userSubscriptions.value?.contains(userId) ?: false
    }

    /**
     * The count is changed on the held model, then saved and fetched again; for example 10
     * available plus amount 5 gives 15, while a null count stays null. The callback gets true only
     * when no UserModel is loaded.
     */
    fun addSkulls(amount: Int, error : (Boolean) -> Unit){
        if(userProfileData.value?.data is UserModel){
            val value = userProfileData.value?.data as UserModel
            value.availableGhosts =  value.availableGhosts?.plus(amount)
            ProfileRepository.setNewUserData(value)
            refresh()
            error(false)
        }
        else{
            error(true)
        }
    }

    fun setNewUserData(newUserModel : UserModel){
        ProfileRepository.setNewUserData(newUserModel)
        if(userProfileData.value?.data is UserModel){
            // The wrapper's data is swapped without setting a new value, so observers keep seeing
            // the old object until the next fetch.
            userProfileData.value?.data = newUserModel
        }
    }
    fun setNewImage(imageUri: String){
        // This only changes the cached model and does not save it through the repository.
        if(userProfileData.value?.data is UserModel){
            (userProfileData.value?.data as UserModel).imageUri = imageUri
        }
    }

    fun updateUserDataNameAndDesc(userName: String, userDesc : String){
        if(userProfileData.value?.data is UserModel){
            (userProfileData.value?.data as UserModel).username = userName
            (userProfileData.value?.data as UserModel).description = userDesc
            // The edited cached model is then saved through setNewUserData.
            setNewUserData(userProfileData.value?.data as UserModel)
        }
    }


    fun getCurrentUserViewModel(): UserModel{
        val currentModel = userProfileData.value?.data as UserModel?
        return if(currentModel != null){
            currentModel
        }
        else {
            // With no profile loaded, a blank profile with -1 ghosts is returned, so callers can
            // tell it apart from a real profile.
            val userModel = UserModel.createBlankProfile()
            userModel.availableGhosts = -1
            userModel
        }
    }


}
