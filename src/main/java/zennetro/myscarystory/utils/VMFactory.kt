/*
 * Supplies view models to ViewModelProvider by always building a ProfileViewModel.
 */
package zennetro.myscarystory.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import zennetro.myscarystory.profile.ProfileViewModel

class VMFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so every request yields a ProfileViewModel.
        return ProfileViewModel() as T
    }

}
