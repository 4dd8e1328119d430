/*
 * Lets a newly signed-up user choose a nickname and an optional profile image, then writes both
 * into the user's profile. The view is prefilled from the signed-in user in App.firebaseAuth. A
 * tap on the done button first checks that the nickname is free. If a new image was picked, it is
 * uploaded as multipart and only then is the profile written; otherwise the profile is written
 * straight away. Picking an image goes through the storage permission request, then
 * startPickImageIntent, then onActivityResult, which sets imageUri; imageUri and cachedUri are
 * shared by picking, uploading and later taps.
 */
package zennetro.myscarystory.register

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.databases.FBaseHelper
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment.Companion.toLoginContainer
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.UserModel

import java.io.File

import kotlinx.android.synthetic.main.update_user_after_signup_fragment.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UpdateUserAfterSingUpFragment : BaseFragment() {

    /**
     * Holds the server link of the last uploaded image, so a repeated tap with the same imageUri
     * does not upload again.
     */
    var cachedUri: Uri? = null

    /**
     * Holds the picked content Uri until an upload replaces it with the server link; null leaves
     * the model's image field null.
     */
    var imageUri: Uri? = null
    /**
     * These request codes are matched in onRequestPermissionsResult and onActivityResult, so the
     * two must stay distinct.
     */
    val REQUEST_PERM_STORAGE = 1002
    val PICK_IMAGE_FROM_STORAGE = 1003
    lateinit var loadingDialog: AlertDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.update_user_after_signup_fragment, container, false)
        // One loading dialog per view: it is shown while the image uploads and hidden when the
        // upload or the profile write finishes.
        loadingDialog = DialogsHelper.createLoadingDialog(requireContext())
        val user = App.firebaseAuth.currentUser
        val uri = user?.photoUrl
        // Shows the placeholder when there is no signed-in user or the user has no photo.
        if (user != null  && uri != null) {
            v.newProfileImage.setImageURI(uri.toString())
        } else v.newProfileImage.setImageResource(R.drawable.no_image)
        user?.displayName?.let { userName ->
            v.newUserNickname.setText(userName)
            // A prefilled name shows the button only if it is not blank; after that, typing
            // applies the length rule below.
            if (userName.isNotBlank()) v.newUserButtonDone.visibility = View.VISIBLE
        }
        v.newUserNickname.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button shows only above three characters: "abcd" shows it and "abc" hides
                // it; "abc " also shows it and passes the trimmed check of three on tap.
                if ((s?.length ?: 0) > 3) v.newUserButtonDone.visibility = View.VISIBLE
                else v.newUserButtonDone.visibility = View.INVISIBLE
            }
        })
        v.newUserButtonDone.setOnClickListener {
             // With no signed-in user the tap does nothing; inside apply, it is still the clicked
             // button.
             user?.apply {
                 val nickname = requireView().newUserNickname.text.toString()
                 if (nickname.trim().length < 3){
                     Helpers.shakeView(v.newUserNickname)
                     return@apply
                 }
                 requireView().newUserLoadingUsername.visibility = View.VISIBLE
                 // The button stays disabled until the nickname check answers, so repeated taps
                 // cannot start parallel checks.
                 it.isEnabled = false
                 FBaseHelper.checkUserNickname(nickname) { userExists ->
                     requireView().newUserLoadingUsername.visibility = View.GONE
                     it.isEnabled = true
                     if (userExists)
                         Toast.makeText(requireContext(), getString(R.string.username_exists), Toast.LENGTH_SHORT).show()
                     else {
                         // The nickname is read again from the field when the check answers, so
                         // that text is what gets saved.
                         val userModel = UserModel(uid, requireView().newUserNickname.text.toString(), email,
                                 imageUri?.toString(), null, 100, 100)
                         // Skips the upload when this image was already uploaded: uploadUserImage
                         // then records the server's link in imageUri and cachedUri, so a later tap
                         // with the same image goes straight to the database update.
                         if (imageUri != null && imageUri != cachedUri)
                             uploadUserImage(userModel, imageUri)
                         else updateUsernameAndImageOnFB(userModel)
                     }
                 }
             }
        }
        v.newProfileImage.setOnClickListener {
            // Without storage permission the picker waits for onRequestPermissionsResult; with it,
            // the picker opens directly.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PERM_STORAGE)
            else startPickImageIntent()
        }
        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denied or cancelled request (empty results) leaves things as they are.
        if (requestCode == REQUEST_PERM_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startPickImageIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a null result keeps the previous imageUri and preview.
        if (requestCode == PICK_IMAGE_FROM_STORAGE && resultCode == Activity.RESULT_OK && data != null) {
            imageUri = data.data
            view?.newProfileImage?.setImageURI(imageUri)
        }
    }

    private fun startPickImageIntent(){
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.type = "image/*"
        val pickContentIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickContentIntent.type = "image/*"
        // The chooser offers the image picker as an extra initial option beside the generic image
        // content request.
        val chooser = Intent.createChooser(getContentIntent, getString(R.string.select_image))
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickContentIntent))
        startActivityForResult(chooser, PICK_IMAGE_FROM_STORAGE)
    }

    private fun uploadUserImage(userModel: UserModel, pathWithImageUri: Uri?){
        loadingDialog.show()
        // The DATA column turns the picked content Uri into a filesystem path, which File needs
        // for the multipart body. A Uri without that column gives no path and is not sent.
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        val contentResolver = requireActivity().contentResolver
        // Callers pass a non-null Uri only after the check made before the upload call.
        val cursor = contentResolver.query(pathWithImageUri!!, filePathColumn, null, null, null)
        val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: -1
        // The cursor must be moved to its first row before reading. A missing column gives -1, and
        // so a null path.
        val filePath = if (columnIndex >= 0 && cursor!!.moveToFirst()) cursor.getString(columnIndex) else null
        cursor?.close()
        if (filePath == null) {
            loadingDialog.hide()
            Helpers.showToast(context, getString(R.string.unable_load_image))
            return
        }
        //create file and request body
        val file = File(filePath)
        // The file is sent under the form field "image" with its own file name.
        val fileRequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        val filePart =
            MultipartBody.Part.createFormData("image", file.name, fileRequestBody)
        ApiCalls.postUserImageToServer(filePart) { response, error ->
            loadingDialog.hide()
            // The error flag covers a failed call; a response whose error flag is set shows the
            // server's message instead.
            if (error) {
                Helpers.showToast(context, getString(R.string.unable_connect_to_server))
                return@postUserImageToServer
            }
            // A null response with no error only hides the dialog.
            if (response != null) {
                if (!response.error) {
                    // Replaces the local picker Uri with the one the server returns before the
                    // profile is written, and keeps it for a later tap.
                    userModel.imageUri = response.imageUri
                    imageUri = Uri.parse(response.imageUri)
                    cachedUri = imageUri
                    updateUsernameAndImageOnFB(userModel)
                } else Helpers.showToast(context, "" + response.message)
            }
        }
    }

    private fun updateUsernameAndImageOnFB(userModel: UserModel){
        // When the write succeeds, the profile and stories are refreshed and the parent container
        // moves to the profile; with no parent fragment, no navigation happens.
        FBaseHelper.updateUserOnDatabase(userModel).addOnCompleteListener { task ->
            if (task.isSuccessful){
                loadingDialog.hide()
                App.profileVM.refresh()
                App.profileVM.refreshStories()
                parentFragment?.toLoginContainer()?.replaceToProfile()
            } else {
                loadingDialog.hide()
                Helpers.showToast(context, getString(R.string.unable_connect_to_server))
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The rules dialog opens each time the page becomes visible to the user, not only the
        // first time.
        if (isVisibleToUser) DialogsHelper.createRulesDialog(requireContext()).show()
    }
}
