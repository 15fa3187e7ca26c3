/*
 * Declares, as a Retrofit interface, the HTTP endpoints the client calls for sign-in,
 * conversations and messages, posts and comments, photos, notifications, users, search, reports
 * and server discovery. Retrofit turns each abstract method into a request from its annotations.
 * The verb and relative path come from @GET or @POST, and each parameter becomes a path segment, a
 * query pair, a form field, a multipart part or a JSON body written by the registered converter.
 * Replies are read into the shown models through the BaseResponse, SingleResponse and ListResponse
 * wrappers. Three return styles are mixed: Call, RxJava Observable and kotlinx Deferred. The
 * Retrofit instance that creates this service therefore needs call adapters for the last two, or
 * invoking those methods throws IllegalArgumentException.
 */
package com.ixmevo.eyesup.network;

import com.ixmevo.eyesup.models.Place;
import com.ixmevo.eyesup.models.SearchHashtag;
import com.ixmevo.eyesup.models.ServerHealth;
import com.ixmevo.eyesup.models.ServerHost;
import com.ixmevo.eyesup.models.data.Comment;
import com.ixmevo.eyesup.models.data.CommentParent;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.CountryCode;
import com.ixmevo.eyesup.models.data.CountryFilter;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.models.data.DiscoverFeed;
import com.ixmevo.eyesup.models.data.GroupInvitation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.Notification;
import com.ixmevo.eyesup.models.data.Photo;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.ReportOption;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.data.Announcement;
import com.ixmevo.eyesup.models.repository.data.NearbySettings;
import com.ixmevo.eyesup.models.repository.data.NotifsCount;
import com.ixmevo.eyesup.models.repository.data.PasswordCheck;
import com.ixmevo.eyesup.models.repository.data.Sharer;
import com.ixmevo.eyesup.models.repository.data.SuggestedUser;
import com.ixmevo.eyesup.models.repository.request.ChangePasswordRequest;
import com.ixmevo.eyesup.models.repository.request.ForgotPasswordRequest;
import com.ixmevo.eyesup.models.repository.request.LoginRequest;
import com.ixmevo.eyesup.models.repository.request.NearbyRequest;
import com.ixmevo.eyesup.models.repository.request.NearbySettingsRequest;
import com.ixmevo.eyesup.models.repository.request.PhotoPositionChangeRequest;
import com.ixmevo.eyesup.models.repository.request.PostCommentEditRequest;
import com.ixmevo.eyesup.models.repository.request.PostCommentRequest;
import com.ixmevo.eyesup.models.repository.request.PostEditRequest;
import com.ixmevo.eyesup.models.repository.request.PostFriendRequest;
import com.ixmevo.eyesup.models.repository.request.PostReactionRequest;
import com.ixmevo.eyesup.models.repository.request.RenewTokenRequest;
import com.ixmevo.eyesup.models.repository.request.ScreenshotRequest;
import com.ixmevo.eyesup.models.repository.request.SignupRequest;
import com.ixmevo.eyesup.models.repository.response.BaseResponse;
import com.ixmevo.eyesup.models.repository.response.ListResponse;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import io.reactivex.Observable;

import kotlinx.coroutines.Deferred;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit.create builds a proxy for this interface, and each invocation yields a new request
 * object. A Call can be executed or enqueued only once, so a retry needs clone() or a fresh call
 * of the method.
 */
public interface ApiService
{

    //region Modules: Auth

    // Module: Auth (3)

    @GET("auth/easy-login")
    Call<SingleResponse<Device>> easyLogin();

    /**
     * The LoginRequest is written into the body by the converter. When the Call is executed, a
     * non-2xx status comes back as a Response with isSuccessful false and a null body() rather
     * than as a thrown exception.
     */
    @POST("auth/login")
    Call<SingleResponse<Device>> login(@Body LoginRequest body);

    /**
     * The reply has the same SingleResponse<Device> shape as login and signUp, so one handler can
     * process the Device from any of the three.
     */
    @POST("auth/renew-token")
    Call<SingleResponse<Device>> renewToken(@Body RenewTokenRequest body);

    //endregion


    //region Modules: Module: Auth - PhoneVerification

    @FormUrlEncoded
    @POST("auth/verification/check")
    Call<SingleResponse<String>> checkVerificationCode(@Field("phone") String phone,
                                                       @Field("code") String code,
                                                       @Field("type") int type);

    /**
     * The int type is sent as its decimal text. A null phone would be dropped from the form rather
     * than sent empty.
     */
    @FormUrlEncoded
    @POST("auth/verification/send")
    Call<BaseResponse> sendVerificationCode(@Field("phone") String phone,
                                            @Field("type") int type);

    //endregion


    @POST("auth/signup")
    Call<SingleResponse<Device>> signUp(@Body SignupRequest body);


    //region Modules: Auth - ForgotPassword

    // Module: Auth - ForgotPassword
    @POST("me/forgot-password")
    Call<BaseResponse> forgotPassword(@Body ForgotPasswordRequest body);

    /**
     * Returns Deferred<Response<...>>, so it is awaited from a coroutine. Because of the Response
     * wrapper, a failing status still completes normally; the caller must check isSuccessful
     * before reading body(), which is then null.
     */
    @POST("me/change-password")
    Deferred<Response<BaseResponse>> changePassword(@Body ChangePasswordRequest body);

    //endregion


    //region Modules: Conversation

    // Module: Conversation
    @FormUrlEncoded
    @POST("conversations/{id}/invite")
    Call<SingleResponse<Conversation>> acceptConversationInvite(@Path("id") String id,
                                                                @Field("accept") boolean isAccept);

    /**
     * The conversation id is URL-encoded into the path, while memberId travels in the form body.
     */
    @FormUrlEncoded
    @POST("conversations/{id}/cancel-invitation")
    Call<BaseResponse> cancelInvitation(@Path("id") String id,
                                        @Field("memberId") String memberId);

    /**
     * Each RequestBody in participants becomes its own part named participants, so the list goes
     * out as repeated parts. A null avatar or name is left out of the request. The boxed type
     * passes through the converter, whereas RequestBody parts are sent byte for byte.
     */
    @Multipart
    @POST("me/conversations")
    Call<SingleResponse<Conversation>> createGroupConversation(
            @Part("type") Integer type,
            @Part("participants") ArrayList<RequestBody> participants,
            @Part MultipartBody.Part avatar,
            @Part("groupName") RequestBody name
    );

    /**
     * Same endpoint and parts as createGroupConversation plus localId; passing null for localId
     * produces exactly the request that createGroupConversation sends.
     */
    @Multipart
    @POST("me/conversations")
    Call<SingleResponse<Conversation>> createConversationWithLocalId(
            @Part("type") Integer type,
            @Part("participants") ArrayList<RequestBody> participants,
            @Part MultipartBody.Part avatar,
            @Part("groupName") RequestBody name,
            @Part("localId") RequestBody localId
    );

    /**
     * A POST with no parameters besides the path; Retrofit sends it with an empty body.
     */
    @POST("conversations/{id}/delete")
    Call<BaseResponse> deleteConversation(@Path("id") String id);

    /**
     * Any of the four parts may be null and is then omitted. A call can therefore change only the
     * name, only the avatar, or only the member lists. Added and kicked ids go out as repeated
     * parts under their own names.
     */
    @Multipart
    @POST("conversations/{id}/edit")
    Call<SingleResponse<Conversation>> editConversation(
            @Path("id") String id,
            @Part MultipartBody.Part avatar,
            @Part("groupName") RequestBody name,
            @Part("addParticipants") ArrayList<RequestBody> addParticipantsIds,
            @Part("kickParticipants") ArrayList<RequestBody> kickParticipantsIds
    );

    @GET("conversations/{id}")
    Call<SingleResponse<Conversation>> getConversation(@Path("id") String id);

    /**
     * The list arrives inside a SingleResponse, not a ListResponse, so its JSON shape differs from
     * the paged lists and the two wrappers are not interchangeable.
     */
    @GET("conversations/{id}/members")
    Call<SingleResponse<List<User>>> getConversationMembers(@Path("id") String id);

    /**
     * skip and limit are primitive ints, so both always appear in the query string. For example,
     * skip 20 with limit 20 asks for items 21 to 40.
     */
    @GET("conversations/{id}/invitable-members")
    Call<ListResponse<User>> getInvitableMembers(@Path("id") String id,
                                                 @Query("skip") int skip,
                                                 @Query("limit") int limit);

    /**
     * Like getConversationMembers, this returns an unpaged list wrapped in a SingleResponse.
     */
    @GET("conversations/{id}/pending-invitations")
    Call<SingleResponse<List<GroupInvitation>>> getPendingInvitations(@Path("id") String id);

    @GET("conversations/{id}/messages")
    Call<ListResponse<Message>> getConversationMessages(@Path("id") String id,
                                                        @Query("skip") int skip,
                                                        @Query("limit") int limit);

    /**
     * The photo entries are deserialized as Message items, so callers read the media fields from
     * Message.
     */
    @GET("conversations/{id}/photos")
    Call<ListResponse<Message>> getConversationPhotos(@Path("id") String id,
                                                      @Query("skip") int skip,
                                                      @Query("limit") int limit);

    /**
     * Only the path identifies the conversation; the reply carries just the BaseResponse status.
     */
    @POST("conversations/{id}/leave")
    Call<BaseResponse> leaveConversation(@Path("id") String id);

    /**
     * The boolean is written into the form as true or false; false reverses an earlier mute.
     */
    @FormUrlEncoded
    @POST("conversations/{id}/mute-notifications")
    Call<BaseResponse> muteConversation(@Path("id") String id,
                                        @Field("mute") boolean isMute);

    /**
     * Combines a URL-encoded path id with a ScreenshotRequest written as a JSON body.
     */
    @POST("conversations/{id}/screenshot")
    Call<BaseResponse> reportScreenshot(@Path("id") String id,
                                        @Body ScreenshotRequest body);

    /**
     * type is a query value next to the paging pair, so each conversation type is paged
     * separately.
     */
    @GET("me/conversations")
    Call<ListResponse<Conversation>> getConversations(@Query("type") int type,
                                                      @Query("skip") int skip,
                                                      @Query("limit") int limit);

    //endregion


    //region Modules: Message

    // Module: Message
    @Multipart
    @POST("conversations/{id}/new_message")
    Call<SingleResponse<Message>> sendMessage(
            @Path("id") String id,
            @Part("isSecret") Boolean isSecret,
            @Part("type") Integer type,
            @Part("text") RequestBody text,
            @Part("textClean") RequestBody textClean,
            @Part MultipartBody.Part file,
            @Part("contactId") RequestBody contactId,
            @Part MultipartBody.Part thumbnailFile,
            @Part("audioDuration") Integer audioDuration,
            @Part("videoDuration") Integer videoDuration,
            @Part("attachmentUrl") RequestBody attachmentUrl,
            @Part("thumbnailUrl") RequestBody thumbnailUrl,
            @Part("localId") RequestBody localId,
            @Part("postId") RequestBody postId,
            @Part("mentionUserIds") ArrayList<RequestBody> mentionUserIds,
            @Part("width") Integer width,
            @Part("height") Integer height,
            @Part("richLinkTitle") RequestBody richLinkTitle,
            @Part("richLinkImageUrl") RequestBody richLinkImageUrl,
            @Part("richLinkFinalUrl") RequestBody richLinkFinalUrl,
            @Part("richLinkDescription") RequestBody richLinkDescription
    );

    @GET("messages/{id}")
    Call<SingleResponse<Message>> getMessage(@Path("id") String id);

    /**
     * Returns the affected message in a SingleResponse, so a caller can update its copy from the
     * reply.
     */
    @GET("messages/{id}/delete")
    Call<SingleResponse<Message>> deleteMessage(@Path("id") String id);

    //endregion


    //region Modules: Post

    // Module: Post
    @Multipart
    @POST("posts")
    Call<BaseResponse> createPost(
            @Part("localId") RequestBody localId,
            @Part("type") Integer type,
            @Part("isPublic") Boolean isPublic,
            @Part("location") RequestBody location,
            @Part("text") RequestBody text,
            @Part("textClean") RequestBody textClean,
            @Part ArrayList<MultipartBody.Part> photos,
            @Part MultipartBody.Part audio,
            @Part MultipartBody.Part video,
            @Part("taggedUserIds") ArrayList<RequestBody> taggedUsers,
            @Part("sharedLink") RequestBody sharedLink,
            @Part("sharedUserId") RequestBody sharedUserId,
            @Part("sharedPostId") RequestBody sharedPostId,
            @Part("mentionUserIds") ArrayList<RequestBody> mentionedUserIds,
            @Part("hashTags") ArrayList<RequestBody> hashTags,
            @Part("lat") Double latitude,
            @Part("lng") Double longitude
    );

    /**
     * There are no paging parameters, so the whole tag list comes back in a single ListResponse.
     */
    @GET("posts/{id}/tagged-users")
    Call<ListResponse<User>> getTaggedUsers(@Path("id") String id);

    /**
     * The request carries only the post id and no user id.
     */
    @POST("posts/{id}/remove-tag")
    Call<BaseResponse> removePostTag(@Path("id") String postId);

    /**
     * Same paging contract as the Call methods, but the result comes through Observable, which needs its
     * own call adapter.
     */
    @GET("posts/{id}/comments")
    Observable<ListResponse<CommentParent>> getPostComments(@Path("id") String id,
                                                     @Query("skip") int skip,
                                                     @Query("limit") int limit
    );

    /**
     * Sends the same request as mutePost, but as an Observable. A non-2xx reply reaches onError as
     * an HttpException instead of arriving as a status to inspect.
     */
    @FormUrlEncoded
    @POST("posts/{id}/mute-notifications")
    Observable<BaseResponse> morePostObservable(@Path("id") String id,
                                         @Field("mute") boolean isMute);

    /**
     * Call form of the mute request above; the caller chooses execute or enqueue.
     */
    @FormUrlEncoded
    @POST("posts/{id}/mute-notifications")
    Call<BaseResponse> mutePost(@Path("id") String id,
                                @Field("mute") boolean isMute);

    /**
     * Observable paging with skip and limit. Each subscription issues a new request.
     */
    @GET("posts/{id}/likers")
    Observable<ListResponse<User>> getLikers(@Path("id") String id,
                                      @Query("skip") int skip,
                                      @Query("limit") int limit);

    /**
     * Returns Sharer items, not User, so a sharer list cannot be fed to code that expects likers.
     */
    @GET("posts/{id}/sharers")
    Observable<ListResponse<Sharer>> getSharers(@Path("id") String id,
                                         @Query("skip") int skip,
                                         @Query("limit") int limit);

    /**
     * Interface overloads are fine in Retrofit because each Method is parsed separately. This
     * variant leaves limitTimestamp out of the URL.
     */
    @GET("posts/discover")
    Call<ListResponse<DiscoverFeed>> getDiscoverFeed(@Query("filter") String filter,
                                                     @Query("sorting") int sorting,
                                                     @Query("skip") int skip,
                                                     @Query("limit") int limit);

    /**
     * limitTimestamp is a primitive int, so it is always sent, including 0. To send no limit at
     * all, use the four-argument overload.
     */
    @GET("posts/discover")
    Call<ListResponse<DiscoverFeed>> getDiscoverFeed(@Query("filter") String filter,
                                                     @Query("sorting") int sorting,
                                                     @Query("skip") int skip,
                                                     @Query("limit") int limit,
                                                     @Query("limitTimestamp") int limitTimestamp);

    //endregion


    //region Modules: Post - Edit

    // Module: Post - Edit
    @POST("posts/{id}/edit")
    Call<BaseResponse> editPost(
            @Path("id") String id,
            @Body PostEditRequest body
    );

    /**
     * The deleted post comes back in a SingleResponse, unlike editPost, which returns only a
     * status.
     */
    @POST("posts/{id}/delete")
    Call<SingleResponse<Post>> deletePost(
            @Path("id") String id
    );

    //endregion


    //region Modules: Post - Like

    // Module: Post - Like
    @POST("posts/reactions")
    Call<BaseResponse> reactToPost(@Body PostReactionRequest body);

    //endregion


    //region Modules: Post - Details

    @GET("posts/{id}")
    Observable<Response<SingleResponse<Post>>> getPost(
            @Path("id") String id,
            @Query("privacyFilter") boolean privacyFilter
    );

    //endregion


    //region Modules: Photos

    @Multipart
    @POST("photos")
    Call<ListResponse<Photo>> uploadPhoto(
            @Part MultipartBody.Part photo,
            @Part("localId") RequestBody localId
    );

    @POST("photos/{id}/delete")
    Call<BaseResponse> deletePhoto(@Path("id") String id);

    /**
     * The new position travels as a JSON PhotoPositionChangeRequest, and the photo id as a path
     * segment.
     */
    @POST("photos/{id}/position")
    Call<BaseResponse> changePhotoPosition(@Path("id") String id,
                                           @Body PhotoPositionChangeRequest body);

    //endregion


    //region Modules: Notifications

    @GET("me/notifications")
    Call<ListResponse<Notification>> getNotifications(@Query("skip") int skip,
                                                      @Query("limit") int limit);

    /**
     * Shares the me/notice path with getNotifsCount; only the verb differs. This POST writes a
     * flag, while the GET reads the counts.
     */
    @FormUrlEncoded
    @POST("me/notice")
    Call<BaseResponse> markNotificationsSeen(@Field("notificationsSeen") boolean notificationsSeen);

    /**
     * hasRead is sent as given, so false is also a valid value and is sent unchanged.
     */
    @FormUrlEncoded
    @POST("notification/{id}/read")
    Call<BaseResponse> markNotificationRead(
            @Path("id") String id,
            @Field("hasRead") boolean hasRead
    );

    /**
     * A POST with an empty body and no id; it targets every notification at once.
     */
    @POST("notifications/clear-all")
    Call<BaseResponse> clearAllNotifications();

    @GET("me/notice")
    Call<SingleResponse<NotifsCount>> getNotifsCount();

    //endregion


    //region Modules: Follow

    @POST("users/{id}/unfollow/{otherId}")
    Call<SingleResponse<User>> unfollowUser(@Path("id") String id,
                                    @Path("otherId") String otherId);

    /**
     * Following and unfollowing go through one endpoint, chosen by the follow field, whereas
     * unfollowUser names both user ids in its path instead.
     */
    @FormUrlEncoded
    @POST("me/follow")
    Call<SingleResponse<User>> followUser(@Field("userId") String userId,
                                          @Field("follow") boolean isFollowing);

    //endregion


    //region Modules: Me

    // region Modules: Me - Common
    @FormUrlEncoded
    @POST("me/activity")
    Deferred<Response<BaseResponse>> updateActivity(@Field("isActive") boolean isActive);

    /**
     * The current user comes back wrapped in SingleResponse, just like getUser.
     */
    @GET("me")
    Call<SingleResponse<User>> getCurrentUser();

    /**
     * Every field is a nullable RequestBody or Part, and nulls are skipped, so a partial update
     * sends only the fields that are set. The photo parts are unnamed here because a
     * MultipartBody.Part carries its own name and file name in its header.
     */
    @Multipart
    @POST("me")
    Call<SingleResponse<User>> updateProfile(
            @Part("firstName") RequestBody firstName,
            @Part("lastName") RequestBody lastName,
            @Part("username") RequestBody username,
            @Part("email") RequestBody email,
            @Part("gender") RequestBody gender,
            @Part("country") RequestBody country,
            @Part("birthdate") RequestBody birthdate,
            @Part("type") RequestBody type,
            @Part("about") RequestBody about,
            @Part("phone") RequestBody phone,
            @Part MultipartBody.Part profilePhoto,
            @Part MultipartBody.Part coverPhoto
    );

    /**
     * type is an int form field sent as decimal text.
     */
    @FormUrlEncoded
    @POST("me/remove-photo")
    Call<BaseResponse> removePhoto(@Field("type") int type);

    /**
     * Null tokens or device fields are omitted from the form. For example, passing null for
     * voipToken registers only the push token.
     */
    @FormUrlEncoded
    @POST("devices/register-push")
    Call<BaseResponse> registerPushDevice(
            @Field("pushToken") String pushToken,
            @Field("voipToken") String voipToken,
            @Field("platform") String platform,
            @Field("osVersion") String osVersion,
            @Field("deviceModel") String deviceModel
    );

    /**
     * Either token may be null and is then left out of the form.
     */
    @FormUrlEncoded
    @POST("devices/unregister-push")
    Call<BaseResponse> unregisterPushDevice(@Field("pushToken") String pushToken,
                                            @Field("voipToken") String voipToken);
    //endregion


    // region Modules: Me - Friends
    @GET("me/friends")
    Call<ListResponse<User>> getFriends(@Query("skip") int skip,
                                        @Query("limit") int limit,
                                        @Query("isOnline") boolean isOnline);


    /**
     * Uses the posts/ path, not me/, but is paged the same way with skip and limit.
     */
    @GET("posts/friends")
    Call<ListResponse<Post>> getFriendPosts(@Query("skip") int skip,
                                            @Query("limit") int limit);


    /**
     * The PostFriendRequest is written as a JSON body; the reply carries only a status.
     */
    @POST("me/friends-requests")
    Call<BaseResponse> sendFriendRequest(@Body PostFriendRequest body);


    /**
     * Each phone becomes a repeated phones= pair in the form body. An empty list adds no pair at
     * all.
     */
    @FormUrlEncoded
    @POST("users/suggested-contacts")
    Call<ListResponse<User>> getSuggestedContacts(@Field("phones") List<String> phones);

    // endregion


    // region Modules: Me - Nearby
    // Module: Me - Nearby
    @POST("me/nearby")
    Call<ListResponse<User>> getNearbyUsers(
            @Query("skip") int skip,
            @Query("limit") int limit,
            @Body NearbyRequest body
    );

    /**
     * GET and POST on the same path: this one reads the settings, and updateNearbySettings below
     * writes them and returns the resulting settings.
     */
    @GET("me/nearby/settings")
    Call<SingleResponse<NearbySettings>> getNearbySettings();

    @POST("me/nearby/settings")
    Call<SingleResponse<NearbySettings>> updateNearbySettings(@Body NearbySettingsRequest body);
    // endregion

    //endregion


    //region Modules: Place

    // Module: Place
    @GET("places/search")
    Observable<ListResponse<Place>> searchPlaces(
            @Query("text") String text,
            @Query("lat") Double lat,
            @Query("long") Double lng
    );

    /**
     * Note that the query key is long rather than lng. Either Double may be null and is then left
     * out of the URL.
     */
    @GET("places/reverse-geocode")
    Observable<ListResponse<Place>> reverseGeoCode(
            @Query("lat") Double lat,
            @Query("long") Double lng
    );

    //endregion


    //region Modules: Report - Options


    // Module: Report - Options
    @GET("reports/{id}")
    Observable<ListResponse<ReportOption>> getReportOptions(
            @Path("id") int reportCategoryId
    );

    //endregion


    //region Modules: Report - Category

    // Module: Report
    @FormUrlEncoded
    @POST("posts/{id}/report")
    Observable<BaseResponse> reportPost(
            @Path("id") String id,
            @Field("reportId") String reportId,
            @Field("connectivity") String connectivity
    );

    /**
     * Same field shape as reportPost. The report id and connectivity are strings, and null ones
     * are dropped from the form.
     */
    @FormUrlEncoded
    @POST("comments/{id}/report")
    Observable<BaseResponse> reportComment(
            @Path("id") String id,
            @Field("reportId") String reportId,
            @Field("connectivity") String connectivity
    );

    /**
     * The path id names the reported user, and the report reason goes in reportId.
     */
    @FormUrlEncoded
    @POST("users/{id}/report")
    Observable<BaseResponse> reportUser(
            @Path("id") String id,
            @Field("reportId") String reportId,
            @Field("connectivity") String connectivity
    );

    /**
     * Targets a message by id with the same report fields as the post and comment variants.
     */
    @FormUrlEncoded
    @POST("messages/{id}/report")
    Observable<BaseResponse> reportMessage(
            @Path("id") String id,
            @Field("reportId") String reportId,
            @Field("connectivity") String connectivity
    );

    /**
     * Puts free text in the body field and has no target id in the path; it returns a Call, while
     * the other reports return Observables.
     */
    @FormUrlEncoded
    @POST("users/report")
    Call<BaseResponse> reportUserBody(
            @Field("body") String body,
            @Field("connectivity") String connectivity
    );

    //endregion


    //region Modules: Comment

    // Module: Comment
    @POST("posts/comments")
    Observable<SingleResponse<CommentParent>> createComment(
            @Body PostCommentRequest body
    );

    /**
     * Same endpoint and fields as reactToComment, but the reply is parsed as Comment rather than
     * CommentParent. Pick the variant that matches the model the caller holds.
     */
    @FormUrlEncoded
    @POST("comments/{id}/reactions")
    Observable<SingleResponse<Comment>> likeComment(
            @Path("id") String id,
            @Field("isLike") boolean isLike
    );

    /**
     * The edit goes as a JSON body, so it cannot be mixed with form fields on this method.
     */
    @POST("comments/{id}/edit")
    Observable<BaseResponse> editComment(
            @Path("id") String id,
            @Body PostCommentEditRequest body
    );

    /**
     * Each string in mentionUserIds and hashTags becomes a repeated form pair under its key. A
     * null list, like any null field, is left out.
     */
    @FormUrlEncoded
    @POST("comments/{id}/reply")
    Observable<SingleResponse<Comment>> replyToComment(
            @Path("id") String id,
            @Field("message") String message,
            @Field("messageClean") String messageClean,
            @Field("localId") String localId,
            @Field("mentionUserIds") ArrayList<String> mentionUserIds,
            @Field("hashTags") ArrayList<String> hashTags
    );

    /**
     * Replies are paged separately from the top-level comments returned by getPostComments.
     */
    @GET("comments/{id}/replies")
    Observable<ListResponse<Comment>> getCommentReplies(
            @Path("id") String id,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    /**
     * Wrapped in Response, so a missing comment arrives through onNext with its status code and a
     * null body instead of through onError. Same path as getCommentParent.
     */
    @GET("comments/{id}")
    Observable<Response<SingleResponse<Comment>>> getComment(
            @Path("id") String id
    );

    /**
     * A POST with only the path id; the reply is a bare status.
     */
    @POST("comments/{id}/delete")
    Observable<BaseResponse> deleteComment(
            @Path("id") String id
    );

    /**
     * Same request as getComment, read into CommentParent. Only the target type differs, so both
     * parse the same reply.
     */
    @GET("comments/{id}")
    Observable<Response<SingleResponse<CommentParent>>> getCommentParent(
            @Path("id") String id
    );

    /**
     * The CommentParent twin of likeComment.
     */
    @FormUrlEncoded
    @POST("comments/{id}/reactions")
    Observable<SingleResponse<CommentParent>> reactToComment(
            @Path("id") String id,
            @Field("isLike") boolean isLike
    );

    /**
     * Paged likers of a comment, shaped like getLikers for posts.
     */
    @GET("comments/{id}/likers")
    Observable<ListResponse<User>> getCommentLikers(@Path("id") String id,
                                             @Query("skip") int skip,
                                             @Query("limit") int limit
    );

    //endregion


    //region Modules: Server

    // Module: Server
    @GET
    Observable<Response<ServerHealth>> pingServerLatency(
            @Url String url,
            @Query("timestamp") long timestamp
    );

    @GET
    @Headers("Cache-Control: no-cache")
    Observable<ListResponse<ServerHost>> getServerHosts(
            @Url String url,
            @Query("token") String token
    );

    //endregion


    // region Modules: Search For Hashtag - Conversation - Message - Post - User
    @FormUrlEncoded
    @POST("search")
    Call<ListResponse<SearchHashtag>> searchHashtags(
            @Field("type") int type,
            @Field("text") String text,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    /**
     * Parameter order does not matter. skip and limit always go in the URL, while type, text and
     * userId go in the form body, whatever their interleaving.
     */
    @FormUrlEncoded
    @POST("search")
    Call<ListResponse<Conversation>> searchConversations(
            @Field("type") int type,
            @Field("text") String text,
            @Query("skip") int skip,
            @Field("userId") String userId,
            @Query("limit") int limit
    );

    /**
     * Every search method posts to the same path. The declared element type must match what the
     * server returns for the type value passed, because the client never checks it.
     */
    @FormUrlEncoded
    @POST("search")
    Call<ListResponse<Message>> searchMessages(
            @Field("type") int type,
            @Field("text") String text,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    /**
     * Posts found by text, with skip and limit in the URL.
     */
    @FormUrlEncoded
    @POST("search")
    Call<ListResponse<Post>> searchPosts(
            @Field("type") int type,
            @Field("text") String text,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    /**
     * userId is a form field, and a null one is omitted, leaving a search by type and text only.
     */
    @FormUrlEncoded
    @POST("search")
    Call<ListResponse<User>> searchUsers(
            @Field("type") int type,
            @Field("text") String text,
            @Field("userId") String userId,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    /**
     * Narrows the search to one post's sharers via postId and returns Sharer items through an
     * Observable.
     */
    @FormUrlEncoded
    @POST("search")
    Observable<ListResponse<Sharer>> searchSharers(
            @Field("type") int type,
            @Field("text") String text,
            @Field("postId") String postId,
            @Query("skip") int skip,
            @Query("limit") int limit);


    /**
     * postId and commentId are independent form fields, and either one may be null to leave it
     * out.
     */
    @FormUrlEncoded
    @POST("search")
    Observable<ListResponse<User>> searchPostUsers(
            @Field("type") int type,
            @Field("text") String text,
            @Field("postId") String postId,
            @Field("commentId") String commentId,
            @Query("skip") int skip,
            @Query("limit") int limit
    );

    //endregion


    //region Modules: User

    // Module: User
    @GET("users/{id}")
    Call<SingleResponse<User>> getUser(@Path("id") String id);

    /**
     * Paged with skip and limit like followers and friends, keyed by the user id in the path.
     */
    @GET("users/{id}/following")
    Call<ListResponse<User>> getFollowing(@Path("id") String id,
                                          @Query("skip") int skip,
                                          @Query("limit") int limit);

    @GET("users/{id}/followers")
    Call<ListResponse<User>> getFollowers(@Path("id") String id,
                                          @Query("skip") int skip,
                                          @Query("limit") int limit);

    /**
     * Overloads getFriends(int, int, boolean), but targets users/{id}/friends instead of
     * me/friends and has no online filter.
     */
    @GET("users/{id}/friends")
    Call<ListResponse<User>> getFriends(@Path("id") String id,
                                        @Query("skip") int skip,
                                        @Query("limit") int limit);

    /**
     * Items are SuggestedUser, not User, so they need their own handling.
     */
    @GET("users/{id}/suggested-users")
    Call<ListResponse<SuggestedUser>> getSuggestedUsers(@Path("id") String id,
                                                        @Query("skip") int skip,
                                                        @Query("limit") int limit);

    /**
     * Paged list of blocked users for the given id.
     */
    @GET("users/{id}/blocked-users")
    Call<ListResponse<User>> getBlockedUsers(@Path("id") String id,
                                             @Query("skip") int skip,
                                             @Query("limit") int limit);

    @GET("users/{id}/posts")
    Call<ListResponse<Post>> getUserPosts(@Path("id") String id,
                                          @Query("skip") int skip,
                                          @Query("limit") int limit);

    /**
     * Same posts/discover path as getDiscoverFeed, but without filter or sorting, and the items
     * are read as Post instead of DiscoverFeed.
     */
    @GET("posts/discover")
    Call<ListResponse<Post>> getDiscoverPosts(@Query("skip") int skip,
                                              @Query("limit") int limit);

    /**
     * Posts where the user is tagged, paged with skip and limit.
     */
    @GET("users/{id}/tagged-posts")
    Call<ListResponse<Post>> getTaggedPosts(@Path("id") String id,
                                            @Query("skip") int skip,
                                            @Query("limit") int limit);

    /**
     * isBlock false sends the unblock form of the same request.
     */
    @FormUrlEncoded
    @POST("users/{id}/blocking")
    Call<BaseResponse> blockUser(@Path("id") String id,
                                 @Field("isBlock") boolean isBlock);

    /**
     * Announcements are paged like every other list here.
     */
    @GET("users/announcements")
    Call<ListResponse<Announcement>> getUpdates(@Query("skip") int skip,
                                                @Query("limit") int limit);

    /**
     * No parameters and no paging; the full filter list comes back in one ListResponse.
     */
    @GET("posts/filters")
    Call<ListResponse<CountryFilter>> getFilters();

    /**
     * Country codes are fetched in one unpaged ListResponse.
     */
    @GET("countries")
    Call<ListResponse<CountryCode>> getCountries();

    /**
     * Builds exactly the same request as changePhone further down: the checkVerificationCode
     * endpoint plus an oldPhone field.
     */
    @FormUrlEncoded
    @POST("auth/verification/check")
    Call<SingleResponse<String>> verifyPhoneChange(@Field("oldPhone") String oldPhone,
                                                   @Field("phone") String phone,
                                                   @Field("code") String code,
                                                   @Field("type") int type);

    //endregion

    //region Modules: App Throttles


    //Module: App Throttles
    @GET("throttles/{type}")
    Call<BaseResponse> getThrottleStatus(@Path("type") int type);

    /**
     * The password is sent as a form field, and the result is parsed as a PasswordCheck.
     */
    @FormUrlEncoded
    @POST("auth/check-password")
    Call<SingleResponse<PasswordCheck>> checkPassword(
            @Field("password") String password
    );

    //endregion

    //region Calls of ServerRepository with no declaration above

    @POST("auth/logout")
    Call<BaseResponse> logout();

    /**
     * Same path as checkVerificationCode; oldPhone makes it change the signed-in user's number.
     */
    @FormUrlEncoded
    @POST("auth/verification/check")
    Call<SingleResponse<String>> changePhone(@Field("oldPhone") String oldPhone,
                                             @Field("phone") String phone,
                                             @Field("code") String code,
                                             @Field("type") int type);

    /**
     * A POST with no body that marks the conversation by its path id.
     */
    @POST("conversations/{id}/read")
    Call<BaseResponse> readConversation(@Path("id") String id);

    /**
     * before and after are primitive ints, so both are always in the query string, including 0.
     */
    @GET("messages/{id}/around")
    Call<ListResponse<Message>> getMessagesFrom(@Path("id") String id,
                                                @Query("before") int before,
                                                @Query("after") int after);

    /**
     * Same path as getLikers, but without skip or limit, so the page size is left to the server.
     */
    @GET("posts/{id}/likers")
    Call<ListResponse<User>> getPostLikers(@Path("id") String id);

    /**
     * Sends skip but no limit, so the server picks the page size. This is the Observable
     * counterpart of getFriends(String, int, int).
     */
    @GET("users/{id}/friends")
    Observable<ListResponse<User>> getFriendsList(@Path("id") String id, @Query("skip") int skip);

    /**
     * Like getFriendsList, it pages by skip alone and returns an Observable.
     */
    @GET("users/{id}/followers")
    Observable<ListResponse<User>> getFollowersList(@Path("id") String id, @Query("skip") int skip);

    /**
     * User search relative to userId (friends of, likers of postId); a null field is left out.
     */
    @FormUrlEncoded
    @POST("search")
    Observable<ListResponse<User>> searchRelatedUsers(@Field("type") int type, @Field("text") String text, @Field("postId") String postId,
                                                     @Field("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

    //endregion
}
