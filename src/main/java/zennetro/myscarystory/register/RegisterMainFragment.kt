/*
 * Shows the registration screen and runs Google sign-in. A Google API client is built when the
 * view is inflated and supplies the sign-in intent. The activity result yields a Google account,
 * whose ID token is exchanged for a Firebase credential. A first-time user is then written to the
 * database and sent to the first-edit screen, while a returning user has the profile view model
 * initialised and goes to the profile. The email buttons hand off to the parent login container
 * instead. showLoading brackets the Google flow, and the client, auto-managed by the host
 * activity, is released when the view is destroyed.
 */
package zennetro.myscarystory.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.GoogleAuthProvider

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment.Companion.toLoginContainer
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.UserModel
import zennetro.myscarystory.utils.disable
import zennetro.myscarystory.utils.enable

class RegisterMainFragment : BaseFragment() {

    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result; results
     * with other request codes fall through the when untouched.
     */
    private val SIGN_IN_BY_GOOGLE_REQUEST = 1001

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.register_fragment, container, false)

        // Requesting the ID token with the web client id is what lets signInToFirebaseFromGoogle
        // read idToken later; email is requested as well.
        val logOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.web_client_id))
            .requestEmail()
            .build()

        // enableAutoManage ties connecting and disconnecting to the activity lifecycle; the
        // listener clears the error and enables the Google button when the result reports success,
        // otherwise it shows the error text and disables the button.
        googleApiClient = GoogleApiClient.Builder(requireContext())
            .addApi(Auth.GOOGLE_SIGN_IN_API, logOptions)
            .enableAutoManage(requireActivity(), object : GoogleApiClient.OnConnectionFailedListener{
                override fun onConnectionFailed(result: ConnectionResult) {
                    if (result.isSuccess) {
                        root.findViewById<TextView>(R.id.errorTextView).text = ""
                        root.findViewById<AppCompatButton>(R.id.signInByGoogle).isEnabled = true
                    } else {
                        root.findViewById<TextView>(R.id.errorTextView).text = getString(R.string.unable_comm_google_play)
                        root.findViewById<AppCompatButton>(R.id.signInByGoogle).isEnabled = false
                    }
                }
            })
            .build()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.signInByGoogle).setOnClickListener {
            // Loading is switched on before the sign-in activity starts, so the disabled button
            // cannot launch a second request while one is pending.
            showLoading(true)
            val intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
            this.startActivityForResult(intent, SIGN_IN_BY_GOOGLE_REQUEST)
        }

        requireView().findViewById<AppCompatButton>(R.id.buttonLoginByEmail).setOnClickListener {
            // Navigation goes through the parent's login container; with no parent fragment, or
            // when toLoginContainer yields null, the click does nothing.
            parentFragment?.let { pf -> pf.toLoginContainer()?.replaceToLoginEmail() }
        }

        requireView().findViewById<AppCompatButton>(R.id.signInByMail).setOnClickListener {
            parentFragment?.let { pf -> pf.toLoginContainer()?.replaceToEmailRegister() }
        }
    }

    /**
     * With RESULT_OK the intent is parsed: a successful result carrying an account continues to
     * Firebase, a failed one shows its status message; any other result code counts as
     * cancellation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SIGN_IN_BY_GOOGLE_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    val gresult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                    if (gresult.isSuccess) {
                        val gSignInAcc = gresult.signInAccount
                        // With a null account neither Firebase sign-in nor showLoading(false) runs
                        // here.
                        if (gSignInAcc != null) signInToFirebaseFromGoogle(gSignInAcc)

                    } else {
                        Toast.makeText(context, gresult.status.statusMessage, Toast.LENGTH_SHORT).show()
                        showLoading(false)
                    }
                } else {
                    // Sign-in was cancelled, restore the button
                    showLoading(false)
                }
            }
        }
    }

    private fun signInToFirebaseFromGoogle(googleSignInAccount: GoogleSignInAccount) {
        // The credential is built from the ID token alone, passing null for the access token.
        val credential = GoogleAuthProvider.getCredential(googleSignInAccount.idToken, null)
        App.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                // Loading ends as soon as Firebase answers, before success or failure is examined.
                showLoading(false)
                if (task.isSuccessful && task.isComplete && task.exception == null) {
                    // additionalUserInfo separates new from returning accounts; when it is null
                    // both branches are skipped and only the profile navigation after this block
                    // runs.
                    if (task.result?.additionalUserInfo != null) {
                        val isNewUser = task.result?.additionalUserInfo!!.isNewUser
                        val firUser = task.result!!.user!!

                        if (isNewUser) {
                            // A missing display name becomes "Ghost" plus the current time in
                            // milliseconds truncated to Int, which keeps only the low 32 bits and
                            // can come out negative; a missing email becomes "No email".
                            val newUser = UserModel(
                                firUser.uid,
                                if (firUser.displayName != null) firUser.displayName!! else "Ghost" + System.currentTimeMillis().toInt(),
                                if (firUser.email != null) firUser.email!! else "No email",
                                firUser.photoUrl?.toString(),
                                null,
                                100,
                                100
                            )
                            FBaseHelper.updateUserOnDatabase(newUser)
                            // The early return happens only when the let yields non-null, meaning
                            // a login container was found; otherwise control falls through to the
                            // profile navigation after this block.
                            if (parentFragment?.let { pf -> pf.toLoginContainer()?.replaceToUserFirstEdit() } != null) return
                        } else {
                            App.profileVM.init()
                            if (parentFragment?.let { pf -> pf.toLoginContainer()?.replaceToProfile() } != null) return
                        }
                    }
                    // Reached when additionalUserInfo is null or neither navigation above produced
                    // a value.
                    parentFragment?.let { pf -> pf.toLoginContainer()?.replaceToProfile() }
                } else {
                    // Any unsuccessful, incomplete or exception-carrying task lands here: a toast
                    // is shown and the stack trace printed.
                    Helpers.showToast(context, getString(R.string.unable_sign_google_acc))
                    if (task.exception != null) task.exception?.printStackTrace()
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the activity's auto-manage registration so the next onCreateView can build and
        // register a new client on the same activity.
        googleApiClient.stopAutoManage(requireActivity())
    }

    /**
     * When the fragment has no view nothing changes; true hides the "or" label, shows the progress
     * bar and disables the Google button, false reverses all three.
     */
    private fun showLoading(flag: Boolean) {
        getView()?.let {
            if (flag) {
                it.findViewById<TextView>(R.id.registerTextOR).visibility = View.GONE
                it.findViewById<ProgressBar>(R.id.registerProgressBar).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.signInByGoogle).disable()
            } else {
                it.findViewById<TextView>(R.id.registerTextOR).visibility = View.VISIBLE
                it.findViewById<ProgressBar>(R.id.registerProgressBar).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.signInByGoogle).enable()
            }
        }
    }
}
