/*
 * Holds a user profile as a Serializable data class; createBlankProfile fills one from the
 * signed-in Firebase user.
 */
package zennetro.myscarystory.utils

import zennetro.myscarystory.App
import java.io.Serializable

data class UserModel(
        var uid: String? = null,
        var username: String? = null,
        var email: String? = null,
        var imageUri: String? = null,
        var description: String? = null,
        var availableGhosts: Int? = null,
        var overallGhosts: Int? = null,
        var fbToken: String? = null,
        var followersCount: Int? = null
) : Serializable {
    companion object {
        /**
         * The !! on uid throws when no user is signed in; a null display name becomes "Undefined",
         * availableGhosts starts at 100 and the other counters at 0.
         */
        fun createBlankProfile() = UserModel(
                App.firebaseAuth.currentUser!!.uid,
                App.firebaseAuth.currentUser?.displayName ?: "Undefined",

                App.firebaseAuth.currentUser?.email,
                App.firebaseAuth.currentUser?.photoUrl?.toString(),
                "",
                100,
                0,followersCount = 0)
    }
}
