/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation, and each method only builds a Call that does nothing until it is executed or
 * enqueued. Lookups use GET and send their arguments as URL query parameters, while the @Multipart
 * POST methods send each argument as a separate form part. Paths are relative, so they resolve
 * against the base URL of the Retrofit instance that creates this interface; most sit under
 * myscarystory/, a few at the root. Some pairs share one server script and differ only in whether
 * an image part is sent.
 */
package zennetro.myscarystory.RetrofitApi;

import androidx.annotation.Nullable;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Each Call's response body is turned into the declared model type by whatever converter the
 * Retrofit instance was built with.
 */
public interface RestApi {
    @GET("myscarystory/get-story.php")
    Call<StoryDataModel> getStory(@Query("id") Integer id);

    /**
     * Paged list: startPosition goes out as start_position, so the caller advances it to fetch the
     * next page; getLatest and getFollowedStories page the same way.
     */
    @GET("myscarystory/get-stories-by-category.php")
    Call<List<StoryItemModel>> getStoriesInCategory(@Query("start_position") int startPosition,
                                          @Query("category") int ct);

    @GET("myscarystory/get-latest.php")
    Call<List<StoryItemModel>> getLatest(@Query("start_position") int startPosition);

    @GET("myscarystory/get-featured.php")
    Call<List<StoryItemModel>> getFeatured();

    @GET("myscarystory/get-received-star.php")
    Call<List<ReceivedRateModel>> getReceivedRatesData(@Query("user_id") String uid);

    @Multipart
    @POST("myscarystory/get-story-by-id.php")
    Call<StoryDataModel> getStoryData(@Part("id") Integer id,
                                      @Part("user_id") @Nullable String uid);

    @Multipart
    @POST("myscarystory/get-story-registered.php")
    Call<StoryDataModel> getStoryRegistered(@Part("id") Integer id,
                                            @Part("user_id") String uid);

    @Multipart
    @POST("myscarystory/get-rated-list.php")
    Call<List<RatedProfileModel>> getRatedByUserStories(@Part("user_id") String uidPartVal);

    @Multipart
    @POST("myscarystory/get-followers.php")
    Call<List<FollowersListModel>> getFollowersIds(@Part("user_id") String user_id);

    @Multipart
    @POST("myscarystory/check-subscription.php")
    Call<SubscriptionCheck> checkIsUserSubscribed(@Part("from_user") String from_user,
                                                  @Part("to_user") String to_user);

    @Multipart
    @POST("myscarystory/add-comment.php")
    Call<UniversalResponse> sendComment(@Part("story_id") int storyId,
                                        @Part("uid") String uid,
                                        @Part("text") String comment);

    @Multipart
    @POST("myscarystory/add-like.php")
    Call<GhostsToStoryModel> sendGhostsToStory(@Part("story_id") int storyId,
                                               @Part("likes_amount") int likesAmount,
                                               @Part("user_id") String uid);

    @GET("myscarystory/get-user-stories.php")
    Call<List<UserStoriesModel>> getUserStories(@Query("user-id") String uid);

    @GET("myscarystory/get-followed-stories.php")
    Call<List<StoryItemModel>> getFollowedStories(@Query("user_id") String uid,
                                                  @Query("start_position") int startPos);

    /**
     * This path has no myscarystory/ prefix, so it resolves directly under the base URL, as do the
     * follow, image and follower-count paths below.
     */
    @Multipart
    @POST("post-token.php")
    Call<GhostsToStoryModel> sendNotificationToken(@Part("user_id") String uid,
                                                   @Part("token") String token);

    @Multipart
    @POST("myscarystory/post-story.php")
    Call<UniversalResponse> postStory(@Part MultipartBody.Part image,
                                      @Part("title") String title,
                                      @Part("category") Integer category,
                                      @Part("story_text") String story,
                                      @Part("tags") String tags,
                                      @Part("user_id") String user_id);

    @Multipart
    @POST("myscarystory/post-story.php")
    Call<UniversalResponse> postStoryWOImage(@Part("title") String title,
                                             @Part("category") Integer category,
                                             @Part("story_text") String story,
                                             @Part("tags") String tags,
                                             @Part("user_id") String user_id);

    @Multipart
    @POST("follow-user.php")
    Call<UniversalResponse> followUser(@Part("from_user") String from_user,
                                       @Part("to_user") String to_user);

    @Multipart
    @POST("unfollow-user.php")
    Call<UniversalResponse> unfollowUser(@Part("from_user") String from_user,
                                         @Part("to_user") String to_user);

    @Multipart
    @POST("post-user-image.php")
    Call<SendImageResponse> postUserImage(@Part MultipartBody.Part image,
                                          @Part("uid") String uid);

    @Multipart
    @POST("get-followers-count.php")
    Call<ProfFollCountResponse> getFollowersAmount(@Part("user_id") String user_id);

    /**
     * Same script as updateStory. This variant adds the image as the last part, while updateStory
     * sends only the three named parts.
     */
    @Multipart
    @POST("myscarystory/update-story.php")
    Call<UniversalResponse> updateStoryAndImage(@Part("story_id") int story_id,
                                                @Part("user_id") String uid,
                                                @Part("story_text") String story,
                                                @Part MultipartBody.Part image);

    @Multipart
    @POST("myscarystory/update-story.php")
    Call<UniversalResponse> updateStory(@Part("story_id") int story_id,
                                        @Part("user_id") String uid,
                                        @Part("story_text") String story);
}
