/*
 * Shared keys and values used across the app: shared-preference file name and keys, the SQLite
 * database name and version, request codes for activity results, and keys for intent extras.
 */
package zennetro.myscarystory.utils

object Constants {
    //Shared Prefs
    const val SHARED_FBTOKEN = "SHARED_FBTOKEN"
    const val SHARED_PREFS_NAME = "MYSCARYSTORY_PREFS"
    const val LAUNCH_AMOUNT = "APP_LAUNCH_BEFORE_RATE"
    const val LAUNCH_AMOUNT_COUNT = "APP_LAUNCH_BEFORE_RATE_COUNT"
    const val APP_RATED = "APP_RATED"
    //SQLite
    const val SQLITE_DB_VER = 1
    const val SQLITE_DB_NAME = "MyScaryStory"
    //Activity results
    const val EDIT_PROFILE_REQUEST = 100
    const val OPEN_STORY_REQUEST = 101

    //Intent args
    const val SHOW_PROFILE_USERID = "SHOW_PROFILE_USERID"
    const val SHOW_PROFILE_FOLLOWED = "SHOW_PROFILE_FOLLOWED"
    const val CATEGORY_ID = "CATEGORY_ID"
    const val CATEGORY_TITLE = "CATEGORY_TITLE"
    const val CATEGORY_IMAGE = "CATEGORY_IMAGE"
    const val OPEN_STORY_BACK_TITLE = "OPEN_STORY_BACK_TITLE"
    const val OPEN_STORY_BACK_AUTHOR = "OPEN_STORY_BACK_AUTHOR"
    const val OPEN_STORY_BACK_IMAGE = "OPEN_STORY_BACK_IMAGE"
    const val OPEN_STORY_BACK_ID = "OPEN_STORY_BACK_ID"
    const val EDIT_STORY_ID = "EDIT_STORY_ID"
    const val EDIT_PROFILE_MODEL = "EDIT_PROFILE_MODEL"
    const val EDIT_PROFILE_DESC = "EDIT_PROFILE_DESC"
    const val EDIT_PROFILE_IMAGE = "EDIT_PROFILE_IMAGE"
}
