/*
 * Collects the first step of a new story and checks it before replacing itself with PostStoryFinal
 * on the back stack. Image picking goes through a storage permission request and then a chooser,
 * whose result sets both a content Uri for the preview and a file path for the upload. The
 * fragment instance survives on the back stack, so its fields rebuild the category text and the
 * preview when its view is created again.
 */
package zennetro.myscarystory.poststory

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.post_story1_fragment.*
import zennetro.myscarystory.R
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.ImageFilePath

/**
 * First step of posting: title, tags, category and an optional image, handed on to PostStoryFinal.
 * The chosen category and image live in fields, so they show again when back returns here.
 */
@Suppress("DEPRECATION")
class PostStory1Fragment : Fragment() {

    /** Index into R.array.categories; null until one is picked. */
    var category: Int? = null
    /**
     * Content Uri of the picked image, used only for the preview.
     */
    var imagePreview: Uri? = null
    /** File path of the picked image, sent with the story; null posts without one. */
    var imagePath: String? = null
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult below.
     */
    private val REQUEST_PERM_EXT_STORAGE = 1021
    private val PICK_IMAGE_INTENT = 1022

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.post_story1_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        category?.let { showCategory(it) }
        // With no image picked yet, a placeholder drawable is shown through a Fresco res: Uri.
        postStory1Image.setImageURI(imagePreview ?: Helpers.getUriForResource(R.drawable.no_story_image))

        postStory1Category.setOnClickListener {
            DialogsHelper.createCategoriesPickerDialog(requireContext(), object : DialogsHelper.OnDialogCategoryChooseListener {
                override fun onCategoryChoosed(categoryPosition: Int) {
                    category = categoryPosition
                    showCategory(categoryPosition)
                }
            }).show()
        }

        postStory1Image.setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
                // If the user grants the permission, onRequestPermissionsResult opens the picker;
                // a denial does nothing, and the next tap requests again.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERM_EXT_STORAGE)
            else startPickImageIntent()
        }

        postStory1Next.setOnClickListener {
            val title = postStory1Title.text.toString().trim()
            val tags = postStory1Tags.text.toString().trim()
            // A local copy lets the else branch pass category as a non-null Int; the property
            // itself is a var and cannot be smart cast.
            val category = category
            when {
                // Fields are trimmed, so text made only of spaces counts as empty.
                title.isBlank() || tags.isBlank() -> {
                    // Only the empty fields shake: a filled title with blank tags shakes just the
                    // tags field.
                    Helpers.shakeView(arrayOf(postStory1Title, postStory1Tags).filter { it.text.isBlank() }.toTypedArray())
                    Helpers.showToast(requireContext(), getString(R.string.fill_all_fields))
                }
                category == null -> {
                    Helpers.shakeView(postStory1Category)
                    Helpers.showToast(requireContext(), getString(R.string.add_story_category_undefined))
                }
                // On the back stack, so PostStoryFinal's back dialog returns here.
                else -> parentFragmentManager.beginTransaction()
                    .replace(R.id.addStoryContainer, PostStoryFinal.getInstance(title, tags, category, imagePath))
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Puts the category name, looked up from its index, into the prompt text.
     */
    private fun showCategory(position: Int) {
        postStory1Category.text = getString(R.string.post_category_tmp, Helpers.getCategoryName(context, position))
    }

    private fun startPickImageIntent() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "image/*"
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        // The chooser's main choice is ACTION_GET_CONTENT; the gallery ACTION_PICK intent is
        // offered as an extra entry.
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_image))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickIntent))
        startActivityForResult(chooserIntent, PICK_IMAGE_INTENT)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denied or cancelled request gives no granted result, and nothing happens.
        if (requestCode == REQUEST_PERM_EXT_STORAGE && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) startPickImageIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick keeps the image chosen before.
        if (requestCode == PICK_IMAGE_INTENT && resultCode == Activity.RESULT_OK && data?.data != null) {
            imagePreview = data.data
            postStory1Image.setImageURI(imagePreview)
            // The preview uses the content Uri; the upload needs the file path.
            imagePath = ImageFilePath.getPath(requireContext(), data.data)
        }
    }
}
