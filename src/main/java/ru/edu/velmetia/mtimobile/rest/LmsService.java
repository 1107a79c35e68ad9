/*
 * Declares the server's web-service operations as Retrofit calls. Every method targets the same
 * script path, with a fixed wsfunction query that names the operation and the session token passed
 * as wstoken. The other arguments become further query parameters, except in addPost. Each call
 * yields the raw response text as a String, which RequestExecutor checks through a
 * ResponseValidator before handing it on.
 */
package ru.edu.velmetia.mtimobile.rest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LmsService {

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_news_list")
    Call<String> newsList (@Query("wstoken") String token, @Query("page") int page);

    /**
     * Retrofit leaves a null name out of the query entirely, while the int parameters are always
     * sent, zero included.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_list")
    Call<String> moreWebinars (@Query("wstoken") String token,
                               @Query("isarchive") int isArchive,
                               @Query("page") int page,
                               @Query("name") String name
    );

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_lb_userinfo")
    Call<String> learnbookUserInfo (@Query("wstoken") String token,
                                    @Query("lbid") String lbid
    );

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_news_discussion")
    Call<String> newsDiscussion (@Query("wstoken") String token,
                                 @Query("id") int discussionId);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_webinar_modify")
    Call<String> webinarAddToFavorites (@Query("wstoken") String token,
                                        @Query("id") int webinarId,
                                        @Query("action") int action
    );

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_category")
    Call<String> forumCategory (@Query("wstoken") String token);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_discussions")
    Call<String> forumDiscussions (@Query("wstoken") String token,
                                         @Query("forumid") int forumId,
                                         @Query("discussionid") int discussionId,
                                         @Query("later") int later
    );

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_discussion")
    Call<String> forumDiscussion(@Query("wstoken") String token,
                                 @Query("id") int id);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_posts")
    Call<String> forumPosts(@Query("wstoken") String token,
                             @Query("discussionid") int discussionId,
                             @Query("postid") int postId,
                             @Query("direction") int direction);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_post")
    Call<String> forumPost(@Query("wstoken") String token,
                           @Query("id") int id);

    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_parentposts")
    Call<String> forumPostChain(@Query("wstoken") String token,
                           @Query("postid") int postId);

    @FormUrlEncoded
    @POST("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_addpost")
    Call<String> addPost(@Query("wstoken") String token, @Field("newpost") String newPost);

    /**
     * The like is sent as a GET, so the post id and score travel entirely in the query string.
     */
    @GET("local/mtimobile/server.php?wsfunction=local_mtimobile_forum_like2")
    Call<String> forumLike(@Query("wstoken") String token,
                           @Query("postid") int postId,
                           @Query("score") int score);
}
