/*
 * Shows a dialog listing the ratings the signed-in user has received, loaded from the REST API
 * using the current Firebase user's uid. onViewCreated builds the adapter and a retry button, then
 * initLayout sends the request. A successful body goes to the adapter through swapList; a failure
 * or a null body hides the spinner and adds the retry button, whose click removes it, shows the
 * spinner and fetches again. onStart sizes the window and fades it in, and the close control fades
 * it out before dismissing.
 */
package zennetro.myscarystory.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ReceivedRateModel
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.Helpers
import kotlinx.android.synthetic.main.profile_dialog.view.*
import kotlinx.android.synthetic.main.profile_user_receive_rate.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceivedDialog : DialogFragment() {
    /**
     * Assigned in onViewCreated before the first initLayout call, because the failure paths add
     * this button to the root view.
     */
    lateinit var retryButton : Button


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = ReceivedRecyclerAdapter()

        view.recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        retryButton = Helpers.createRetryButton(requireContext(), object : View.OnClickListener {
            override fun onClick(v: View?) {
                (view as ViewGroup).removeViewInLayout(retryButton)
                view.userStoriesLoading.visibility = View.VISIBLE
                initLayout(adapter, view)
            }
        })

        initLayout(adapter, view)

        view.recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view.recyclerView.adapter = adapter

        view.profileRatedDialogTitle.text = getString(R.string.received)
        view.profileRatedDialogClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startDisappearAnimation()
            }
        })
    }

    private fun initLayout(adapter: ReceivedRecyclerAdapter, view: View) {
        // Requires a signed-in user: with no current user, the !! throws before any request is
        // made.
        App.restApi.getReceivedRatesData(App.firebaseAuth.currentUser!!.uid)
            .enqueue(object : Callback<List<ReceivedRateModel>>{
                override fun onFailure(call: Call<List<ReceivedRateModel>>, t: Throwable) {
                    t.printStackTrace()
                    view.userStoriesLoading.visibility = View.GONE
                    (view as ViewGroup).addView(retryButton)
                }

                override fun onResponse(call: Call<List<ReceivedRateModel>>, response: Response<List<ReceivedRateModel>>) {
                    // Retrofit's body() is null for non-2xx responses, so HTTP errors also take
                    // the retry path below.
                    val responseBody = response.body()

                    if (responseBody != null) {
                        view.userStoriesLoading.visibility = View.GONE
                        adapter.swapList(responseBody)

                    } else {
                        view.userStoriesLoading.visibility = View.GONE
                        (view as ViewGroup).addView(retryButton)
                    }
                }

            })
    }

    override fun onStart() {
        super.onStart()
        dialog?.also {
            val width = ViewGroup.LayoutParams.WRAP_CONTENT
            // Sets the height to half the screen, so a 1920 px tall display gives a 960 px dialog,
            // while the width wraps its content.
            val height = requireContext().resources.displayMetrics.heightPixels / 2
            it.window?.setLayout(width, height)

            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Runs on every onStart, so the dialog fades in again each time it returns to the
            // foreground.
            startAppearAnimation()
        }
    }

    inner class ReceivedRecyclerAdapter : RecyclerView.Adapter<ReceivedRecyclerAdapter.InnerViewHolder>() {
        /**
         * Starts empty, so getItemCount is 0 and no rows show until the fetch completes.
         */
        var list : List<ReceivedRateModel> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.profile_user_receive_rate, parent, false)

            return InnerViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: InnerViewHolder, position: Int) {
            holder.bind(list[position])
        }

        fun swapList(newList: List<ReceivedRateModel>) {
            // Keeps the given list itself and redraws every row, since no per-item change is
            // computed.
            list = newList
            notifyDataSetChanged()
        }

        inner class InnerViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

            fun bind(item: ReceivedRateModel) = with(itemView) {
                receivedItemTitle.text = item.title
                receivedItemLikes.text = item.amount.toString()
                // The tag records which item this recycled row currently shows; the callback below
                // compares against it by identity.
                tag = item

                // The username is fetched asynchronously, so it fills in after the row is bound,
                // unless the row was bound to another item meanwhile; a null user clears the name.
                FBaseHelper.getUserByUID(item.user_id) {
                    if (tag === item) {
                        receivedUserName.text = it?.username
                    }
                }
            }
        }
    }

    private fun startAppearAnimation() {
        // Alpha is reset to 0 first so the 400 ms fade always starts from invisible.
        dialog?.window?.decorView?.alpha = 0F
        dialog?.window?.decorView?.animate()
            ?.alpha(1F)
            ?.setDuration(400)
            ?.start()
    }

    private fun startDisappearAnimation() {
        dialog?.window?.decorView?.animate()
            ?.alpha(0F)
            ?.setDuration(400)
            ?.withEndAction(object : Runnable {
                override fun run() {
                    dialog?.dismiss()
                }

            })
            ?.start()
    }
}
