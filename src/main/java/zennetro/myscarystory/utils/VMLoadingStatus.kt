/*
 * Publishes separate network loading statuses for the featured and latest lists as LiveData that
 * observers watch.
 */
package zennetro.myscarystory.utils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VMLoadingStatus : ViewModel() {

    val featuredLoadingStatus: MutableLiveData<NetworkStatus> = MutableLiveData()
    val latestLoadingStatus: MutableLiveData<NetworkStatus> = MutableLiveData()

    /**
     * Uses value rather than postValue, so callers must be on the main thread.
     */
    fun setFeaturedStatus(status: NetworkStatus) {
        featuredLoadingStatus.value = status
    }

    fun setLatestStatus(status: NetworkStatus) {
        latestLoadingStatus.value = status
    }
}
