/*
 * Shows the email sign-in form, checks the typed email and password, and passes them to
 * CreateOrLoginUserTask.loginUser with a listener that drives the screen. That listener shows a
 * loading dialog and disables the button while the login runs. On success it reloads the shared
 * profile view model and switches the parent container to the profile screen. On error it shows
 * the message and enables the button again, and the close button returns to the main screen.
 */
package zennetro.myscarystory.register

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment.Companion.toLoginContainer
import zennetro.myscarystory.tasks.CreateOrLoginUserTask
import zennetro.myscarystory.utils.Helpers

class LoginByEmailFragment : BaseFragment() {


    private lateinit var loadingDialog : AlertDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.register_email_login_view, container, false)

        // The dialog is created once per view and shared by all three listener callbacks.
        loadingDialog = DialogsHelper.createLoadingDialog(requireContext())

        view.findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            val usernameEditText = view.findViewById<EditText>(R.id.email)
            // The email is trimmed but the password is not, so spaces in a password count.
            val username = usernameEditText.text.toString().trim()
            val passwordEditText = view.findViewById<EditText>(R.id.password)
            val password = passwordEditText.text.toString()

            // The keyboard is hidden on every tap, before any validation.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)

            // Both fields must be non-blank; otherwise both fields are shaken together.
            if (username.isNotBlank() && password.isNotBlank()) {

                // The email format is checked only after both fields are filled.
                if (!Helpers.isValidEmail(username)) {
                    Helpers.shakeView(arrayOf(usernameEditText))
                    Helpers.showToast(context, getString(R.string.email_not_valid))
                    return@setOnClickListener
                }

                CreateOrLoginUserTask.loginUser(context, username, password, object :
                    CreateOrLoginUserTask.onUserLoginListener {
                    override fun processStarts() {
                        // Disabling the button blocks a second submission. Only errorAppeared
                        // enables it again, because on success the screen is replaced.
                        view.findViewById<Button>(R.id.buttonLogin).isEnabled = false
                        loadingDialog.show()
                    }

                    override fun loginSuccessful() {
                        loadingDialog.hide()
                        // Reloads the profile and the stories for the newly signed-in user before
                        // showing the profile screen.
                        App.profileVM.refresh()
                        App.profileVM.refreshStories()
                        // Navigation goes through the parent container; with no parent fragment
                        // the call is skipped.
                        parentFragment?.toLoginContainer()?.replaceToProfile()
                    }

                    override fun errorAppeared(message: String) {
                        loadingDialog.hide()
                        Helpers.showToast(context, message)
                        view.findViewById<Button>(R.id.buttonLogin).isEnabled = true
                    }

                })



            }
            else{
                Helpers.shakeView(arrayOf(usernameEditText, passwordEditText))
                Helpers.showToast(context, getString(R.string.fill_all_fields))
            }


        }


            view.findViewById<ImageButton>(R.id.close).setOnClickListener {
                // Closing goes back to the main screen through the same parent container.
                parentFragment?.toLoginContainer()?.replaceToMain()


        }


        return view
    }


}
