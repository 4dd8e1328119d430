/*
 * Loads the newest stories page by page from the REST API for the Paging library and reports each
 * request's progress to a VMLoadingStatus. Every load posts a loading status before the call is
 * enqueued and a loaded status when it ends, whether it succeeded or failed, so the status does
 * not tell success from failure. The initial load starts at offset 0 and later range loads pass
 * their start position as the offset. Neither load reports a total count.
 */
package zennetro.myscarystory.tasks

import android.util.Log
import androidx.paging.PositionalDataSource
import zennetro.myscarystory.App
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import zennetro.myscarystory.utils.NetworkStatus
import zennetro.myscarystory.utils.VMLoadingStatus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LatestDataSource(var statusViewModel: VMLoadingStatus): PositionalDataSource<StoryItemModel>() {



    /**
     * The requested start position and size in params are not used; the first page always starts
     * at offset 0 and its length is whatever the server returns.
     */
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<StoryItemModel>) {
        statusViewModel.setLatestStatus(NetworkStatus.createStatusLoading())
        App.restApi
            .getLatest(0)
            .enqueue(object : Callback<List<StoryItemModel>> {
                override fun onFailure(call: Call<List<StoryItemModel>>, t: Throwable) {
                    // Loaded is posted and an empty page answered, so a failed load ends the list
                    // and the request is not sent again.
                    statusViewModel.setLatestStatus(NetworkStatus.createStatusLoaded())
                    callback.onResult(listOf(), 0)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<List<StoryItemModel>>, response: Response<List<StoryItemModel>>) {
                    val latestList = response.body()
                    // Loaded is posted before the body is checked, so a null body still reports
                    // loaded before it is answered as a failure.
                    statusViewModel.setLatestStatus(NetworkStatus.createStatusLoaded())
                    latestList?.let {
                        callback.onResult(it, 0)
                    } ?: onFailure(call, HttpException(response))
                }

            })
    }

    /**
     * The start position is the offset sent to the server: if the first page held 20 stories, the
     * next range asks for getLatest(20).
     */
    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<StoryItemModel>) {
        statusViewModel.setLatestStatus(NetworkStatus.createStatusLoading())
        App.restApi
            .getLatest(params.startPosition)
            .enqueue(object : Callback<List<StoryItemModel>> {
                override fun onFailure(call: Call<List<StoryItemModel>>, t: Throwable) {
                    statusViewModel.setLatestStatus(NetworkStatus.createStatusLoaded())
                    callback.onResult(listOf())
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<List<StoryItemModel>>, response: Response<List<StoryItemModel>>) {
                    val latestList = response.body()
                    statusViewModel.setLatestStatus(NetworkStatus.createStatusLoaded())
                    latestList?.let {
                        // Each received page is logged in full under the tag "latestList".
                        Log.d("latestList", it.toString())
                        callback.onResult(it)
                    } ?: onFailure(call, HttpException(response))
                }

            })
    }
}
