/*
 * Loading state of a network request: status is one of three codes, with an optional message and
 * an optional Retrofit Call for retrying.
 */
package zennetro.myscarystory.utils

import retrofit2.Call

class NetworkStatus(var status: Int, var message: String? = null, var retry: Call<Any>? = null) {
    companion object{
        const val STATUS_LOADING = 1
        const val STATUS_LOADED = 0
        const val STATUS_ERROR = 2
        fun createStatusLoading() : NetworkStatus {
            return NetworkStatus(STATUS_LOADING)
        }
        fun createStatusLoaded() : NetworkStatus {
            return NetworkStatus(STATUS_LOADED)
        }
    }
}
