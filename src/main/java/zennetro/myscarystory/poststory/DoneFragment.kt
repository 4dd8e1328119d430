/*
 * Last posting screen: both the button and the back key finish the hosting activity instead of
 * going back through the fragments.
 */
package zennetro.myscarystory.poststory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.done_fragment.*
import zennetro.myscarystory.R

/** Shown once a story is posted; its button, like back, leaves the posting activity. */
class DoneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.done_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Finishes the whole activity, not just this fragment.
        doneButton.setOnClickListener { activity?.finish() }
        // Back would otherwise pop the first step over this screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Registered with viewLifecycleOwner, so the callback is removed when this view is
            // destroyed and back behaves normally again.
            override fun handleOnBackPressed() { activity?.finish() }
        })
    }
}
