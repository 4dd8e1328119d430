/*
 * Shows one story fetched from the backend by its id, then builds the rating panel, the author
 * block and the comment list under the story text. `launch` puts the id and title into the intent,
 * and `onCreate` reads them and calls `getStoryDataById`. When the server answers, that callback
 * fills in the text and header image and, for stories with an author, calls `initBottomLayouts`.
 * All added views go into `svContentLayout`: the rate view right away, and the author and comments
 * layout only once the author lookup returns. Rating and commenting send requests through
 * `ApiCalls` and update the views in place from their callbacks instead of reloading the story.
 */
package zennetro.myscarystory

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import com.facebook.drawee.view.SimpleDraweeView
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.RetrofitApi.CommentModel
import zennetro.myscarystory.RetrofitApi.StoryDataModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers
import kotlinx.android.synthetic.main.activity_story_view.*

class StoryViewActivity : AppCompatActivity() {

    // Intent extra keys; only the id key is visible outside the class.
    companion object {
        const val OPEN_STORY_ID_EXTRA = "OPEN_STORY_ID_EXTRA"
        private const val OPEN_STORY_TITLE_EXTRA = "OPEN_STORY_TITLE_EXTRA"
        private const val INTENT_IMAGE_DATA = "INTENT_IMAGE_DATA"

        /**
         * Variant for fragments: the result comes back to the fragment. A missing image is stored
         * as a null String extra.
         */
        fun launch(fragment: Fragment, storyId: Int, storyTitle: String, image: String? = null) {
            val intent = Intent(fragment.context, StoryViewActivity::class.java)
            intent.putExtra(OPEN_STORY_ID_EXTRA, storyId)
            intent.putExtra(OPEN_STORY_TITLE_EXTRA, storyTitle)
            intent.putExtra(INTENT_IMAGE_DATA, image)
            // OPEN_STORY_REQUEST is used by both launch paths. The caller reads the
            // OPEN_STORY_BACK_* extras set in setResultOK.
            fragment.startActivityForResult(intent, Constants.OPEN_STORY_REQUEST)
        }

        /**
         * Same intent as the fragment variant, but the result goes to the launching activity.
         */
        fun launch(activity: Activity, storyId: Int, storyTitle: String, image: String? = null) {
            val intent = Intent(activity, StoryViewActivity::class.java)
            intent.putExtra(OPEN_STORY_ID_EXTRA, storyId)
            intent.putExtra(OPEN_STORY_TITLE_EXTRA, storyTitle)
            intent.putExtra(INTENT_IMAGE_DATA, image)
            activity.startActivityForResult(intent, Constants.OPEN_STORY_REQUEST)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_view)
        // The toolbar must be set before `supportActionBar` is read, otherwise it is null; the
        // home arrow it enables is handled in `onOptionsItemSelected`.
        setSupportActionBar(svToolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // A missing id becomes 0 and is still sent to the server. A missing title shows a single
        // space until the server title replaces it.
        val storyId = intent.getIntExtra(OPEN_STORY_ID_EXTRA, 0)
        val storyTitle = intent.getStringExtra(OPEN_STORY_TITLE_EXTRA) ?: " "
        svToolbar.title = storyTitle
        svCollapsingToolbar.title = storyTitle
        // The uid is null when signed out; it is passed so the server can report whether this user
        // already rated the story.
        val currentUser = App.firebaseAuth.currentUser
        getStoryDataById(storyId, currentUser?.uid)
    }

    /**
     * Init View for give user ghosts box
     */

    private fun initRateView(
        storyModel: StoryDataModel,
        registeredUser: Boolean,
        isRated: Boolean
    ): View {
        // Inflated without a parent; the caller adds the returned view to `svContentLayout`.
        val rateView = LayoutInflater.from(this@StoryViewActivity)
            .inflate(R.layout.sv_rate_layout, null, false)
        rateView.findViewById<TextView>(R.id.svGhostsCount).apply {
            // This text is parsed back to an Int in `rateThisStory` to add the given ghosts, so it
            // must stay a plain integer.
            text = storyModel.likes.toString()
        }
        // The rating buttons are made visible only for a signed-in user who has not rated. The
        // author is passed `isRated = true`, so an author never sees them on their own story.
        if (registeredUser && !isRated) {
            rateView.findViewById<LinearLayout>(R.id.svLayoutRateButtons).apply {
                visibility = View.VISIBLE
            }
            rateView.findViewById<Button>(R.id.svButton1Ghosts).apply {
                setOnClickListener{
                    // Both buttons are disabled before the request starts. `rateThisStory`
                    // re-enables them on refusal or failure, and hides the row on success.
                    showHideRatePBAndBlockButtons(true, rateView)
                    rateThisStory(storyModel, 1, rateView)
                }
            }
            rateView.findViewById<Button>(R.id.svButton5Ghosts).apply {
                setOnClickListener {
                    showHideRatePBAndBlockButtons(true, rateView)
                    rateThisStory(storyModel, 5, rateView)
                }
            }
        }
        return rateView
    }

    /**
     * This method using when user click rate button show them progress bar
     * @param show True = show, else hide
     * @param rateView Rate view
     */

    private fun showHideRatePBAndBlockButtons(show: Boolean, rateView: View) {
        // `true` pairs with the start of a rating request; `false` restores the buttons after a
        // refusal or failed request.
        if(show){
            rateView.findViewById<ProgressBar>(R.id.svRateProgressBar).visibility = View.VISIBLE
            rateView.findViewById<Button>(R.id.svButton1Ghosts).isEnabled = false
            rateView.findViewById<Button>(R.id.svButton5Ghosts).isEnabled = false
        } else {
            rateView.findViewById<ProgressBar>(R.id.svRateProgressBar).visibility = View.GONE
            rateView.findViewById<Button>(R.id.svButton1Ghosts).isEnabled = true
            rateView.findViewById<Button>(R.id.svButton5Ghosts).isEnabled = true
        }

    }

    /**
     * Get data about story by id.
     * @param storyId ID of this story
     * @param uid UID of current user for get data about is followed or notAdded rated
     */

    fun getStoryDataById(storyId: Int, uid: String?) {
        // The loading bar is expanded here and collapsed in both the failure branch and the
        // success branch.
        isLoading(true)
        ApiCalls.getStoryData(storyId, uid) { storyDataModel: StoryDataModel?, loadingFail: Boolean ->
            if (loadingFail) {
                isLoading(false)
                svErrorLayout.visibility = View.VISIBLE
                // The listener is replaced on each failure and retries with the same id and uid;
                // the error layout is hidden once the new request is under way.
                svRetryButton.setOnClickListener {
                    getStoryDataById(storyId, uid)
                    svErrorLayout.visibility = View.GONE
                }
            } else if (storyDataModel != null) {
                svToolbar.title = storyDataModel.title
                svCollapsingToolbar.title = storyDataModel.title
                svStoryText.text = storyDataModel.text
                // A null `postImage` falls back to a bundled placeholder drawable.
                if (storyDataModel.postImage != null)
                    svToolbarImage.setImageURI(storyDataModel.postImage)
                else
                    svToolbarImage.setImageURI(Helpers.getUriForResource(R.drawable.no_story_image))
                // A null `userId` is treated as a deleted story: no bottom layouts are built, so
                // there is no rating, no comments and `setResultOK` is never called.
                if (storyDataModel.userId == null) {
                    initStoryDeletedNotify()
                } else {
                    // Sign-in is checked again at callback time rather than reusing the uid
                    // captured in `onCreate`.
                    val signedIn = App.firebaseAuth.currentUser != null
                    initBottomLayouts(storyDataModel, signedIn)
                }
                isLoading(false)
            }
        }
    }

    // Builds the result the caller reads. It is only called after the author lookup in
    // `initBottomLayouts` returns, so leaving before then sets no result.
    fun setResultOK(
        storyId: Int,
        storyTitle: String?,
        authorName: String,
        postImage: String?
    ) {
        val backIntent = Intent().apply {
            putExtra(Constants.OPEN_STORY_BACK_ID, storyId)
            putExtra(Constants.OPEN_STORY_BACK_TITLE, storyTitle)
            putExtra(Constants.OPEN_STORY_BACK_AUTHOR, authorName)
            putExtra(Constants.OPEN_STORY_BACK_IMAGE, postImage)
        }
        setResult(Activity.RESULT_OK, backIntent)
    }

    /**
     * Init Bottom Layout after story text view
     * @param storyDataModel Data about story from backend server
     * @param isSignedIn Is user signed now
     */

    fun initBottomLayouts(storyDataModel: StoryDataModel, isSignedIn: Boolean) {
        // Inflated now but added to `svContentLayout` only inside the author callback, and only if
        // a user model comes back.
        val layout = LayoutInflater.from(this@StoryViewActivity)
         .inflate(R.layout.sv_bottom_layout, null, false)
        if (isSignedIn) {
            //For signed user
            val user = App.firebaseAuth.currentUser
            // If the user signed out between the check and here, `let` skips and no rate view is
            // added.
            user?.let {
                when (it.uid) {
                    //If it's me
                    storyDataModel.userId -> {
                        svContentLayout.addView(initRateView(storyDataModel, true, true))
                    }
                    //If it's not me
                    else -> {
                        // `isRated!!` throws if the server omits `isRated` for a signed-in reader
                        // who is not the author.
                        svContentLayout.addView(
                            initRateView(
                                storyDataModel,
                                true,
                                storyDataModel.isRated!!
                            )
                        )
                    }
                }
            }
        } else {
            //if unregistered
            svContentLayout.addView(initRateView(storyDataModel, false, false))
        }
        //Init data for author
        storyDataModel.userId?.let {
            // Asynchronous: the rate view is already added, so the author and comments block
            // always comes after it in `svContentLayout`.
            FBaseHelper.getUserByUID(it) { userModel ->
                userModel?.apply {
                    if (imageUri != null) {
                        layout.findViewById<SimpleDraweeView>(R.id.svAuthorImage)
                            .setImageURI(imageUri)
                    } else {
                        layout.findViewById<SimpleDraweeView>(R.id.svAuthorImage)
                            .setImageURI(Helpers.getUriForResource(R.drawable.no_image))
                    }
                    layout.findViewById<TextView>(R.id.svAuthorName).text = username
                    layout.findViewById<TextView>(R.id.svAuthorName).setOnClickListener {
                        // `uid` and `username` resolve to the fetched user model inside `apply`.
                        // The story's `follows` flag becomes the profile's followed state.
                        openUserProfile(uid, storyDataModel.follows)
                    }
                    // A null description leaves the layout's own text in place.
                    description?.let {
                        layout.findViewById<TextView>(R.id.svAuthorDescription).text = it
                    }
                    //Init comments views
                    val commentsContainer =
                        layout.findViewById<LinearLayoutCompat>(R.id.svCommentsContainer)
                    val addCommentLayout = layout.findViewById<ConstraintLayout>(
                        R.id.svAddCommentContainer
                    )
                    initCommentsView(
                        storyDataModel.comments,
                        commentsContainer,
                        addCommentLayout,
                        storyDataModel.id
                    )
                    // When `userModel` is null, this block is skipped but the result below is
                    // still set, with "Anonymous" as the author.
                    svContentLayout.addView(layout)

                }
                //For back data
                setResultOK(
                    storyDataModel.id,
                    storyDataModel.title,
                    userModel?.username ?: "Anonymous",
                    storyDataModel.postImage ?: ""
                )
            }
        }
    }

    // Every item is reported as handled; only the home arrow closes the screen, which returns any
    // result set by `setResultOK`.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }

        return true
    }

    // Shows and hides the bar by switching its height between wrap_content and 0, not by changing
    // visibility.
    fun isLoading(loading: Boolean) {
        if (loading) {
            svLoadingBarLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            svLoadingBarLayout.layoutParams.height = 0
        }
    }

    private fun rateThisStory(
        storyDataModel: StoryDataModel,
        ghostsCount: Int,
        rateView: View
    ) {
        // Reads the profile view model's current value; it is refreshed after a successful rating
        // so the next check sees the spent ghosts.
        val availableGhosts = App.profileVM.getCurrentUserViewModel().availableGhosts
        // A null balance counts as -1 and is refused, as is any balance below the ghosts given; the
        // toast then shows, the buttons come back and nothing is sent.
        if ((availableGhosts ?: -1) < ghostsCount) {
            showHideRatePBAndBlockButtons(false, rateView)
            Toast.makeText(
                this@StoryViewActivity,
                getString(R.string.not_enough_skulls),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // `userId` is non-null here, because `initBottomLayouts` only runs for stories with an
        // author; the `!!` below relies on it.
        storyDataModel.userId?.let {
            ApiCalls.rateStory(storyDataModel.id, ghostsCount)
            { response, isConnectError ->
                when {
                    // Connection failure: the buttons come back so the user can try again.
                    isConnectError -> {
                        showHideRatePBAndBlockButtons(false, rateView)
                        Helpers.showToast(
                            this@StoryViewActivity,
                            getString(R.string.unable_connect_to_server)
                        )
                    }
                    response != null -> {
                        // After the server accepts the rating, the ghosts are sent from the
                        // signed-in user to the author; this needs a current user, hence `!!`.
                        FBaseHelper.sendGhosts(
                            App.firebaseAuth.currentUser!!.uid,
                            storyDataModel.userId!!,
                            ghostsCount
                        )
                        // The button row is hidden, and the buttons stay disabled, so one visit
                        // allows at most one rating.
                        rateView.findViewById<LinearLayout>(R.id.svLayoutRateButtons).visibility =
                            View.GONE
                        // The count is updated locally without refetching; for example, "12" plus
                        // 5 ghosts shows "17".
                        val previousCount =
                            rateView.findViewById<TextView>(R.id.svGhostsCount).text.toString()
                                .toInt()
                        rateView.findViewById<TextView>(R.id.svGhostsCount).text =
                            (previousCount + ghostsCount).toString()
                        App.profileVM.refresh()
                    }
                    else -> {
                        Helpers.showToast(
                            this@StoryViewActivity,
                            getString(R.string.unable_connect_to_server)
                        )
                        showHideRatePBAndBlockButtons(false, rateView)
                    }
                }
            }
        }
    }

    /**
     * Init comments view
     * @param commentsList List of comments
     * @param container Main container where we add all comments
     * @param addComentContainer Where we get comment text
     * @param storyId ID of this story
     */

    fun initCommentsView(
        commentsList: List<CommentModel>,
        container: ViewGroup,
        addComentContainer: View,
        storyId: Int
    ) {
        // A vertical wrapper that holds either the empty notice or the comment rows; it is added
        // to `container` after the send listener is set.
        val mContainer = LinearLayoutCompat(this@StoryViewActivity)
        val containerParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mContainer.layoutParams = containerParams
        mContainer.orientation = LinearLayout.VERTICAL
        // Signed-out users get no comment input, though the send listener is still attached below.
        if (App.firebaseAuth.currentUser == null) {
            addComentContainer.visibility = View.GONE
        }
        if (commentsList.isEmpty()) {
            //If comment list is empty create new view
            val emptyTextRow = TextView(this@StoryViewActivity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val textParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Margins here are raw pixels, so 100 means 100 px above and below the notice.
                textParams.topMargin = 100
                textParams.bottomMargin = 100
                textParams.gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = textParams
                text = getString(R.string.empty_comm)
                textSize = 16f
                setTextColor(Color.DKGRAY)
            }
            mContainer.addView(emptyTextRow)
        } else {
            for (item in commentsList) {
                initCommentRow(item, mContainer)
            }
        }
        // A click swaps the send button for the progress bar, then reads the typed text as it is
        // at that moment.
        addComentContainer.findViewById<ImageButton>(R.id.addCommentImageButton)
            .setOnClickListener {
                //show progressbar hide button
                addComentContainer.findViewById<ProgressBar>(R.id.addCommentProgressBar).visibility =
                    View.VISIBLE
                addComentContainer.findViewById<ImageButton>(R.id.addCommentImageButton).visibility =
                    View.GONE
                val commentText =
                    addComentContainer.findViewById<EditText>(R.id.addCommentEditText).text.toString()
                Helpers.showToast(this@StoryViewActivity, "$storyId, $commentText")
                val uid = App.firebaseAuth.currentUser?.uid
                ApiCalls.sendComment(uid, storyId, commentText) { response, isConnectError ->
                    when {
                        isConnectError -> {
                            Helpers.showToast(
                                this@StoryViewActivity,
                                getString(R.string.unable_connect_to_server)
                            )
                            addComentContainer.findViewById<ProgressBar>(R.id.addCommentProgressBar).visibility =
                                View.GONE
                            addComentContainer.findViewById<ImageButton>(R.id.addCommentImageButton).visibility =
                                View.VISIBLE
                        }
                        response != null -> {
                            // The server refused the comment: its message is shown, the typed text
                            // is kept and the button returns for a retry.
                            if (response.error) {
                                Helpers.showToast(this@StoryViewActivity, response.message)
                                addComentContainer.findViewById<ProgressBar>(R.id.addCommentProgressBar).visibility =
                                    View.GONE
                                addComentContainer.findViewById<ImageButton>(R.id.addCommentImageButton).visibility =
                                    View.VISIBLE
                            } else {
                                // Animates the row insertion. Hiding the input after success
                                // allows one comment per visit.
                                TransitionManager.beginDelayedTransition(mContainer)
                                addComentContainer.visibility = View.GONE
                                // `commentsList` is the list captured when the view was built, so
                                // an empty list means the only child is the placeholder text.
                                if (commentsList.isEmpty()) {
                                    mContainer.removeAllViews()//remove text comments empty
                                }

                                // Built locally with id -1, since no comment id from the server is
                                // read; the author is the signed-in user.
                                val comment = CommentModel(
                                    -1,
                                    App.firebaseAuth.currentUser!!.uid,
                                    commentText
                                )
                                initCommentRow(comment, mContainer)
                            }
                        }
                        // No answer from the server: the button comes back for a retry.
                        else -> {
                            Helpers.showToast(this@StoryViewActivity, getString(R.string.unable_connect_to_server))
                            addComentContainer.findViewById<ProgressBar>(R.id.addCommentProgressBar).visibility = View.GONE
                            addComentContainer.findViewById<ImageButton>(R.id.addCommentImageButton).visibility = View.VISIBLE
                        }
                    }
                }
            }
        container.addView(mContainer)
    }

    // The row is added at once to keep list order, but author, image and text are set only when
    // the user lookup returns.
    fun initCommentRow(item: CommentModel, containerView: ViewGroup) {
        val layout = LayoutInflater.from(this@StoryViewActivity)
            .inflate(R.layout.sv_comment_layout, null, false)
        containerView.addView(layout)
        FBaseHelper.getUserByUID(item.uid) { userModel ->
            layout.findViewById<TextView>(R.id.svCommentAuthor).apply {
                // A null user model leaves the author text empty, and its click opens a profile
                // with a null id.
                text = userModel?.username
                setOnClickListener {
                    openUserProfile(userModel?.uid)
                }
            }
            // A missing user or image falls back to the bundled `no_image` drawable.
            if (userModel?.imageUri != null) layout.findViewById<SimpleDraweeView>(R.id.svCommentProfileImg)
                .setImageURI(userModel.imageUri)
            else layout.findViewById<SimpleDraweeView>(R.id.svCommentProfileImg).setImageURI(
                Helpers.getUriForResource(
                    R.drawable.no_image
                )
            )

            layout.findViewById<TextView>(R.id.svCommentText).text = item.text
        }
    }

    // Comment rows pass no followed flag, so it is false; the author link passes the story's
    // `follows` value, which may be null.
    fun openUserProfile(userId: String?, isFollowed: Boolean? = false) {
        val intent = Intent(this@StoryViewActivity, ShowProfileActivity::class.java)
        intent.putExtra(Constants.SHOW_PROFILE_USERID, userId)
        intent.putExtra(Constants.SHOW_PROFILE_FOLLOWED, isFollowed)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Replaces both toolbar titles with a fixed literal, not a string resource.
    fun initStoryDeletedNotify() {
        svCollapsingToolbar.title = "STORY DELETED"
        svToolbar.title = "STORY DELETED"
    }
}
