/*
 * Treats the user as signed in when the private prefs file holds a USER_ID string; a null context
 * or a missing key gives false.
 */
package zennetro.myscarystory.databases

import android.content.Context

class SharedWorkers{
    companion object{

        const val SHARED_PREFS_NAME = "MyScaryStoryPrefs"
        const val SHARED_USER_ID = "USER_ID"

        fun checkIsUserSigned(context: Context?): Boolean{
            return context?.getSharedPreferences(SHARED_PREFS_NAME,Context.MODE_PRIVATE)?.getString(SHARED_USER_ID, null) != null
        }
    }
}
