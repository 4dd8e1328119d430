/*
 * Shows a dialog listing the stories the signed-in user has rated, loaded from the REST API into a
 * RecyclerView. onViewCreated wires up the list and a retry button, then initLayout starts an
 * asynchronous request. Its callback either hands the result to RatedRecyclerAdapter or hides the
 * spinner and adds the retry button to the root view. Pressing retry removes the button, shows the
 * spinner again and repeats the same request. onStart sizes the window and fades it in, and the
 * close button fades it out before dismissing.
 */
package zennetro.myscarystory.dialogs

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
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.RatedProfileModel
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.utils.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatedDialog : DialogFragment() {

    /**
     * Created once in onViewCreated and reused for every failed load: it is added to the root view
     * on failure and removed again by its own click handler.
     */
    lateinit var retryButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = RatedRecyclerAdapter()
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        }
        // The click handler reads retryButton itself, which works because the handler can only run
        // after this assignment finishes. The root view is cast to ViewGroup, so the layout's root
        // must be one.
        retryButton = Helpers.createRetryButton(requireContext()) {
            (view as ViewGroup).removeViewInLayout(retryButton)
            view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.VISIBLE
            initLayout(adapter, view)
        }
        // First load; any later load comes only from the retry handler.
        initLayout(adapter, view)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<TextView>(R.id.profileRatedDialogTitle).text = getString(R.string.rated_stories)
        view.run {
            findViewById<Button>(R.id.profileRatedDialogClose).setOnClickListener {
                startDisappearAnimation()
            }
        }
    }

    private fun initLayout(adapter: RatedRecyclerAdapter, view: View) {
        // The !! throws if no user is signed in, so the dialog may only be shown during an
        // authenticated session.
        App.restApi.getRatedByUserStories(App.firebaseAuth.currentUser!!.uid).enqueue(object : Callback<List<RatedProfileModel>> {
            override fun onResponse(
                call: Call<List<RatedProfileModel>>,
                response: Response<List<RatedProfileModel>>
            ) {
                val list = response.body()
                // Retrofit returns a null body for unsuccessful responses, so a server error takes
                // the same path as a network failure and offers retry.
                if (list != null) {
                    view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                    adapter.swapList(list)
                } else {
                    view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                    (view as ViewGroup).addView(retryButton)
                }
            }

            override fun onFailure(call: Call<List<RatedProfileModel>>, t: Throwable) {
                t.printStackTrace()
                view.findViewById<ProgressBar>(R.id.userStoriesLoading).visibility = View.GONE
                (view as ViewGroup).addView(retryButton)
            }
        })
    }

    inner class RatedRecyclerAdapter : RecyclerView.Adapter<RatedRecyclerAdapter.InnerViewHolder>() {

        /**
         * Starts empty, so getItemCount is 0 and nothing is drawn until the first successful
         * response.
         */
        var list: List<RatedProfileModel> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_user_rated_item, parent, false)
            return InnerViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            holder.bind(list[position])
        }

        /**
         * Replaces the whole list rather than diffing, so every visible row is rebound.
         */
        fun swapList(newList: List<RatedProfileModel>) {
            list = newList
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: RatedProfileModel) {
                itemView.findViewById<TextView>(R.id.storyItemTitle).text = item.title
                itemView.findViewById<TextView>(R.id.storyItemLikes).text = item.amount.toString()
                itemView.setOnClickListener {
                    // Opens the tapped story from this fragment, passing the row's id, title and
                    // image URI.
                    StoryViewActivity.launch(this@RatedDialog, item.id, item.title, item.imageUri)
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            // Width wraps content while height is fixed at half the screen: on a display 1920
            // pixels tall the dialog is 960 pixels high. This is done in onStart because the
            // dialog window exists by then.
            window?.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                requireContext().resources.displayMetrics.heightPixels / 2
            )
            // A transparent window background means only the inflated layout is drawn.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            startAppearAnimation()
        }
    }

    private fun startAppearAnimation() {
        // Alpha is set to zero first so the 400 ms fade always starts from invisible.
        dialog?.window?.decorView?.alpha = 0f
        dialog?.window?.decorView?.animate()?.alpha(1f)?.setDuration(400)?.start()
    }

    private fun startDisappearAnimation() {
        // Dismissal runs in the end action, so the dialog stays on screen for the whole 400 ms
        // fade-out.
        dialog?.window?.decorView?.animate()?.alpha(0f)?.setDuration(400)?.withEndAction {
            dialog?.dismiss()
        }?.start()
    }

}
