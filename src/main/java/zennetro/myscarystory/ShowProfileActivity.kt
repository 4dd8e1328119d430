package zennetro.myscarystory

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.adapters.RecyclerShowProfileAdapter
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers

class ShowProfileActivity : AppCompatActivity() {

    /**
     * This holds the follow state. It is set from the intent, can be replaced by the server check,
     * and flips after each successful follow or unfollow.
     */
    var isUserFollowed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_profile)

        // getting userID from intent
        val userID = intent.getStringExtra(Constants.SHOW_PROFILE_USERID) ?: "1"

        // loading UserModel object for given user and placing all data in it's
        // corresponding views and loading followers count, stories
        FBaseHelper.getUserByUID(userID) {
            findViewById<TextView>(R.id.spUsernameText).text = it?.username
            findViewById<TextView>(R.id.spUserDescription).text = it?.description
            findViewById<TextView>(R.id.spOverallGhosts).text = it?.overallGhosts?.toString()
            findViewById<TextView>(R.id.spFollowersCountText).text  = it?.followersCount?.toString()

            // checking for valid imageURI and placing given image or noImage in corresponding image View
            val image = it?.imageUri
            if (image != null) {
                findViewById<SimpleDraweeView>(R.id.spUserImage).setImageURI(image)
            } else {
                // With no image URI, the bundled no_image drawable is shown so the view is never
                // left blank.
                findViewById<SimpleDraweeView>(R.id.spUserImage).setImageURI(Helpers.getUriForResource(R.drawable.no_image))
            }

            // launching followersCountFetcher and storyLoader method
            initFollowersCount(userID)
            // Followers and stories load only after the user lookup returns, so they never run if
            // that callback never fires.
            loadStories(userID)
        }

        // reading the followed state passed in the intent
        isUserFollowed = intent.getBooleanExtra(Constants.SHOW_PROFILE_FOLLOWED, false)

        // calling follow button init
        initFollowButton(userID)
    }

    // Re-setting followers count from server
    private fun initFollowersCount(userID: String) {
        // A non-null result replaces the count taken from the user model. On a null result without
        // an error, the earlier value stays.
        ApiCalls.loadFollowersCount(userID){ followers, hasError ->
            if (hasError) {
                Helpers.showToast(this@ShowProfileActivity, getString(R.string.unable_get_followers))
            } else {
                if (followers != null) {
                    findViewById<TextView>(R.id.spFollowersCountText).text = followers.amount.toString()
                }
            }
        }
    }

    // loading UserStories list and paint it in corresponding recyclerView
    private fun loadStories(userID: String) {
        // retrieving list from server
        ApiCalls.getUserStories(userID) { stories, hasError ->
            if (hasError) {
                Helpers.showToast(this@ShowProfileActivity, getString(R.string.unable_load_user_stories))
            } else {
                if (stories != null) {
                    // configuring RecyclerView
                    findViewById<RecyclerView>(R.id.spRecyclerView).layoutManager = LinearLayoutManager(this@ShowProfileActivity)
                    val adapter = RecyclerShowProfileAdapter()
                    // The list is filled before the adapter is attached, so the first layout
                    // already shows the stories.
                    adapter.swapList(stories)
                    findViewById<RecyclerView>(R.id.spRecyclerView).adapter = adapter

                    // attaching interface on card View clicks
                    adapter.attachListener(object : RecyclerShowProfileAdapter.OnUserStoriesClick {
                        override fun onItemClicked(storyID: Int, storyTitle: String, storyUri: String?) {
                            StoryViewActivity.launch(this@ShowProfileActivity, storyID, storyTitle)
                        }
                    })
                } else {
                    Helpers.showToast(this@ShowProfileActivity, getString(R.string.unable_load_user_stories))
                }
            }
        }
    }


    /** --------------------------- Follow Button block -------------------------- */

    private fun initFollowButton(userID: String) {

        // the follow button is not set up if user is not logged in
        if (App.firebaseAuth.currentUser == null) {
            return
        }

        // checking if isUserFollowed was already set from the intent
        // and do check on server only if it was not set

        if (isUserFollowed) {
            // The intent already says the user is followed, so the server check is skipped.
            initButton(userID)
        } else {
            // A failed check counts as not followed, so the button still appears and offers to
            // follow.
            ApiCalls.checkIsUserSubscribed(userID) { isFollowed, hasError ->
                isUserFollowed = if (hasError) {
                    false
                } else {
                    isFollowed
                }
                initButton(userID)
            }
        }
    }

    // Kind of fade out animation and closing activity

    override fun onBackPressed() {
        finish()
        // This is called right after finish() so the fade applies to this activity closing.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Initializing follow button and placing correcting text on it
    fun initButton(userId: String) {

        // Only the followed case changes the text here. When not followed, the button keeps the
        // text it already has.
        if (isUserFollowed) {
            findViewById<Button>(R.id.spButtonFollow).text = getString(R.string.unfollow)
        }

        // The listener reads isUserFollowed when the button is clicked, not when it is set up, so
        // each successful request flips what the next click does.
        findViewById<Button>(R.id.spButtonFollow).setOnClickListener {

            // disabling the button while the follow/unfollow request is in progress

            if (isUserFollowed) {
                findViewById<Button>(R.id.spButtonFollow).text = getString(R.string.unfollow)
                // The button stays disabled until the request is answered, which blocks double
                // taps from sending duplicate requests; a failure leaves it enabled for a retry.
                findViewById<Button>(R.id.spButtonFollow).isEnabled = false

                ApiCalls.unfollowUser(userId) { response, hasError ->
                    findViewById<Button>(R.id.spButtonFollow).isEnabled = true
                    if (hasError) {
                        Helpers.showToast(this@ShowProfileActivity, getString(R.string.unable_connect_to_server))
                    } else {
                        if (response != null) {
                            if (response.error) {
                                Helpers.showToast(this@ShowProfileActivity, response.message)
                            } else {
                                // The state is flipped before the count is changed, so the label
                                // and the next click both match the new state.
                                isUserFollowed = false
                                findViewById<Button>(R.id.spButtonFollow).text = getString(R.string.follow)

                                changeCurrentFollowerAmount(false)
                            }
                        }
                    }
                }

            } else {
                findViewById<Button>(R.id.spButtonFollow).text = getString(R.string.follow)
                findViewById<Button>(R.id.spButtonFollow).isEnabled = false

                ApiCalls.followUser(userId) { response, hasError ->
                    findViewById<Button>(R.id.spButtonFollow).isEnabled = true
                    if (hasError) {
                        Helpers.showToast(this@ShowProfileActivity, getString(R.string.unable_connect_to_server))
                    } else {
                        if (response != null) {
                            if (response.error) {
                                Helpers.showToast(this@ShowProfileActivity, response.message)
                            } else {
                                isUserFollowed = true
                                findViewById<Button>(R.id.spButtonFollow).text = getString(R.string.unfollow)

                                changeCurrentFollowerAmount(true)
                            }
                        }
                    }
                }
            }




        }

        // after setting text and listener we show button widget with smooth animation to alpha = 1
        findViewById<Button>(R.id.spButtonFollow).animate()
            .alpha(1f)
            .setDuration(300)
            .withEndAction {
                // The button becomes VISIBLE only after the 300 ms fade to full alpha ends.
                findViewById<Button>(R.id.spButtonFollow).visibility = View.VISIBLE
            }
            .start()

    }

    fun changeCurrentFollowerAmount(isFollowed: Boolean) {
        val followers = findViewById<TextView>(R.id.spFollowersCountText).text.toString()
        // Parses the count shown on screen, so it relies on the label holding a plain integer. For
        // example, "12" becomes 13 after a follow and 11 after an unfollow.
        var newFollowersAmount = followers.toInt()

        newFollowersAmount = if (isFollowed) {
            ++newFollowersAmount
        } else {
            --newFollowersAmount
        }

        findViewById<TextView>(R.id.spFollowersCountText).text = newFollowersAmount.toString()
    }



    /** --------------------------- \Follow Button -------------------------- */
}
