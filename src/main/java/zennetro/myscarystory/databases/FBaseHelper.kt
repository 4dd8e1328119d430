/*
 * Reads and writes user records under the "users" node of the Firebase Realtime Database, along
 * with each user's "readed" list of watched stories. Every member sits in the companion object and
 * uses the App-level database and auth instances, so no state is kept between calls. Reads use
 * one-shot listeners that pass the outcome to a caller-supplied callback, and most paths call
 * keepSynced(true) first so the node stays cached on the device. Writes replace a whole user
 * record, set a single child field, or run transactions that adjust the ghost counters.
 */
package zennetro.myscarystory.databases

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import zennetro.myscarystory.App
import zennetro.myscarystory.utils.UserModel
import zennetro.myscarystory.utils.WatchedStoryModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FBaseHelper {
    companion object {
        private const val USER_TABLE = "users"
        private const val READED_TABLE = "readed"

        /**
         * Replaces the entire record stored under the model's uid. The !! throws if uid is null,
         * and the returned Task lets the caller observe completion.
         */
        fun updateUserOnDatabase(model: UserModel): Task<Void> {
            return App.firebaseDatabase.getReference(USER_TABLE)
                .child(model.uid!!).setValue(model)
        }

        /**
         * Reads only the "imageUri" child of the user node. The safe cast gives the callback null
         * when the read is cancelled, when the user or field is absent, or when the stored value
         * is not a String.
         */
        fun getUserImageLinkByUID(uid: String, listener: (userImageLink: String?) -> Unit) {
            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE)
            dbRef.keepSynced(true)
            dbRef.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    listener(null)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    listener(snapshot.child("imageUri").value as? String?)
                }
            })
        }

        /**
         * getValue returns null for a missing node, so a null user can mean either an absent
         * record or a failed read.
         */
        fun getUserByUID(uid: String, listener: (user: UserModel?) -> Unit) {
            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE)
            dbRef.keepSynced(true)
            dbRef.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    listener(null)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    val user = snapshot.getValue(UserModel::class.java)
                    listener(user)
                }
            })
        }

        /**
         * Does the same read as getUserByUID, but the flag separates a failed read (null, true)
         * from a missing user (null, false).
         */
        fun getUserByUIDVM(uid: String, listener: (user: UserModel?, error: Boolean) -> Unit) {
            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE)
            dbRef.keepSynced(true)
            dbRef.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    listener(null, true)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    val user = snapshot.getValue(UserModel::class.java)
                    listener(user, false)
                }
            })
        }

        /**
         * push() creates a new unique key on every call, so adding the same story twice stores two
         * entries. checkIsStoryReaded can be used to test for an existing entry first.
         */
        fun addReadedStory(uid: String, storyModel: WatchedStoryModel) {
            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE).child(uid).child(READED_TABLE)
            dbRef.keepSynced(true)
            dbRef.push().setValue(storyModel)
        }

        /**
         * Matches entries whose "storyId" child equals storyId exactly. Any match, including
         * duplicates, yields true. A cancelled query also reports false, so it cannot be told
         * apart from an unread story.
         */
        fun checkIsStoryReaded(uid: String, storyId: String, listener: (isExists: Boolean) -> Unit) {
            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE).child(uid).child(READED_TABLE)
            dbRef.keepSynced(true)
            dbRef.orderByChild("storyId").equalTo(storyId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    listener(false)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    listener(snapshot.exists())
                }
            })
        }

        /**
         * The list is created fresh on each call, so on cancellation the callback receives it
         * empty.
         */
        fun getReadedStories(uid: String, listener: (readedStories: List<WatchedStoryModel>) -> Unit) {
            val readedStories = mutableListOf<WatchedStoryModel>()

            val database = App.firebaseDatabase
            val dbRef = database.getReference(USER_TABLE).child(uid).child(READED_TABLE)
            dbRef.keepSynced(true)
            dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    listener(readedStories)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // Each snapshot holds the full list, so rebuild it instead of appending
                    readedStories.clear()
                    for (snap in snapshot.children) {
                        val story = snap.getValue(WatchedStoryModel::class.java)
                        // Entries that cannot be mapped to WatchedStoryModel come back null and
                        // are skipped rather than added.
                        story?.let {
                            Log.e("savedTitle", it.storyTitle)
                            readedStories.add(it)
                        }
                    }
                    listener(readedStories)
                }
            })
        }

        /**
         * The launch returns at once, and the debit and the credit run as two separate
         * transactions on two different nodes, each committing on its own.
         */
        fun sendGhosts(fromUserUID: String, toUserUID: String, amount: Int): Job = GlobalScope.launch {
            val database = App.firebaseDatabase.getReference(USER_TABLE)
            database.child(fromUserUID).runTransaction(object : Transaction.Handler {
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    error?.toException()?.printStackTrace()
                }

                // Firebase may run this handler more than once, retrying with fresh data if the
                // node changed in between, so the result is computed only from currentData. For
                // example, availableGhosts 10 with amount 3 is written back as 7. If the node
                // holds no user, both the user and the counter stay null.
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    val user = currentData.getValue(UserModel::class.java)
                    user?.availableGhosts = user?.availableGhosts?.minus(amount)
                    currentData.setValue(user)
                    return Transaction.success(currentData)
                }
            })


            database.child(toUserUID).runTransaction(object : Transaction.Handler {
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    error?.toException()?.printStackTrace()
                }

                // The recipient gains amount in both counters. For example, availableGhosts 5 and
                // overallGhosts 20 with amount 3 become 8 and 23.
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    val user = currentData.getValue(UserModel::class.java)
                    user?.availableGhosts = user?.availableGhosts?.plus(amount)
                    user?.overallGhosts = user?.overallGhosts?.plus(amount)
                    currentData.setValue(user)
                    return Transaction.success(currentData)
                }
            })
        }

        /**
         * This is a read followed by a full-record write, not a transaction. The whole user object
         * read here is written back with only followersCount replaced.
         */
        fun updateFollowersCount(uid: String, followersCount: Int): Job = GlobalScope.launch {
            val database = App.firebaseDatabase.getReference(USER_TABLE)
            database.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    val user = snapshot.getValue(UserModel::class.java)
                    user?.followersCount = followersCount
                    // If the record was missing, user is null and that null is what gets written.
                    database.child(uid).setValue(user)
                }
            })
        }

        /**
         * Sets only the signed-in user's "imageUri" field, and currentUser!! throws if no one is
         * signed in. The listener receives true when the write failed.
         */
        fun updateImageOnFB(imageUri: String, listener: (isError: Boolean) -> Unit) {
            App.firebaseDatabase.getReference(USER_TABLE)
                .child(App.firebaseAuth.currentUser!!.uid).child("imageUri").setValue(imageUri)
                .addOnCompleteListener {
                    listener(!it.isSuccessful)
                }
        }

        /**
         * Stores the token under the signed-in user's "fbToken" child. The outcome is only logged,
         * and no caller is told.
         */
        fun updateTokenOnFB(newToken: String): Job = GlobalScope.launch {
            App.firebaseDatabase.getReference(USER_TABLE)
                .child(App.firebaseAuth.currentUser!!.uid).child("fbToken").setValue(newToken)
                .addOnCompleteListener {
                    if (it.isSuccessful) Log.d("FBToken", "Saved Successfully")
                    else Log.d("FBToken", "Failed to Saved")
                }
        }


        /**
         * Looks for users whose "username" child equals desiredNickname exactly. The callback
         * receives true when at least one such record exists.
         */
        fun checkUserNickname(desiredNickname: String, result: (isUserExists: Boolean) -> Unit): Job = GlobalScope.launch {
            App.firebaseDatabase.getReference(USER_TABLE).orderByChild("username").equalTo(desiredNickname)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        // A check that could not be made counts the nickname as taken.
                        result(true)
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.childrenCount > 0) result(true)
                        else result(false)
                    }
                })
        }
    }
}
