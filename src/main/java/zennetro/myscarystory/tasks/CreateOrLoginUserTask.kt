/*
 * Wraps email and password sign-up and sign-in against Firebase Authentication and reports
 * progress through listener callbacks. Each function calls the listener's start method at once, on
 * the caller's thread, and the remaining callbacks come later from the task's completion listener.
 * Sign-up adds a second step: once the account exists, a profile built from it is written through
 * FBaseHelper. Its outcome is therefore one of three: an auth error, a complete registration, or
 * an account whose profile write failed.
 */
package zennetro.myscarystory.tasks

import android.content.Context
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.utils.UserModel

object CreateOrLoginUserTask {

    interface onUserRegisterListener {
        fun registrationStarts()
        fun regSuccessfulDbNot(userModelCredentials: UserModel)
        fun registrationComplete()
        fun errorAppeared(message: String)
    }

    interface onUserLoginListener {
        fun processStarts()
        fun loginSuccessful()
        fun errorAppeared(message: String)
    }

    fun createNewUser(context: Context?, email: String, password: String, callback: onUserRegisterListener) {
        callback.registrationStarts()
        App.firebaseAuth
            .createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { regResult ->
                if (regResult.isSuccessful) {
                    val user = regResult.result?.user!!
                    // The verification email is sent without waiting on its result, so the profile
                    // write goes ahead even if sending fails.
                    user.sendEmailVerification()
                    val uid = user.uid
                    // An account with no display name is stored as "Undefined" rather than null.
                    val displayName = user.displayName ?: "Undefined"
                    val userEmail = user.email!!
                    val imageUri: String? = null
                    val description: String? = null
                    // A new profile starts with no image and no description, and 100 available and
                    // 100 overall ghosts.
                    val availableGhosts = 100
                    val overallGhosts = 100
                    val userModel =
                        UserModel(uid, displayName, userEmail, imageUri, description, availableGhosts, overallGhosts)
                    FBaseHelper
                        .updateUserOnDatabase(userModel)
                        .addOnCompleteListener { dbTask ->
                            if (dbTask.isSuccessful) {
                                callback.registrationComplete()
                            } else {
                                // The account already exists here but the profile was not stored;
                                // the model is handed back so the caller still has the data that
                                // failed to save.
                                callback.regSuccessfulDbNot(userModel)
                            }
                        }
                } else {
                    // The message comes from the exception text, else the string resource when a
                    // context is given, else a fixed English text, so the listener always gets a
                    // non-null message.
                    val error =
                        regResult.exception?.message ?: context?.getString(R.string.unable_to_comm_with_server)
                        ?: "Unable to communicate with server"
                    callback.errorAppeared(error)
                }
            }
    }

    fun loginUser(context: Context?, email: String, password: String, callback: onUserLoginListener) {
        callback.processStarts()
        App.firebaseAuth
            .signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { loginResult ->
                if (loginResult.isSuccessful) {
                    callback.loginSuccessful()
                } else {
                    val error = loginResult.exception?.message ?: context?.getString(R.string.unable_to_comm_with_server)
                        ?: "Unable to communicate with server"
                    callback.errorAppeared(error)
                }
            }
    }


}
