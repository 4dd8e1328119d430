/*
 * Loads an existing story by the id passed in the launching intent, shows its text and image, and
 * lets the user edit the text and choose a new image before saving it back to the server. onCreate
 * fetches the story and wires a live character counter and an image tap handler. Tapping the image
 * checks read-storage permission, and either a granted permission or the permission result leads
 * to startPickImageIntent. onActivityResult stores the chosen image's file path in imageUri, which
 * the save action later reads to choose between a multipart upload with the image and a text-only
 * update. One loading dialog is shared by the fetch and the save calls.
 */
package zennetro.myscarystory.poststory

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.RetrofitApi.UniversalResponse
import zennetro.myscarystory.StoryViewActivity
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.ImageFilePath
import java.io.File
import kotlinx.android.synthetic.main.activity_edit_story.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class EditStoryActivity : AppCompatActivity() {

    /**
     * Created in onCreate, shown around the network calls and dismissed in onStop.
     */
    lateinit var loadingDialog: AlertDialog
    /**
     * Server id of the story being edited; it stays 0 when the intent carries no id extra.
     */
    var storyId: Int = 0
    /**
     * Filled from the fetched story and passed on to StoryViewActivity after a successful save.
     */
    var storyTitle: String = ""
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val REQUEST_PERM_EXT_STORAGE = 1011
    /**
     * File path of a newly picked image, or null while none has been chosen; a non-null value
     * switches the save to the image-upload request.
     */
    var imageUri : String? = null
    /**
     * Request code matched in onActivityResult to recognise the picker result.
     */
    private val PICK_IMAGE_INTENT = 1012


    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_story)
        // The dialog is shown right away so the user waits while the story is fetched below.
        loadingDialog = DialogsHelper.createLoadingDialog(this)
        loadingDialog.show()
        setSupportActionBar(editStoryToolbar)
        supportActionBar?.let {
            it
                .setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        storyId = intent.getIntExtra( Constants.EDIT_STORY_ID, 0 )

        // The callback hides the dialog first. On failure or a missing model the activity shows a
        // toast and closes. Otherwise it fills in the text, the image (or a placeholder drawable
        // when postImage is null), the toolbar title and the editor's visibility.
        ApiCalls.getStoryData( storyId, null ) { model, isFailure ->
            loadingDialog.hide()
            if (isFailure || model == null) {
                Helpers.showToast( this, getString( R.string.unable_connect_to_server ) )
                finish()
            }
            model?.let {
                editStoryText.setText( it.text )
                if (it.postImage != null) {
                    editStoryFullImage.setImageURI( it.postImage )
                } else {
                    editStoryFullImage.setImageURI( Helpers.getUriForResource( R.drawable.no_story_image ) )
                }

                storyTitle = it.title
                supportActionBar?.title = storyTitle
                editStoryText.visibility = View.VISIBLE
            }
        }

        // Only onTextChanged does work: the counter shows the current length, red below 600
        // characters and green from 600 on, matching the minimum the save action enforces.
        editStoryText.addTextChangedListener( object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    editStoryCounter.text = it.length.toString()
                    // For example, 599 characters shows red and 600 shows green.
                    if (it.length < 600) {
                        editStoryCounter.setTextColor(resources.getColor(android.R.color.holo_red_light))
                    }
                    else {
                        editStoryCounter.setTextColor(resources.getColor(android.R.color.holo_green_light))
                    }

                }
            }

        } )

        // Without the read permission the picker waits until onRequestPermissionsResult reports a
        // grant.
        editStoryFullImage.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PERM_EXT_STORAGE );
            }
            else {
                startPickImageIntent()
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.story_edit_menu, menu)
        return true
    }

    /**
     * Home closes the screen. Save validates the text, sends one of two update requests and opens
     * the story view on success. Apart from the early return on short text, the superclass result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> finish()
            R.id.edit_story_action_save -> {
                val storyText = editStoryText.text.toString()
                // Text shorter than 600 characters is rejected with a toast and a shake before any
                // request is sent, so the loading dialog is never shown in that case.
                if (storyText.isBlank() || storyText.length < 600) {
                    Helpers.showToast( this, getString( R.string.story_too_short ) )
                    Helpers.shakeView( editStoryText )
                    return true
                }
                loadingDialog.show()
                Log.e("AreImageSet", (imageUri != null).toString())
                val imagePath = imageUri
                // Copying the field into a local lets the compiler treat it as non-null inside
                // this branch.
                if (imagePath != null) {
                    val originalFile = File(imagePath)
                    // The file at the stored path goes out as the multipart part named "image",
                    // along with the story id, the current user's uid and the text.
                    val requestBody = RequestBody.create(MediaType.parse("image/*"),
                        originalFile)
                    val imageWrapper = MultipartBody.Part.createFormData("image",
                        originalFile.name, requestBody )
                    App.restApi.updateStoryAndImage(
                        storyId, App.firebaseAuth.currentUser!!.uid,
                        storyText, imageWrapper
                        ).enqueue( object : Callback <UniversalResponse> {
                        override fun onFailure(call: Call<UniversalResponse>, t: Throwable) {
                            loadingDialog.hide()
                            t.printStackTrace()
                            Helpers.showToast( this@EditStoryActivity, getString( R.string.unable_connect_to_server ) )
                        }

                        override fun onResponse(
                            call: Call<UniversalResponse>,
                            response: Response<UniversalResponse>
                        ) {
                            loadingDialog.hide()
                            // A body whose error flag is true shows the server message and keeps
                            // this screen open; a null body falls through to the success path.
                            if (response.body()?.error == true) {
                                Helpers.showToast( this@EditStoryActivity, response.body()?.message.toString() )
                                return
                            }
                            StoryViewActivity.launch( this@EditStoryActivity, storyId, storyTitle )
                        }

                    } )
                }
                else {
                    // With no new image only the text is sent; the callbacks behave as in the
                    // image branch, and the failure message is also logged.
                    App.restApi.updateStory(
                        storyId, App.firebaseAuth.currentUser!!.uid,
                        storyText
                    ).enqueue( object : Callback <UniversalResponse> {
                        override fun onFailure(call: Call<UniversalResponse>, t: Throwable) {
                            loadingDialog.hide()
                            t.printStackTrace()
                            Log.e("Message", "${t.localizedMessage}")
                            Helpers.showToast( this@EditStoryActivity, getString( R.string.unable_connect_to_server ) )
                        }

                        override fun onResponse(
                            call: Call<UniversalResponse>,
                            response: Response<UniversalResponse>
                        ) {
                            loadingDialog.hide()
                            if (response.body()?.error == true) {
                                Helpers.showToast( this@EditStoryActivity, response.body()?.message.toString() )
                                return
                            }
                            StoryViewActivity.launch( this@EditStoryActivity, storyId, storyTitle )
                        }

                    } )
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The chooser's main target is a generic content picker for images, and the MediaStore gallery
     * pick intent is added as an extra initial choice.
     */
    private fun startPickImageIntent() {
        val galleryIntent =
            Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "image/*"

        val laterLollipopIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        laterLollipopIntent.type = "image/*"

        // Offer both the content picker and the gallery in one chooser
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_image) )
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(laterLollipopIntent))
        startActivityForResult(chooserIntent, PICK_IMAGE_INTENT)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
            if (requestCode == REQUEST_PERM_EXT_STORAGE) {
                // An empty grant array, as for a cancelled request, or a denial leaves the picker
                // closed with no message.
                if (grantResults.isNotEmpty()&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPickImageIntent()
                }
            }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks and other request codes are ignored, so any earlier imageUri stays in
        // place.
        if (requestCode == PICK_IMAGE_INTENT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                editStoryFullImage.setImageURI( data.data )
                // The preview uses the content URI directly, while imageUri keeps the converted
                // file path that the save action opens as a File.
                imageUri = ImageFilePath.getPath( this, data.data )
            }
        }
    }

    /**
     * Dismissing here keeps the dialog from outliving the visible activity, since the callbacks
     * only hide it.
     */
    override fun onStop() {
        loadingDialog.dismiss()
        super.onStop()
    }
}
