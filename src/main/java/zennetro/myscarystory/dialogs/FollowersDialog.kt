/*
 * Shows a dialog listing the signed-in user's followers, fetched through the REST API into a
 * RecyclerView whose rows open a profile screen. onViewCreated builds the adapter and a retry
 * button, then initLayout enqueues the request. On failure or a missing body the progress bar is
 * hidden and the retry button is added; tapping it removes itself, shows the progress bar and
 * requests again. Each row loads the follower's name and image by user id, using the view tag to
 * drop results for a row that has since been rebound.
 */
package zennetro.myscarystory.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.FollowersListModel
import zennetro.myscarystory.ShowProfileActivity
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowersDialog : DialogFragment() {

    /**
     * Assigned in onViewCreated before the first initLayout call, so the request callbacks can
     * always add it; its own click lambda refers to it, which works because the lambda runs only
     * after assignment.
     */
    lateinit var retryButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val followersRecyclerAdapter = FollowersRecyclerAdapter()
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // The button is added to and removed from the inflated root, so that root must be a
        // ViewGroup for the casts to succeed.
        retryButton = Helpers.createRetryButton(requireContext()) {
            (view as ViewGroup).removeViewInLayout(retryButton)
            view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.VISIBLE
            initLayout(followersRecyclerAdapter, view)
        }

        initLayout(followersRecyclerAdapter, view)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = followersRecyclerAdapter

        view.findViewById<TextView>(R.id.profileRatedDialogTitle).text = getString(R.string.dialog_followers)

        view.findViewById<Button>(R.id.profileRatedDialogClose).setOnClickListener {
            startDisappearAnimation()
        }
    }

    fun initLayout(adapter: FollowersRecyclerAdapter, view: View) {
        // Requires a signed-in user, because the !! throws when currentUser is null.
        App.restApi.getFollowersIds(App.firebaseAuth.currentUser!!.uid).enqueue(object: Callback<List<FollowersListModel>> {
            override fun onFailure(call: Call<List<FollowersListModel>>, t: Throwable) {
                t.printStackTrace()
                view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                (view as ViewGroup).addView(retryButton)
            }

            override fun onResponse(call: Call<List<FollowersListModel>>, response: Response<List<FollowersListModel>>) {
                // A null body, as for a non-success response, is handled the same way as a network
                // failure: the retry button is shown.
                val items = response.body()
                if (items != null) {
                    view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                    adapter.updateList(items)
                } else {
                    view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                    (view as ViewGroup).addView(retryButton)
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, requireContext().resources.displayMetrics.heightPixels / 2)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            startAppearAnimation()
        }
    }

    private fun startAppearAnimation() {
        // Alpha is reset to 0 first, so each onStart fades the window in from fully invisible over
        // 400 ms.
        dialog?.window?.decorView?.alpha = 0f
        dialog?.window?.decorView?.animate()?.alpha(1f)?.setDuration(400)?.start()
    }

    private fun startDisappearAnimation() {
        // Dismissal runs in the end action, so the dialog stays until the 400 ms fade-out
        // completes.
        dialog?.window?.decorView?.animate()?.alpha(0f)?.setDuration(400)?.withEndAction {
            dialog?.dismiss()
        }?.start()
    }

    inner class FollowersRecyclerAdapter : RecyclerView.Adapter<FollowersRecyclerAdapter.InnerViewHolder>() {
        /**
         * The whole list is replaced by updateList and never changed in place.
         */
        var list: List<FollowersListModel> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            return InnerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.profile_user_followers_item, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            holder.bind(list[position])
        }

        fun updateList(newList: List<FollowersListModel>) {
            list = newList
            // The whole list is swapped, so every row is redrawn rather than only the changed
            // positions.
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: FollowersListModel) {
                itemView.setOnClickListener {
                    // The follower's id is passed under Constants.SHOW_PROFILE_USERID for the
                    // profile screen to read.
                    startActivity(Intent(requireContext(), ShowProfileActivity::class.java).apply {
                        putExtra(Constants.SHOW_PROFILE_USERID, item.userId)
                    })
                    activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
                // The tag records which item this row currently shows; the callback compares it by
                // identity, so a late lookup for a recycled row is ignored.
                itemView.tag = item
                FBaseHelper.getUserByUID(item.userId) {
                    // If no user is found, or the row was bound to another follower meanwhile, the
                    // image and name are left unchanged.
                    if (it != null && itemView.tag === item) {
                        if (it.imageUri != null)
                            itemView.findViewById<SimpleDraweeView>(R.id.itemFollowersImage).setImageURI(it.imageUri)
                        else
                            itemView.findViewById<SimpleDraweeView>(R.id.itemFollowersImage).setImageURI(Helpers.getUriForResource(R.drawable.no_image))
                        // The name fades out over 200 ms, is replaced in the end action, then
                        // fades back in over 200 ms.
                        itemView.findViewById<TextView>(R.id.itemFollowersText).animate().alpha(0f).setDuration(200).withEndAction {
                            itemView.findViewById<TextView>(R.id.itemFollowersText).text = it.username
                            itemView.findViewById<TextView>(R.id.itemFollowersText).animate().alpha(1f).setDuration(200).start()
                        }.start()
                    }
                }
            }
        }

    }

}
