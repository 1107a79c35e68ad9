/*
 * Describes the LMS web API as a Retrofit interface, which ApiFactory turns into a working client.
 * Most methods target server.php with a fixed wsfunction query and pass the user token as wstoken,
 * and Retrofit merges both into one query string. Methods typed Call<String> receive the raw body
 * through the scalars converter, while typed results are parsed by Gson. The remaining methods
 * fetch the app version, download a file from any address, and upload an avatar as multipart.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import ru.edu.velmetia.mtimobile.v2.model.pojo.appversion.AppVersion;
import ru.edu.velmetia.mtimobile.v2.model.pojo.forumlike.ForumLike;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.QuizAttemptStart;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist.AttemptsList;
import ru.edu.velmetia.mtimobile.v2.model.pojo.useravatarupload.UploadUserAvatar;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo.UserInfo;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.UserLastDiscussions;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.UserLastPosts;

public interface LmsService
{
    /***
     *
     * api
     *
     ***/
    @GET("api/getAppVersion.php")
    Call<AppVersion> appVersion();


    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_forum_...
     *
     ***/
    @FormUrlEncoded
    @POST("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_addpost")
    Call<String> addPost(
            @Query("wstoken") String wstoken,
            @Field("newpost") String newPost);

    /**
     * Only the token is sent, and the category listing comes back as unparsed text for the caller
     * to read.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_category")
    Call<String> forumCategory(@Query("wstoken") String wstoken);

    /**
     * id selects a single discussion, and the reply arrives as raw text.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_discussion")
    Call<String> forumDiscussion(@Query("wstoken") String wstoken,
                     @Query("id") int id);

    /**
     * Three ints are sent as the forumid, discussionid and later query values, passed through
     * unchanged.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_discussions")
    Call<String> forumDiscussions(@Query("wstoken") String wstoken,
                      @Query("forumid") int forumId,
                      @Query("discussionid") int discussionId,
                      @Query("later") int later);

    /**
     * This is the one forum call parsed by Gson, into ForumLike. score is sent as given, with no
     * range check on this side.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_like2")
    Call<ForumLike> forumLike(@Query("wstoken") String wstoken,
              @Query("postid") int postId,
              @Query("score") int score);

    /**
     * id selects a single post, and the reply arrives as raw text.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_post")
    Call<String> forumPost(@Query("wstoken") String wstoken,
               @Query("id") int id);

    /**
     * postid is sent to the parentposts function, and the chain comes back as raw text.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_parentposts")
    Call<String> forumPostChain(@Query("wstoken") String wstoken,
                    @Query("postid") int postId);

    /**
     * direction is an int passed through unchanged, alongside discussionid and postid.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_posts")
    Call<String> forumPosts(@Query("wstoken") String wstoken,
                @Query("discussionid") int discussionId,
                @Query("postid") int postId,
                @Query("direction") int direction);


    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_lb_...
     *
     ***/
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_lb_userinfo")
    Call<String> learnbookUserInfo(@Query("wstoken") String wstoken,
                       @Query("lbid") String lbId);

    /**
     * The result is parsed by Gson into UserLastDiscussions. LmsRepository wraps both this method
     * and userLastPosts, passing userid and page straight through.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_last_discussions")
    Call<UserLastDiscussions> userLastDiscussions(@Query("wstoken") String wstoken,
                      @Query("userid") int userId,
                      @Query("page") int page);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_last_posts")
    Call<UserLastPosts> userLastPosts(@Query("wstoken") String wstoken,
                  @Query("userid") int userId,
                  @Query("page") int page);

    /**
     * Returns the profile that LmsRepository.getUserInfo stores in AccountManager and rebuilds
     * from it.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_userinfo")
    Call<UserInfo> userInfo(@Query("wstoken") String wstoken);

    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_news_...
     *
     ***/
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_news_discussion")
    Call<String> newsDiscussion(@Query("wstoken") String wstoken,
                    @Query("id") int newsId);

    /**
     * The news list is paged by the page query value alone.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_news_list")
    Call<String> newsList(@Query("wstoken") String wstoken,
                    @Query("page") int page);

    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_...
     *
     ***/
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_list")
    Call<String> webinars(@Query("wstoken") String wstoken,
                  @Query("isarchive") int isArchive,
                  @Query("page") int page,
                  @Query("name") String name);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_favorite")
    Call<String> favoriteWebinars(@Query("wstoken") String wstoken);

    /**
     * Uses the same endpoint and the same parameters as webinars; the two differ only in the
     * method name.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_list")
    Call<String> moreWebinars(@Query("wstoken") String wstoken,
                  @Query("isarchive") int isArchive,
                  @Query("page") int page,
                  @Query("name") String name);

    /**
     * id and action are passed straight through as query values, with the reply as raw text.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_modify")
    Call<String> webinarAddToFavorites(@Query("wstoken") String wstoken,
                       @Query("id") int id,
                       @Query("action") int action);

    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_attempt_process
     *
     ***/
    @FormUrlEncoded
    @POST("local/mtimobile/server.php?wsfunction=local_mtimobile_attempt_process")
    Call<AttemptsList> quizProcessAttempt(@Query("wstoken") String wstoken, @Field("attempt_result") String attemptResult);


    /***
     *
     * local/mtimobile/server.php?wsfunction=local_mtimobile_attempt_start
     *
     ***/
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_attempt_start")
    Call<QuizAttemptStart> quizAttemptStart(@Query("wstoken") String wstoken,
                            @Query("quizid") int id);

    // Загрузка файлов
    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Header("Cookie") String token, @Url String fileUrl);

    // Сохранение файла фото пользователя
    @Multipart
    @POST("local/mtimobile/server.php?wsfunction=local_mtimobile_set_user_avatar")
    Call<UploadUserAvatar> uploadUserAvatar(@Query("wstoken") String wstoken,
                        @Part MultipartBody.Part file);
}
