package zennetro.myscarystory.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.facebook.drawee.view.SimpleDraweeView

import zennetro.myscarystory.App
import zennetro.myscarystory.R
import zennetro.myscarystory.RetrofitApi.ApiCalls
import zennetro.myscarystory.base.BaseFragment
import zennetro.myscarystory.dialogs.DialogsHelper
import zennetro.myscarystory.main_fragments.LoginContainerFragment
import zennetro.myscarystory.utils.Helpers
import zennetro.myscarystory.utils.ImageFilePath
import zennetro.myscarystory.utils.UserModel

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileEditFragment : BaseFragment() {

    lateinit var loadingDialog: AlertDialog
    private var imageUri: Uri? = null

    /**
     * The two request codes must differ so that the permission and pick results are routed
     * correctly.
     */
    private val REQUEST_PERM_STORAGE = 1002
    private val PICK_IMAGE_FROM_STORAGE = 1003

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here, before any save can call uploadUserImage, because the lateinit property
        // throws if it is read unset.
        loadingDialog = DialogsHelper.createLoadingDialog(requireContext())
        return inflater.inflate(R.layout.profile_edit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // обработчик количества сиволов в тексте об авторе
        view.findViewById<EditText>(R.id.editProfileDescription).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The counter is hidden for blank text, including whitespace-only text. Otherwise it
            // shows the full length, spaces included.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (s.isNotBlank()) {
                        view.findViewById<TextView>(R.id.editProfileTextDescCount).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.editProfileTextDescCount).text = s.length.toString()
                    } else {
                        view.findViewById<TextView>(R.id.editProfileTextDescCount).visibility = View.GONE
                    }
                }
            }
        })
        val descriptionText = view.findViewById<EditText>(R.id.editProfileDescription)
        // The five-line limit is a separate watcher and runs alongside the counter above.
        Helpers.addMaxLinesTextWatcher(descriptionText, 5)

        // добавляем обработчик изображения профиля
        requireView().findViewById<SimpleDraweeView>(R.id.editProfileImage).setOnClickListener {
            // Проверяем, есть ли доступ к памяти телефона
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // если доступа нет, запрашиваем разрешение, иначе запускаем интенет для открытия изображения
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PERM_STORAGE
                )
            } else {
                startPickImageIntent()
            }
        }

        // Each emission overwrites the username, description and image fields, so a new emission
        // while the user is editing replaces the typed text. Emissions whose data is not a
        // UserModel leave the fields unchanged.
        App.profileVM.userProfileLiveData.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it.data is UserModel) {
                    // устанавилваем на view данные об остцальных полях
                    val model = it.data as UserModel
                    requireView().findViewById<EditText>(R.id.editProfileUsername)
                        .setText(model.username)
                    // With no image on the model, the bundled placeholder drawable is shown
                    // instead.
                    if (model.imageUri != null) {
                        view.findViewById<SimpleDraweeView>(R.id.editProfileImage).setImageURI(model.imageUri)
                    } else {
                        view.findViewById<SimpleDraweeView>(R.id.editProfileImage).setImageURI(Helpers.getUriForResource(R.drawable.no_image))
                    }

                    requireView().findViewById<EditText>(R.id.editProfileDescription)
                        .setText(model.description)
                }
            }
        })

        view.findViewById<Button>(R.id.editProfileButtonSave).setOnClickListener {
            // Only a newly picked image triggers the upload path; otherwise just the username and
            // description are sent, and the screen switches to the profile at once without waiting
            // for a reply.
            if (imageUri == null) { // если пользователь не менял изображение, то не обновляем его на сервере
                // обновляем только имя пользователя и описанрие
                App.profileVM.updateUserDataNameAndDesc(
                    requireView().findViewById<EditText>(R.id.editProfileUsername).text.toString(),
                    requireView().findViewById<EditText>(R.id.editProfileDescription).text.toString()
                )

                // переходим к фрагменту с просмотрои профиля
                parentFragment?.let {
                    // If toLoginContainer returns null, no navigation happens.
                    LoginContainerFragment.toLoginContainer(it)?.let {
                        it.replaceToProfile()
                    }
                }
            } else { // если пользователь изменил изображение, то обновляем его на сервере
                // если запрос на сервере будет успешным то в функции
                // uploadUserImage будет обновлена вся инфомрцаия о пользователе
                // и произлодет переход к фрагменту с проосмотром профиля
                uploadUserImage(
                    App.profileVM.getCurrentUserViewModel(),
                    imageUri
                )
            }
        }

        // по клику на кнопку отмены переходим по профилю, без сохранения данных
        view.findViewById<Button>(R.id.editProfileButtonCancel).setOnClickListener {
            parentFragment?.let {
                LoginContainerFragment.toLoginContainer(it)?.let {
                    it.replaceToProfile()
                }
            }
        }

    }

    private fun startPickImageIntent() { // запускаем намерение для получения изображений с телефона
        var getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.setType("image/*")
        var pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*")
        // GET_CONTENT is the chooser's main intent and PICK on the media store is added as an
        // extra initial intent, so both content providers and gallery apps are offered.
        var chooserIntent = Intent.createChooser(getIntent, getString(R.string.select_image))
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf<Parcelable>(pickIntent)
        );
        startActivityForResult(chooserIntent, PICK_IMAGE_FROM_STORAGE)
    }

    // функция обработчик получения разрешения
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults can be empty when the request is interrupted. A denial does nothing, so the
        // user has to tap the image again to be asked again.
        if (requestCode == REQUEST_PERM_STORAGE && grantResults.isNotEmpty() &&
            grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            startPickImageIntent()
        }
    }

    // Вызывается после завершения работы активити, запущенного при выборе изображения
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // проверяем, что это именно активити, запущенное при выборе изображения
        if (requestCode == PICK_IMAGE_FROM_STORAGE &&
            resultCode == Activity.RESULT_OK && data != null) {
            // Set only after a successful pick, and never cleared afterwards, so every later save
            // in this fragment takes the upload path.
            imageUri = data.data
            requireView().findViewById<SimpleDraweeView>(R.id.editProfileImage).setImageURI(imageUri)
        }
    }

    /*
    * upload a user image to the server
    * @param userModel current User Model. All data that will be received as a result will be stored in this var.
    * @param imageUri image uri to post.
    */
    private fun uploadUserImage(userModel: UserModel, imageUri: Uri?) {
        // показываем диалог ождиания ответа с сервера
        loadingDialog.show()
        // получаем путь к изображению
        val fileUri = ImageFilePath.getPath(requireContext(), imageUri)
        // The content Uri is turned into a filesystem path because the request body is built from
        // a File. A Uri with no path behind it is not sent.
        if (fileUri == null) {
            loadingDialog.hide()
            Helpers.showToast(requireContext(), getString(R.string.unable_load_image))
            return
        }
        val file = File(fileUri)
        // преобразуем файл с изображением в body для http
        val requestBody: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        // The multipart part is named "image", and the file's own name is sent as the filename.
        val image = MultipartBody.Part.createFormData("image", file.name, requestBody)
        // отпраялем запрос на обновление картинки на серврере
        ApiCalls.postUserImageToServer(image) { response, error ->
            loadingDialog.hide()
            // проверяем ошибку ответа
            if (error) {
                // показываем сообщение с ошибкой
                Helpers.showToast(
                    requireContext(),
                    getString(R.string.unable_connect_to_server)
                )
            } else {
                // проверяем код ошибки
                if (response != null && !response.error) {
                    // устанавливаем новые данные о пользователе
                    userModel.imageUri = response.imageUri
                    // The typed name and description are stored together with the new image.
                    App.profileVM.updateUserDataNameAndDesc(
                        requireView().findViewById<EditText>(R.id.editProfileUsername).text.toString(),
                        requireView().findViewById<EditText>(R.id.editProfileDescription).text.toString()
                    )
                    // переходим к профилю
                    parentFragment?.let {
                        LoginContainerFragment.toLoginContainer(it)?.let {
                            it.replaceToProfile()
                        }
                    }
                } else { // если ответ вернулся с ошибкой, то просто показываем ошибку
                    // When response is null, toString() on the null message gives the text "null",
                    // which is what the toast shows.
                    Helpers.showToast(requireContext(), response?.message.toString())
                }
            }
        }
    }

}
