package zennetro.myscarystory.tasks

import androidx.paging.PositionalDataSource
import zennetro.myscarystory.App
import zennetro.myscarystory.RetrofitApi.StoryItemModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Pages the stories of one category by position; the list position is sent to the server as the
 * offset.
 */
class CategoryDataSource(var category: Int): PositionalDataSource<StoryItemModel>() {


    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<StoryItemModel>) {
        App.restApi
                .getStoriesInCategory(0, category)
                .enqueue(object: Callback<List<StoryItemModel>> {
                    // Any failure, including a reply with no body, answers an empty page, so the
                    // list ends there and the request is not sent again.
                    override fun onFailure(call: Call<List<StoryItemModel>>, t: Throwable) {
                        callback.onResult(listOf(), 0)
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<List<StoryItemModel>>, response: Response<List<StoryItemModel>>) {
                        response.body()?.let {
                            callback.onResult(it, 0)
                        } ?: onFailure(call, HttpException(response))
                    }

                })
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<StoryItemModel>) {
        App.restApi
                .getStoriesInCategory(params.startPosition, category)
                .enqueue(object: Callback<List<StoryItemModel>> {
                    override fun onFailure(call: Call<List<StoryItemModel>>, t: Throwable) {
                        callback.onResult(listOf())
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<List<StoryItemModel>>, response: Response<List<StoryItemModel>>) {
                        // A null body, such as on a non-2xx reply, goes through onFailure as an
                        // HttpException and is answered the same way.
                        response.body()?.let { callback.onResult(it)  }
                                ?: onFailure(call, HttpException(response))
                    }

                })
    }
}
