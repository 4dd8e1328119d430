/*
 * Final step of posting a story: it shows the title and category passed in the arguments bundle,
 * counts the story text as it is typed, and uploads the story. getInstance writes the arguments,
 * and the getter properties read them back on every access. Tapping done checks the arguments and
 * the signed-in user, locks the inputs through startLoading, then calls ApiCalls.postStory. On
 * failure the inputs are unlocked again; on success the profile's stories are refreshed and
 * DoneFragment replaces this fragment. A back-press callback asks for confirmation before leaving.
 */
package zennetro.myscarystory.poststory

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.RetrofitApi.UniversalResponse
import zennetro.myscarystory.profile.ProfileViewModel
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.VMFactory
import zennetro.myscarystory.utils.disable
import zennetro.myscarystory.utils.enable
import zennetro.myscarystory.utils.hideProgressBar
import zennetro.myscarystory.utils.invisible
import zennetro.myscarystory.utils.show
import zennetro.myscarystory.utils.showProgressBar
import zennetro.myscarystory.utils.toast
import kotlinx.android.synthetic.main.post_story2_fragment_view.view.*

class PostStoryFinal : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? { return inflater.inflate(R.layout.post_story2_fragment_view, container, false) }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initBackPress()
    view.postStoryTitle.text = arguments?.getString(ARG_TITLE)
    // If there are no arguments, index 0 of the categories array is used; getInt also returns 0
    // when the key is absent.
    view.postStoryCategory.text =
      getString(R.string.post_category_tmp, view.resources.getStringArray(R.array.categories)[arguments?.getInt(ARG_CATEGORY) ?: 0])
    // onBackPressed goes through the dispatcher, so this icon also shows the confirmation dialog
    // from initBackPress.
    view.postIconBack.setOnClickListener { activity?.onBackPressed() }
    view.postStoryText.addTextChangedListener(object : TextWatcher{
      override fun afterTextChanged(s: Editable?) {}
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        if(text != null){
          view.postStoryCounter.text = text.length.toString()
          // 600 characters is the minimum length. The done icon appears on reaching it and hides
          // again below it.
          if(text.length < 600) { view.postStoryCounter.setTextColor(requireContext().resources.getColor(android.R.color.holo_red_light))
                view.postIconDone.invisible() }
          else { view.postStoryCounter.setTextColor(requireContext().resources.getColor(android.R.color.holo_green_light))
                // The visibility check avoids calling show on every keystroke above the limit; for
                // example, 599 characters gives red text with the icon hidden, and 600 gives green
                // text with the icon shown.
                if(view.postIconDone.visibility != View.VISIBLE) view.postIconDone.show() }
        }
      }
    })

    view.postIconDone.setOnClickListener {
      val storyText = view.postStoryText.text.toString()
      // The getters read the bundle each time, so local copies let the null checks smart-cast
      // title and tags to String; category is not copied and is read again with !! below.
      val title = title
      val tags = tags
      if (title == null) { Helpers.showToast(requireContext(), getString(R.string.add_story_title_undefined)); return@setOnClickListener }
      if (tags == null) { Helpers.showToast(requireContext(), getString(R.string.add_story_tags_undefined)); return@setOnClickListener }
      if (category == null) { Helpers.showToast(requireContext(), getString(R.string.add_story_category_undefined)); return@setOnClickListener }
      if (App.firebaseAuth.currentUser == null) { Helpers.showToast(requireContext(), getString(R.string.add_story_uid_undefined)); return@setOnClickListener }

      // The text and back icon stay disabled until the callback runs; only the failure branch
      // re-enables them, because success replaces the fragment.
      startLoading()
      ApiCalls.postStory(title, tags, category!!, imageUri, storyText) { response:UniversalResponse?, failed:Boolean ->
        if(failed || response?.error == true) {
          // A message from the server is preferred; otherwise a generic connection error is shown.
          view.context.toast(if(response?.message != null) response.message else view.context.getString(R.string.unable_connect_to_server))
          stopLoading()
        }
        else {
          // Refresh the user's stories
          ViewModelProvider(App.getInstance(), VMFactory()).get(ProfileViewModel::class.java).refreshStories()
          // Show DoneFragment
          fragmentManager?.beginTransaction()?.replace(R.id.addStoryContainer, DoneFragment())?.commit()
        }
      }
    }
  }

  private fun initBackPress() {
    activity?.onBackPressedDispatcher?.addCallback(
      viewLifecycleOwner,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          val dialog = AlertDialog.Builder(requireContext(), R.style.DialogLoading)
          dialog.setTitle(getString(R.string.post_exit_dialog_title))
          dialog.setMessage(R.string.exit_wo_story_save)
          dialog.setPositiveButton(R.string.yes) { dialog, _ ->
            fragmentManager?.popBackStack()
            dialog.dismiss()
          }
          dialog.setNegativeButton(R.string.dialog_no) { dialog, _ -> dialog.dismiss() }
          dialog.create().show()
        }
      })
  }

  // startLoading and stopLoading are a pair: the done icon becomes a progress bar and editing and
  // going back are blocked.
  private fun startLoading() { view?.postIconDone?.showProgressBar(); view?.postStoryText?.disable(); view?.postIconBack?.disable() }
  private fun stopLoading() { view?.postIconDone?.hideProgressBar(); view?.postStoryText?.enable(); view?.postIconBack?.enable() }

  // Each getter returns null when there are no arguments; category is null only then, since getInt
  // gives 0 for a missing key.
  val title get() = arguments?.getString(ARG_TITLE)
  val tags get() = arguments?.getString(ARG_TAGS)
  val category get() = arguments?.getInt(ARG_CATEGORY)
  val imageUri get() = arguments?.getString(ARG_IMAGE_URI)

  companion object{
    private const val ARG_TITLE = "ARG_TITLE"
    private const val ARG_TAGS = "ARG_TAGS"
    private const val ARG_CATEGORY = "ARG_CATEGORY"
    private const val ARG_IMAGE_URI = "ARG_IMAGE_URI"

    // title must be non-null, but tags may be null, and a null tags value makes the done click
    // stop at the tags check.
    fun getInstance(title:String, tags:String?, category: Int, imageUri: String?) = PostStoryFinal().apply {
      arguments = Bundle().apply {
        putString(ARG_TITLE, title)
        putInt(ARG_CATEGORY, category)
        putString(ARG_TAGS, tags)
        putString(ARG_IMAGE_URI, imageUri)
      }
    }
  }
}
