/*
 * Hosts the followed-stories screen. A signed-out user sees only the unregistered container. A
 * signed-in user gets a FollowedAdapter wired to FollowedVM's LiveData, where loading status shows
 * or hides the loading row and each emitted list is appended. Tapping a row opens
 * StoryViewActivity. When a matching result comes back OK with data, the story is recorded as
 * watched in the local SQLite database unless it is already there.
 */
package zennetro.myscarystory.followed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.databases.SQLiteHelper
import zennetro.myscarystory.utils.Constants

class FollowedFragment : Fragment() {
    /**
     * Assigned in onCreateView and used in onActivityResult, so that method relies on the view
     * having been created first.
     */
    lateinit var db: SQLiteHelper
    /**
     * A plain instance owned by this fragment, created together with it.
     */
    val followedViewModel = FollowedVM()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        db = SQLiteHelper(requireContext())
        // The first request starts before any observer exists. LiveData hands its latest value to
        // the observers once they attach in onViewCreated.
        followedViewModel.init()
        return inflater.inflate(R.layout.followed_fragment, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sign-in state is checked only when the view is created; the list is not set up for a
        // signed-out user.
        if (App.firebaseAuth.currentUser == null) {
            view.findViewById<LinearLayout>(R.id.followedUnregisteredContainer).visibility = View.VISIBLE
        } else {
            val adapter = FollowedAdapter()
            
            view.findViewById<RecyclerView>(R.id.followedMainRV).layoutManager =
                LinearLayoutManager(requireContext())
            view.findViewById<RecyclerView>(R.id.followedMainRV).adapter = adapter
            adapter.attachListener(object : FollowedAdapter.OnFollowedClicked {
                override fun onItemClicked(id: Int, title: String) {
                    StoryViewActivity.launch(this@FollowedFragment, id, title, null)
                }
            })
    
            // Observers are tied to this fragment's view lifecycle. Null emissions are ignored.
            followedViewModel.loadingStatus.observe(viewLifecycleOwner, Observer {
                if (it != null) adapter.setLoadingStatus(it)
            })
    
            followedViewModel.followedListData.observe(viewLifecycleOwner, Observer {
                if (it != null) adapter.updateData(it)
            })
        }
        super.onViewCreated(view, savedInstanceState)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.OPEN_STORY_REQUEST
            && resultCode == Activity.RESULT_OK
            && data != null) {
        
            // The id falls back to -1 when the extra is missing.
            val id = data.getIntExtra(Constants.OPEN_STORY_BACK_ID, -1)
            val title = data.getStringExtra(Constants.OPEN_STORY_BACK_TITLE)
            val author = data.getStringExtra(Constants.OPEN_STORY_BACK_AUTHOR)
            val image = data.getStringExtra(Constants.OPEN_STORY_BACK_IMAGE)
        
            // The watched check stops a second visit to the same story from adding a duplicate
            // row.
            if (!db.checkIsWatched(id)) db.insertWatchedFull(id, title, author, image)
        }
    }
}
