/*
 * Builds the email sign-up screen: it checks the email and the two password fields, then asks
 * CreateOrLoginUserTask to create the account and reacts to that task's callbacks. A loading
 * dialog is created with each view. It is shown when registration starts and hidden in every
 * finishing callback. The register button is disabled before the request and enabled again only on
 * failure paths. On success, the parent fragment, passed through
 * LoginContainerFragment.toLoginContainer, moves to the first profile edit, and the close button
 * moves it back to main.
 */
package zennetro.myscarystory.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import zennetro.myscarystory.R
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.tasks.CreateOrLoginUserTask
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.UserModel

class RegisterByEmailFragment : BaseFragment() {
    /**
     * Assigned in onCreateView before any listener is attached, so the callbacks below always find
     * it initialised.
     */
    lateinit var loadingDialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.register_email_view, container, false)
        loadingDialog = DialogsHelper.createLoadingDialog(requireContext())


        view.findViewById<Button>(R.id.buttonRegister).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val email = view.findViewById<EditText>(R.id.email).text.toString().trim()
                val pass1 = view.findViewById<EditText>(R.id.password1).text.toString()
                val pass2 = view.findViewById<EditText>(R.id.password2).text.toString()

                // The checks run in order and stop at the first failure. Only the email is
                // trimmed, so spaces around a password count: "abc " and "abc" fail the match
                // check.
                if (email.isBlank() || pass1.isBlank() || pass2.isBlank()) {
                    Helpers.showToast(context, getString(R.string.fill_all_fields))
                    return
                } else if (!Helpers.isValidEmail(email)) {
                    Helpers.shakeView(view.findViewById(R.id.email))
                    Helpers.showToast(context, getString(R.string.email_not_valid))
                    return
                } else if (pass1 != pass2) {
                    Helpers.shakeView(view.findViewById(R.id.password1), view.findViewById(R.id.password2))
                    Helpers.showToast(context, getString(R.string.pasword_not_match))
                    return
                } else {
                    //THIS CODE WILL CREATE NEW USER AUTOMATICALLY

                    view.findViewById<Button>(R.id.buttonRegister).isEnabled = false
                    // The button is disabled here as well as in registrationStarts, so taps made
                    // before that callback runs cannot start a second request.
                    CreateOrLoginUserTask.createNewUser(context, email, pass1, object :
                        CreateOrLoginUserTask.onUserRegisterListener {
                        override fun registrationStarts() {
                            view.findViewById<Button>(R.id.buttonRegister).isEnabled = false
                            loadingDialog.show()
                        }
                        override fun errorAppeared(message: String) {
                            loadingDialog.hide()
                            Helpers.showToast(context, message)
                            view.findViewById<Button>(R.id.buttonRegister).isEnabled = true
                        }
                        override fun registrationComplete() {
                            loadingDialog.hide()
                            // If there is no parent fragment, or toLoginContainer returns null,
                            // nothing happens and the dialog stays hidden on this screen.
                            parentFragment?.let { parent->
                                (LoginContainerFragment.toLoginContainer(parent))?.replaceToUserFirstEdit() }
                        }

                        // The account already exists at this point. The dialog is hidden only
                        // after the retried database write reports its result.
                        override fun regSuccessfulDbNot(userModelCredentials: UserModel) {
                            //user registered successfully, but saving to db failed,
                            //so try to save to db again and, if that works,
                            //go on to the first profile edit
                            FBaseHelper.updateUserOnDatabase(userModelCredentials)
                                .addOnCompleteListener { taskDbSave->
                                    if (taskDbSave.isSuccessful) {
                                        loadingDialog.hide()
                                        parentFragment?.let { parent->
                                            (LoginContainerFragment.toLoginContainer(parent))?.replaceToUserFirstEdit() }
                                    } else {
                                        // Re-enabling the button lets the user press it again.
                                        // That calls createNewUser once more; it does not repeat
                                        // only the failed database write.
                                        loadingDialog.hide()
                                        Helpers.showToast(context, getString(R.string.unable_to_save_data_on_db))
                                        view.findViewById<Button>(R.id.buttonRegister).isEnabled = true
                                    }
                                }
                        }
                    })
                }
            }
        })



        // The close button does not cancel a registration that is still running. Its callbacks can
        // still fire after this navigation.
        view.findViewById<ImageButton>(R.id.close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                parentFragment?.let { parent->
                    (LoginContainerFragment.toLoginContainer(parent))?.replaceToMain() }
            }
        })

        // The listeners capture this view, so their findViewById lookups always resolve inside
        // this inflated layout.
        return view
    }


}
