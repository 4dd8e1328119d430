/*
 * Starts Fresco and Firebase, builds the Retrofit RestApi and creates the shared ProfileViewModel,
 * then keeps them in companion fields that the rest of the app reads through App. The lateinit
 * fields hold nothing until onCreate has run, and reading one earlier throws. The ad counter lives
 * only in memory, so every new process starts again from zero.
 */
package zennetro.myscarystory

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import zennetro.myscarystory.RetrofitApi.RestApi
import zennetro.myscarystory.RetrofitApi.TypicalMainThreadExecutor
import zennetro.myscarystory.profile.ProfileViewModel
import zennetro.myscarystory.utils.VMFactory

/**
 * Sets up the libraries and holds the app-wide Firebase, server and profile objects. Its own
 * ViewModelStore keeps the one ProfileViewModel that every screen reaches.
 */
class App : Application(), ViewModelStoreOwner {
    private val store = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore = store

    override fun onCreate() {
        super.onCreate()
        instance = this
        adCount = 0
        Fresco.initialize(this)
        // FirebaseApp is initialized before the two getInstance calls below, which use the default
        // app.
        FirebaseApp.initializeApp(this)
        firebaseAuth = FirebaseAuth.getInstance()
        firebaseDatabase = FirebaseDatabase.getInstance()
        // Responses are parsed with Gson and their callbacks are posted to the main thread;
        // Retrofit rejects a base URL that does not end in a slash.
        restApi = Retrofit.Builder()
            .baseUrl(getString(R.string.server_url))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(TypicalMainThreadExecutor())
            .build()
            .create(RestApi::class.java)
        profileVM = ViewModelProvider(this, VMFactory()).get(ProfileViewModel::class.java)
        // init runs here only when a user is already signed in at launch.
        if (firebaseAuth.currentUser != null) profileVM.init()
    }

    companion object {
        // At most this many interstitials are shown in one run of the app.
        private const val MAX_ADS = 3
        private var adCount = 0
        private lateinit var instance: App
        lateinit var firebaseAuth: FirebaseAuth
        lateinit var firebaseDatabase: FirebaseDatabase
        lateinit var restApi: RestApi
        lateinit var profileVM: ProfileViewModel

        @JvmStatic
        fun getInstance(): App = instance

        /**
         * With MAX_ADS at 3 this is true for counts 0, 1 and 2, so it turns false after the third
         * increaseAdCount call.
         */
        fun canShowAds(): Boolean = adCount < MAX_ADS

        fun increaseAdCount() {
            adCount++
        }
    }
}
