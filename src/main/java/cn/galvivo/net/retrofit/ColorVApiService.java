/*
 * Declares the app's backend HTTP endpoints as Retrofit method signatures, grouped loosely by
 * feature: video rendering and templates, groups and red packets, live rooms and karaoke,
 * materials and music, comments, cloud storage, wallet, tasks, stories and user settings. Retrofit
 * turns each annotated method into a request at runtime, binding arguments into URL path segments,
 * query parameters, form fields or a serialized body. Most methods return a lazy retrofit2.Call
 * that sends nothing until execute or enqueue is called; a few return RxJava Observables instead.
 * Most payloads arrive wrapped in BaseResponse<T>, while others map straight onto a bean or a raw
 * ResponseBody. The interface holds no state, so calls can be made in any order.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BankCheckMsgBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.DmRequestBody;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.bean.MaterialParentCatBean;
import cn.galvivo.bean.MaterialSubCatBean;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.MusicRecommendTextResp;
import cn.galvivo.bean.MvMusicListResponse;
import cn.galvivo.bean.MyLiveLevelBean;
import cn.galvivo.bean.SendGiftRes;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.WithDrawResponse;
import cn.galvivo.bean.help.BankCardInfoBean;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.SourceUploadRequest;
import cn.galvivo.modules.album_new.model.bean.SubTitleColorBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleEffectBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody;
import cn.galvivo.modules.album_new.model.bean.VideoHDBean;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.av.model.bean.BoxResponseBody;
import cn.galvivo.modules.av.model.bean.CaiCoin;
import cn.galvivo.modules.av.model.bean.CheckFollowStateResponse;
import cn.galvivo.modules.av.model.bean.ColorBarragePayResponse;
import cn.galvivo.modules.av.model.bean.DiamondBoxResponse;
import cn.galvivo.modules.av.model.bean.EffectLogReq;
import cn.galvivo.modules.av.model.bean.GiftInfos;
import cn.galvivo.modules.av.model.bean.GroupLiveFinishInfo;
import cn.galvivo.modules.av.model.bean.GroupLiveJoinResponse;
import cn.galvivo.modules.av.model.bean.LiveBeatAnimalRequest;
import cn.galvivo.modules.av.model.bean.LiveBeatAnimalResponse;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.LiveChooseMusicResponse;
import cn.galvivo.modules.av.model.bean.LiveDiamondDetailResponse;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenRequest;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenResponse;
import cn.galvivo.modules.av.model.bean.LiveDiamondRequest;
import cn.galvivo.modules.av.model.bean.LiveDrawerInfoResponse;
import cn.galvivo.modules.av.model.bean.LiveEffectBean;
import cn.galvivo.modules.av.model.bean.LiveEndInfo;
import cn.galvivo.modules.av.model.bean.LiveFinishRecommendInfo;
import cn.galvivo.modules.av.model.bean.LiveFollowFeedBackResp;
import cn.galvivo.modules.av.model.bean.LiveHeatBean;
import cn.galvivo.modules.av.model.bean.LiveHourRankResponse;
import cn.galvivo.modules.av.model.bean.LiveMusicDownLoadInfo;
import cn.galvivo.modules.av.model.bean.LiveOpenBoxResponse;
import cn.galvivo.modules.av.model.bean.LiveRedBagPreBody;
import cn.galvivo.modules.av.model.bean.LiveResponse;
import cn.galvivo.modules.av.model.bean.LiveSong;
import cn.galvivo.modules.av.model.bean.LiveTaskDiamondResponse;
import cn.galvivo.modules.av.model.bean.LiveTaskResponse;
import cn.galvivo.modules.av.model.bean.MusicUpdateInfo;
import cn.galvivo.modules.av.model.bean.MusicUpdatePostInfo;
import cn.galvivo.modules.av.model.bean.RedBagCreateBody;
import cn.galvivo.modules.av.model.bean.RedBagCreateRequest;
import cn.galvivo.modules.av.model.bean.RedBagDetailBody;
import cn.galvivo.modules.av.model.bean.RedBagDetailRequest;
import cn.galvivo.modules.av.model.bean.ShowFollowDialogResp;
import cn.galvivo.modules.av.model.bean.UpGroupInfo;
import cn.galvivo.modules.av.ui.activity.LiveDynamicListActivity;
import cn.galvivo.modules.av.ui.activity.LiveDynamicSettingActivity;
import cn.galvivo.modules.av.ui.dialog.LiveOptionDialog;
import cn.galvivo.modules.cloud_storage.activity.bean.CloudInfo;
import cn.galvivo.modules.cloud_storage.activity.bean.DisplayInfo;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageBuyInfo;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageGoodInfo;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageTradeBackInfo;
import cn.galvivo.modules.group.model.bean.GroupCatResponse;
import cn.galvivo.modules.group.model.bean.GroupCreateBody;
import cn.galvivo.modules.group.model.bean.GroupCreateResponse;
import cn.galvivo.modules.im.model.bean.BodyEditGroupWork;
import cn.galvivo.modules.im.model.bean.BodyUpGroupWork;
import cn.galvivo.modules.im.model.bean.CheckMessageInfo;
import cn.galvivo.modules.im.model.bean.GroupCardInfo;
import cn.galvivo.modules.im.model.bean.GroupDesc;
import cn.galvivo.modules.im.model.bean.GroupLiveVideoInfo;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.modules.im.model.bean.GroupMemeberList;
import cn.galvivo.modules.im.model.bean.GroupNotifyDealResponse;
import cn.galvivo.modules.im.model.bean.GroupNotifyResponse;
import cn.galvivo.modules.im.model.bean.GroupStatusBar;
import cn.galvivo.modules.im.model.bean.GroupWorkList;
import cn.galvivo.modules.im.model.bean.GroupWorkRecommendList;
import cn.galvivo.modules.im.model.bean.KickGroupBody;
import cn.galvivo.modules.im.model.bean.QuizAnswer;
import cn.galvivo.modules.im.model.bean.QuizAnswerResponse;
import cn.galvivo.modules.im.model.bean.QuizInfo;
import cn.galvivo.modules.im.model.bean.RedBagOpenRequest;
import cn.galvivo.modules.im.model.bean.RedBagRequest;
import cn.galvivo.modules.im.model.bean.RedBagResponse;
import cn.galvivo.modules.im.model.bean.SendRedBagBody;
import cn.galvivo.modules.login_register.model.AliyunInitPostEntity;
import cn.galvivo.modules.login_register.model.AliyunVerifyResultEntity;
import cn.galvivo.modules.login_register.model.VendorConfigEntity;
import cn.galvivo.modules.main.model.bean.AlipayBonusInfo;
import cn.galvivo.modules.main.model.bean.AtkInfo;
import cn.galvivo.modules.main.model.bean.BankPhoneVerifyInfo;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.modules.main.model.bean.BlackListInfo;
import cn.galvivo.modules.main.model.bean.BonusInfo;
import cn.galvivo.modules.main.model.bean.CashInfo;
import cn.galvivo.modules.main.model.bean.CheckNeedBindPhone;
import cn.galvivo.modules.main.model.bean.ClipBoard;
import cn.galvivo.modules.main.model.bean.CloudDiskEntity;
import cn.galvivo.modules.main.model.bean.CloudPrepareAskOrResp;
import cn.galvivo.modules.main.model.bean.CloudUserDisplayEntity;
import cn.galvivo.modules.main.model.bean.CloudVideoConfig;
import cn.galvivo.modules.main.model.bean.CommentResponse;
import cn.galvivo.modules.main.model.bean.ContactsFriendsResponse;
import cn.galvivo.modules.main.model.bean.ContactsRequest;
import cn.galvivo.modules.main.model.bean.DiamondGoodsInfo;
import cn.galvivo.modules.main.model.bean.EditTagBody;
import cn.galvivo.modules.main.model.bean.FeedQuestionList;
import cn.galvivo.modules.main.model.bean.FileCloudBean;
import cn.galvivo.modules.main.model.bean.FindChannelInfo;
import cn.galvivo.modules.main.model.bean.GroupAnnounceCreateBean;
import cn.galvivo.modules.main.model.bean.GroupAnnounceItemBean;
import cn.galvivo.modules.main.model.bean.GroupList;
import cn.galvivo.modules.main.model.bean.GroupListResponse;
import cn.galvivo.modules.main.model.bean.HelpDeleteCommentRequest;
import cn.galvivo.modules.main.model.bean.HelpDetailBean;
import cn.galvivo.modules.main.model.bean.HelpListItemBean;
import cn.galvivo.modules.main.model.bean.HelpReplyBean;
import cn.galvivo.modules.main.model.bean.HelpReplyRequest;
import cn.galvivo.modules.main.model.bean.InterestGroup;
import cn.galvivo.modules.main.model.bean.MedalDetailInfo;
import cn.galvivo.modules.main.model.bean.Medals;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.modules.main.model.bean.MessageList;
import cn.galvivo.modules.main.model.bean.ModifyPassWordInfo;
import cn.galvivo.modules.main.model.bean.MyVideo;
import cn.galvivo.modules.main.model.bean.NewUserTaskBody;
import cn.galvivo.modules.main.model.bean.OrderInfoBody;
import cn.galvivo.modules.main.model.bean.PostCreateBean;
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity;
import cn.galvivo.modules.main.model.bean.PostList;
import cn.galvivo.modules.main.model.bean.PushList;
import cn.galvivo.modules.main.model.bean.PushMessage;
import cn.galvivo.modules.main.model.bean.PushSet;
import cn.galvivo.modules.main.model.bean.RecommendFollowBody;
import cn.galvivo.modules.main.model.bean.RecommendUser;
import cn.galvivo.modules.main.model.bean.RecommendUserBody;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.model.bean.UnbindBankCardResponse;
import cn.galvivo.modules.main.model.bean.UserDynamics;
import cn.galvivo.modules.main.model.bean.UserEdit;
import cn.galvivo.modules.main.model.bean.UserFollowers;
import cn.galvivo.modules.main.model.bean.UserInfo;
import cn.galvivo.modules.main.model.bean.UserTagsBody;
import cn.galvivo.modules.main.model.bean.UserTagsEditInfo;
import cn.galvivo.modules.main.model.bean.UserWorks;
import cn.galvivo.modules.main.model.bean.VideoHotCateGory;
import cn.galvivo.modules.main.model.bean.VideoHotTag;
import cn.galvivo.modules.main.model.bean.VipCenterInfo;
import cn.galvivo.modules.main.model.bean.VipCloudBackInfo;
import cn.galvivo.modules.main.model.bean.Wallet;
import cn.galvivo.modules.main.model.bean.WealthLevelInfoList;
import cn.galvivo.modules.main.model.bean.WealthListHiddenPushSet;
import cn.galvivo.modules.main.model.bean.WithDrawTipInfoBody;
import cn.galvivo.modules.main.model.bean.WorkDraftCountInfo;
import cn.galvivo.modules.main.ui.activity.AddBankLocationActivity;
import cn.galvivo.modules.main.ui.activity.AuthenticationIDCardActivity;
import cn.galvivo.modules.main.ui.activity.BaseReportActivity;
import cn.galvivo.modules.main.ui.activity.DiamondExchangeActivity;
import cn.galvivo.modules.main.ui.activity.VerifyBankSMSActivity;
import cn.galvivo.modules.main.ui.activity.WithdrawBonusActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.fragment.SubDigestFragment;
import cn.galvivo.modules.main.ui.views.FollowedLivingView;
import cn.galvivo.modules.main.ui.views.PlayHeaderView_B;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.short_film.bean.AddItemsInfo;
import cn.galvivo.modules.short_film.bean.CloudVideoInfo;
import cn.galvivo.modules.short_film.bean.CustomDetailEditInfo;
import cn.galvivo.modules.short_film.bean.CustomListDetailInfo;
import cn.galvivo.modules.short_film.bean.CustomListInfo;
import cn.galvivo.modules.short_film.bean.CustomListMineInfo;
import cn.galvivo.modules.short_film.bean.CustomTaskInfo;
import cn.galvivo.modules.short_film.bean.NewTemplateInfo;
import cn.galvivo.modules.short_film.bean.OldTemplateInfo;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TextColorBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.bean.StoryConf;
import cn.galvivo.modules.story.model.bean.StoryExplore;
import cn.galvivo.modules.story.model.bean.StoryRecommend;
import cn.galvivo.modules.story.model.bean.StorySaveConfig;
import cn.galvivo.modules.story.model.bean.StorySourceUploadRequest;
import cn.galvivo.modules.story.model.bean.StoryTopices;
import cn.galvivo.modules.story.ui.activity.CategoryActivity;
import cn.galvivo.modules.task.model.bean.DailyTaskResponse;
import cn.galvivo.modules.task.model.bean.NewUserTaskResponse;
import cn.galvivo.modules.task.model.bean.SignFixResponse;
import cn.galvivo.modules.task.model.bean.SignResponse;
import cn.galvivo.modules.task.ui.activity.TaskActivity;
import cn.galvivo.modules.topic.adapter.NewStyleCommentAdapter;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.modules.topic.bean.TopicContentBean;
import cn.galvivo.modules.topic.bean.TopicListBean;
import cn.galvivo.modules.video_drama.model.DramaTemplateResponse;
import cn.galvivo.modules.video_drama.model.DramaVideoResponse;
import cn.galvivo.ormlite.bean.VideoCouldAskRequest;
import cn.galvivo.ormlite.bean.VideoCouldAskResponse;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ui.activity.AuthenticationInputActivity;
import cn.galvivo.ui.activity.UserTagListActivity;
import cn.galvivo.ui.activity.bean.VisitRecordInfo;
import cn.galvivo.ui.adapter.VideoPlayCommentOutAdapter;

import com.alicom.phonenumberauthsdk.gatewayauth.model.VaildRequest;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ColorVApiService {

    /**
     * temp_id is appended as a query parameter. If it is null, Retrofit drops the parameter and
     * sends a bare request. checkCloudVideoV2 returns the same VideoCheckResponse type from the v2
     * video path, so the two are not interchangeable by URL even though callers parse them alike.
     */
    @GET("newalbum/cloud/video/check")
    Call<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> checkVideoState(@Query("temp_id") String temp_id);

    // 停止云端计算
    @GET("newalbum/cloud/video/kill")
    Call<BaseResponse<EmptyResponse>> cancelTempVideo(@Query("temp_id") String temp_id);

    // 获取模板列表
    @GET("newalbum/template/table")
    Call<BaseResponse<TemplateListBody>> getTemplateList(@Query("render_version") String version);

    /**
     * Takes the same render_version query as getTemplateList but reads video/config and maps the
     * payload onto AddItemsInfo. A null version drops the parameter entirely.
     */
    @GET("video/config")
    Call<BaseResponse<AddItemsInfo>> getAddItemsInfo(@Query("render_version") String version);

    // 新版视频分享
    @POST("v1/newalbum/cloud/ask")
    Call<BaseResponse<NewVideoShareActivity.CloudAskResponse>> cloudAsk(@Body CloudAskRequest request);

    /**
     * The request bean is serialized by whichever converter the Retrofit instance was built with.
     * The response type is nested inside the request class, so the two travel together when either
     * is changed.
     */
    @POST("v1/newalbum/cloud/source/upload")
    Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> uploadSource(@Body SourceUploadRequest requestBody);

    /**
     * The int count is sent as query key "v", and because it is primitive it is always present, so
     * 0 is sent as "v=0". The String render_version is dropped when null. The typeface and colour
     * table endpoints that follow share this exact parameter shape.
     */
    @GET("newalbum/text/style/table")
    Call<BaseResponse<SubTitleEffectBody>> getSubTitleEffects(@Query("v") int count, @Query("render_version") String version);

    /**
     * Same "v" and render_version pairing as the style table, returning typefaces instead.
     */
    @GET("newalbum/text/font/table")
    Call<BaseResponse<SubTitleTypeFaceBody>> getSubTitleTypefaces(@Query("v") int count, @Query("render_version") String version);

    /**
     * Same parameter shape as the two preceding table requests, returning the subtitle colour
     * table.
     */
    @GET("newalbum/text/color/table")
    Call<BaseResponse<SubTitleColorBody>> getSubTitleColors(@Query("v") int count, @Query("render_version") String version);

    /**
     * No parameters; the result depends only on the session the HTTP client attaches.
     */
    @GET("newalbum/hd/ask")
    Call<BaseResponse<VideoHDBean>> getVideoHdSetting();

    /**
     * A parameterless GET; its RecommendUserBody feeds the choices that followRecommendUser later
     * posts back.
     */
    @GET("user/recommend_for_new_user")
    Call<BaseResponse<RecommendUserBody>> getRecommendUsers();

    /**
     * Posts a RecommendFollowBody as the request body and reads back a single RecommendUser.
     */
    @POST("v1/user/recommend_follow/follow")
    Call<BaseResponse<RecommendUser>> followRecommendUser(@Body RecommendFollowBody body);

    /**
     * Pages with start and length, both primitive and therefore always sent. cat_id is dropped
     * when null. For example, start=20 and length=10 yields "?cat_id=…&start=20&length=10".
     */
    @GET("v1/group_list")
    Call<BaseResponse<GroupListResponse>> getGroupList(@Query("cat_id") String cat_id, @Query("start") int start, @Query("length") int length);

    /**
     * search_text is URL-encoded by Retrofit, so spaces and non-ASCII characters travel escaped.
     * Paging follows the same start/length pattern as getGroupList, and the result type is shared
     * with it.
     */
    @GET("v1/group_search_list")
    Call<BaseResponse<GroupListResponse>> searchGroups(@Query("search_text") String search_text, @Query("start") int start, @Query("length") int length);

    /**
     * Lists the categories whose ids feed the cat_id query of getGroupList.
     */
    @GET("v1/group_cat/list")
    Call<BaseResponse<GroupCatResponse>> getGroupCatList();

    /**
     * checkCreateGroup parses into the same GroupCreateResponse type as this submit call.
     */
    @POST("v1/group_create/submit")
    Call<BaseResponse<GroupCreateResponse>> createGroup(@Body GroupCreateBody body);

    /**
     * A parameterless GET on the create/apply path that returns the same type as the actual
     * submit.
     */
    @GET("v1/group_create/apply")
    Call<BaseResponse<GroupCreateResponse>> checkCreateGroup();

    /**
     * group_id fills a path segment. A null value makes Retrofit throw IllegalArgumentException
     * when the request is built, and a slash inside it is escaped rather than opening a new
     * segment. info goes in the query string and is dropped when null.
     */
    @GET("v1/group/apply/{group_id}")
    Call<BaseResponse<EmptyResponse>> joinGroup(@Path("group_id") String group_id, @Query("info") String info);

    /**
     * A GET that changes membership state; the only input is the group id in the path.
     */
    @GET("v1/group/quit/{group_id}")
    Call<BaseResponse<EmptyResponse>> quitGroup(@Path("group_id") String group_id);

    // 获取用户的 视频 音频 作品
    @GET("v1/user/{user_id}/lives_groups_videos")
    Call<UserWorks> getUserWorks(@Path("user_id") int id, @Query("length") int length,
                                             @Query("live_seq") String live_seq, @Query("video_seq") String video_seq,
                                             @Query("only_users") int only_users, @Query("food_coupon") int food_coupon);

    /**
     * 获取动态信息
     */
    @GET("v2/user/{user_id}/feeds")
    Call<UserDynamics> getUserDynamics(@Path("user_id") int user_id, @Query("seq") String seq);

    /**
     * 获取直播任务
     */
    @GET("live/{room_id}/tasks")
    Call<BaseResponse<LiveTaskResponse>> getLiveHostTask(@Path("room_id") String room_id);

    /**
     * 获取直播红包任务
     */
    @GET("live/{room_id}/benefit_packages/pre_create")
    Call<BaseResponse<LiveTaskDiamondResponse>> getLiveTaskDiamond(@Path("room_id") String room_id);

    /**
     * group_id is placed in the path, and the edit details go in the serialized body.
     */
    @POST("v1/group/{group_id}/zone/item_edit")
    Call<BaseResponse<EmptyResponse>> editGroupWork(@Path("group_id") String group_id, @Body BodyEditGroupWork bodyEditGroupWork);

    /**
     * Same path-plus-body shape as editGroupWork, but on the zone/share path with a different body
     * type.
     */
    @POST("v1/group/{group_id}/zone/share")
    Call<BaseResponse<EmptyResponse>> submitGroupWork(@Path("group_id") String group_id, @Body BodyUpGroupWork bodyUpGroupWork);

    /**
     * This call sits on the v2 path, while the open, touch and password-bag calls below it stay on
     * v1.
     */
    @POST("v2/group/{group_id}/redpack/create")
    Call<BaseResponse<EmptyResponse>> sendRedBag(@Path("group_id") String group_id, @Body SendRedBagBody body);

    /**
     * Shares RedBagRequest and RedBagResponse with openRedBag. Only the path suffix differs: this
     * method hits "open", while openRedBag hits "touch".
     */
    @POST("v1/group/{group_id}/redpack/open")
    Call<BaseResponse<RedBagResponse>> receiveRedBag(@Path("group_id") String group_id, @Body RedBagRequest body);

    /**
     * Despite its name, this method posts to "touch". The receive method is the one that maps to
     * "open".
     */
    @POST("v1/group/{group_id}/redpack/touch")
    Call<BaseResponse<RedBagResponse>> openRedBag(@Path("group_id") String group_id, @Body RedBagRequest body);

    /**
     * Reuses RedBagRequest and RedBagResponse on the password_bag path for the same group.
     */
    @POST("v1/group/{group_id}/password_bag")
    Call<BaseResponse<RedBagResponse>> openGroupPasswordBag(@Path("group_id") String group_id, @Body RedBagRequest body);

    /**
     * Returns the nested DiamondGoods type directly, without the BaseResponse wrapper. The
     * primitive money value is always sent, so 0 becomes "money=0".
     */
    @GET("v1/pay/goods_info/custom_diamond")
    Call<DiamondGoodsInfo.DiamondGoods> createCustomGoods(@Query("money") int money);

    /**
     * The response maps directly onto DiamondGoodsInfo. Its nested DiamondGoods type is what
     * createCustomGoods returns for a single custom amount.
     */
    @GET("v1/pay/goods_info/diamond")
    Call<DiamondGoodsInfo> getGoodsInfo();

    /**
     * category_id is primitive and always sent. Its values come from the categories returned by
     * getHotCategories.
     */
    @GET("video/hot/tags")
    Call<VideoHotTag> getHotTags(@Query("category_id") int category_id);

    /**
     * Unwrapped response parsed straight into VideoHotCateGory.
     */
    @GET("video/hot/categories")
    Call<VideoHotCateGory> getHotCategories();

    /**
     * Unwrapped; CashInfo is parsed from the top-level JSON.
     */
    @GET("v1/user/cashinfo")
    Call<CashInfo> getCashInfo();

    /**
     * Its PushMessage result is unrelated to the PushSet body that updatePushSettings posts to a
     * different path.
     */
    @GET("v1/user/push_list")
    Call<BaseResponse<PushMessage>> getPushSettings();

    /**
     * A GET with no parameters that records the sign action on the server and returns an empty
     * payload.
     */
    @GET("v1/user/task/sign")
    Call<BaseResponse<EmptyResponse>> signTask();

    /**
     * Both parameters are optional query values; a null trade number or way drops that key from
     * the URL.
     */
    @GET("v1/pay/ticket")
    Call<OrderInfoBody> getOrderInfo(@Query("out_trade_no") String no, @Query("way") String way);

    /**
     * Wallet, BonusInfo and WithDrawResponse below are all parsed without the BaseResponse
     * wrapper.
     */
    @GET("v1/user/balance")
    Call<Wallet> getWallet();

    /**
     * Parsed directly into BonusInfo from the top-level JSON.
     */
    @GET("v1/user/bonusinfo")
    Call<BonusInfo> getBonusInfo();

    /**
     * A parameterless GET whose result is an unwrapped WithDrawResponse.
     */
    @GET("v1/user/withdraw")
    Call<WithDrawResponse> applyWithDraw();

    /**
     * Unlike applyWithDraw, this result is wrapped in BaseResponse, with a response type nested in
     * the activity class.
     */
    @GET("v1/user/withdraw_bonus")
    Call<BaseResponse<WithdrawBonusActivity.WithdrawBonusResponse>> withdrawBonus();

    /**
     * 获取话题基本信息列表
     *
     * @param type
     * @param start
     * @param length
     */
    @GET("/topic/base_info/list")
    Call<BaseResponse<TopicListBean>> getTopicList(@Query("type") String type, @Query("start") int start,
                                                       @Query("length") int length);

    /**
     * 获取话题信息
     *
     * @param topic_id
     */
    @GET("/topic/{topic_id}/info")
    Call<BaseResponse<TopicBaseBean>> getTopicInfo(@Path("topic_id") int topic_id);

    /**
     * 投稿详情
     *
     * @param content_id
     */
    @GET("/content/{content_id}/detail")
    Call<BaseResponse<TopicContentBean>> getTopicContent(@Path("content_id") String content_id);

    /**
     * The leading slash makes this resolve from the host root, skipping any path the base URL
     * carries. The id is a String here, while the like and unlike calls take an int.
     */
    @POST("/content/{content_id}/delete")
    Call<BaseResponse<EmptyResponse>> deleteTopicContent(@Path("content_id") String content_id);

    /**
     * 投稿点赞
     *
     * @param content_id
     */
    @POST("/content/{content_id}/like")
    Call<BaseResponse<EmptyResponse>> likeTopicContent(@Path("content_id") int content_id);

    /**
     * Mirrors likeTopicContent with an int id. The int is always converted to a decimal path
     * segment, so it can never be null.
     */
    @POST("/content/{content_id}/un_like")
    Call<BaseResponse<EmptyResponse>> unlikeTopicContent(@Path("content_id") int content_id);

    /**
     * Returns a bare List, so the converter must find a top-level JSON array. Retrofit passes the
     * full generic type to the converter, which is what keeps the MyVideo element type intact.
     */
    @GET("v4/user/my_videos")
    Call<List<MyVideo>> getMyVideos(@Query("seq") String seq, @Query("length") int length);

    /**
     * The result is the unwrapped DramaTemplateResponse; a null cat_id is omitted from the query.
     */
    @GET("model_opera/model_list")
    Call<DramaTemplateResponse> getDramaTemplates(@Query("cat_id") String cat_id);

    /**
     * The response type is nested in a fragment class, so changes to that class alter how this
     * payload is parsed.
     */
    @GET("user/home_task_notice")
    Call<BaseResponse<SubDigestFragment.HomeTaskNoticeInfo>> getHomeTaskNotice(@Query("category_id") String category_id);

    /**
     * Wrapped AlipayBonusInfo result from a parameterless GET.
     */
    @GET("user/login_task_notice")
    Call<BaseResponse<AlipayBonusInfo>> getLoginTaskNotice();

    /**
     * The argument, named action, is sent under the query key "place".
     */
    @GET("check/need_bind_phone")
    Call<BaseResponse<CheckNeedBindPhone>> checkNeedBindPhone(@Query("place") String action);

    //    --------------------------音频库 Start ---------------------------
    @GET("audio_v2/{cat_id}/list")
    Call<BaseResponse<MusicNetBeanResponse>> getCatMusic(@Path("cat_id") String cat_id,
                                                             @Query("start") Integer start,
                                                             @Query("length") int length);

    /**
     * searchMusicList takes a nullable Integer start, which is omitted when null. length and input
     * are primitive and therefore always sent.
     */
    @GET("audio_v2/fq")
    Call<BaseResponse<MusicNetBeanResponse>> searchMusicList(@Query("w") String w,
                                                            @Query("start") Integer start,
                                                            @Query("length") int length,
                                                            @Query("input") int input);

    /**
     * Parameter order here is start, length, then query text, unlike searchMusicList, which takes
     * the text first. The query key is still "w".
     */
    @GET("audio_v2/mv/fq")
    Call<BaseResponse<MvMusicListResponse>> searchMvMusic(@Query("start") Integer start,
                                                           @Query("length") int length,
                                                           @Query("w") String qw
    );

    /**
     * Pages the MV list with a nullable start and a primitive length.
     */
    @GET("audio_v2/mv/list")
    Call<BaseResponse<MvMusicListResponse>> getMvMusicList(@Query("start") Integer start, @Query("length") int length);

    /**
     * Same paging shape as getCatMusic, without a category path segment.
     */
    @GET("audio_v2/list")
    Call<BaseResponse<MusicNetBeanResponse>> getNetMusic(@Query("start") Integer start,
                                                                 @Query("length") int length);


    //    --------------------------音频库 End ---------------------------

    //    --------------------------素材库 Start ---------------------------
    @GET("material_v2/{cat_id}/list")
    Call<MaterialBeanResponse> getMaterialsByCat(@Path("cat_id") String cat_id,
                                               @Query("start") Integer start,
                                               @Query("length") int length);

    /**
     * With a null start, only "length" reaches the server.
     */
    @GET("material_v2/list")
    Call<MaterialBeanResponse> getRecommendMaterials(@Query("start") Integer start,
                                                  @Query("length") int length);

    /**
     * A GET used to change favourite state. The id is a boxed Integer bound to the path, so
     * passing null throws when the request is built instead of being omitted.
     */
    @GET("material_v2/{id}/fav")
    Call<BaseResponse<EmptyResponse>> favMaterial(@Path("id") Integer id);

    /**
     * Same null rule as favMaterial: a null id in the path throws rather than being dropped.
     */
    @GET("material_v2/{id}/unfav")
    Call<BaseResponse<EmptyResponse>> cancelFavMaterial(@Path("id") Integer id);

    /**
     * Unwrapped MaterialBeanResponse, like the other material list calls.
     */
    @GET("material_v2/fav/list")
    Call<MaterialBeanResponse> getFavMaterials(@Query("start") Integer start,
                                                    @Query("length") int length);

    /**
     * These are v3 material endpoints alongside the v2 ones above. The parent category ids
     * returned here feed getMaterialSubCats.
     */
    @GET("material_v3/parent_cats")
    Call<BaseResponse<MaterialParentCatBean>> getMaterialRecommend();

    /**
     * Same paging shape as the v2 getMaterialsByCat, but on the material_v3 path.
     */
    @GET("material_v3/{cat_id}/list")
    Call<MaterialBeanResponse> getMaterialSubCatList(@Path("cat_id") String cat_id,
                                                  @Query("start") Integer start,
                                                  @Query("length") int length);

    /**
     * parent_id fills the path and must not be null.
     */
    @GET("material_v3/{parent_id}/sub_cats")
    Call<BaseResponse<MaterialSubCatBean>> getMaterialSubCats(@Path("parent_id") String parent_id);

    /**
     * Search text is sent under the key "w", matching the music search calls.
     */
    @GET("material_v2/search_result/list")
    Call<MaterialBeanResponse> searchMaterials(@Query("w") String w,
                                               @Query("start") Integer start,
                                               @Query("length") int length);
    //    --------------------------素材库 End ---------------------------

    // 自由编辑模板
    @GET("v1/video/ae/template/list")
    Call<BaseResponse<CustomListInfo>> getCustomList(@Query("render_version") String render_version);

    /**
     * template_id is bound to a path segment and URL-encoded.
     */
    @GET("v1/video/ae/template/{template_id}/info")
    Call<BaseResponse<CustomListDetailInfo>> getCustomDetail(@Path("template_id") String template_id);

    /**
     * Request and response types are both nested in CustomDetailEditInfo. The body is serialized
     * by the configured converter, and the template id goes in the path.
     */
    @POST("v1/video/ae/template/{template_id}/render")
    Call<BaseResponse<CustomDetailEditInfo.CustomDetailEditResponseInfo>> submitCustomEdit(@Path("template_id") String template_id,
                                                                                         @Body CustomDetailEditInfo.CustomDetailEditRequestInfo
                                                                                                 entity);

    /**
     * start and length are Strings here, not ints, so either can be null and then drops out of the
     * query.
     */
    @GET("v1/video/ae/mine/list")
    Call<BaseResponse<CustomListMineInfo>> getMyCustomList(@Query("start") String start,
                                                         @Query("length") String length);

    /**
     * ae_id values come from the mine list, and deleteCustom removes the same entries.
     */
    @GET("v1/video/ae/mine/{ae_id}/info")
    Call<BaseResponse<CustomTaskInfo>> getCustomTask(@Path("ae_id") String ae_id);

    /**
     * Returns the same CustomTaskInfo type as getCustomTask but is keyed by task_id rather than
     * ae_id.
     */
    @GET("v1/video/ae/task/{task_id}/check")
    Call<BaseResponse<CustomTaskInfo>> getCustomTaskStatus(@Path("task_id") String task_id);

    /**
     * The payload is bound as a String inside BaseResponse, so the converter has to read data as a
     * string value.
     */
    @GET("v1/video/ae/task/{task_id}/kill")
    Call<BaseResponse<String>> cancelCustomTask(@Path("task_id") String task_id);

    /**
     * A GET that deletes; the result is read the same way as cancelCustomTask.
     */
    @GET("v1/video/ae/mine/{ae_id}/delete")
    Call<BaseResponse<String>> deleteCustom(@Path("ae_id") String ae_id);

    /**
     * The primitive int id is always present in the path.
     */
    @GET("v1/video/{video_id}/gift/flow")
    Call<BaseResponse<PlayHeaderView_B.VideoGiftFlows>> getVideoGiftFlows(@Path("video_id") int video_id);

    /**
     * video_id and user_id are boxed Integers; null values are omitted rather than sent. num is
     * primitive, so it is always present.
     */
    @GET("v1/video/gift/send")
    Call<BaseResponse<VideoSendGiftDialog.VideoSendGiftResponse>> sendVideoGift(@Query("video_id") Integer video_id, @Query("gift_id") String gift_id, @Query("user_id") Integer user_id, @Query("num") int num);

    /**
     * The version query is omitted when null.
     */
    @GET("effect/live")
    Call<BaseResponse<LiveEffectBean>> getGestureEffects(@Query("version") String version);

    /**
     * Unwrapped GiftInfos; getGiftInfos and getGroupGiftList parse into the same type from other
     * paths.
     */
    @GET("v1/live/gift/list/{room_id}")
    Call<GiftInfos> getLiveGiftList(@Path("room_id") String room_id);


    //    --------------------------Live Group Start ----------------------

    /**
     * 获取群状态栏
     */
    @GET("v1/group/status_bar")
    Call<BaseResponse<GroupStatusBar>> getGroupStatus(@Query("group_id") String group_id);

    /**
     * 群直播结束信息
     *
     * @param room_id
     * @return
     */
    @GET("v1/group/live/{room_id}/finished")
    Call<BaseResponse<GroupLiveFinishInfo>> getGroupLiveFinishInfo(@Path("room_id") String room_id);

    /**
     * 加入群直播
     *
     * @param room_id
     * @return
     */
    @GET("v1/group/live/{room_id}/join")
    Call<BaseResponse<GroupLiveJoinResponse>> joinGroupLive(@Path("room_id") String room_id);

    /**
     * 启动群直播时创建直播房间号
     *
     * @param group_id
     * @return
     */
    @GET("v1/group/live/{group_id}/create")
    Call<GroupLiveVideoInfo> getGroupLiveVideoInfo(@Path("group_id") String group_id);

    /**
     * 开始群直播
     *
     * @param group_id
     * @param room_id
     * @param body
     * @return
     */
    @POST("v1/group/live/{group_id}/{room_id}/start")
    Call<BaseResponse<CaiCoin>> updateGroupLive(@Path("group_id") String group_id,
                                               @Path("room_id") String room_id,
                                               @Body UpGroupInfo body);

    /**
     * 群直播心跳
     *
     * @param group_id
     * @return
     */
    @GET("v1/group/live/{room_id}/heart_beat")
    Call<BaseResponse<EmptyResponse>> groupLiveHeartbeat(@Path("room_id") String group_id);

    /**
     * 设置群管理员
     *
     * @param group_id
     * @param user_id
     * @return
     */
    @GET("v1/group/edit_admin/{group_id}/{user_id}")
    Call<BaseResponse<EmptyResponse>> changeMemberRole(@Path("group_id") String group_id,
                                                    @Path("user_id") String user_id,
                                                    @Query("kind") String kind);

    /**
     * The member list travels in the JSON body, while the group id sits in the path.
     */
    @POST("v1/group/kick/{group_id}")
    Call<BaseResponse<EmptyResponse>> kickGroupMembers(@Path("group_id") String group_id,
                                                      @Body KickGroupBody kickGroupBody);

    /**
     * 获取群聊列表
     *
     * @param start
     * @param length
     * @return
     */
    @GET("v2/group/{user_id}/groups")
    Call<GroupList> getUserGroups(@Path("user_id") String user_id,
                                  @Query("start") int start,
                                  @Query("length") int length,
                                  @Query("recommend") int recommend,
                                  @Query("kind") String kind);

    /**
     * 群聊成员列表
     *
     * @param group_id
     * @return
     */
    @GET("v1/group/live/{group_id}/members")
    Call<GroupMembers> getGroupMemberList(@Path("group_id") String group_id,
                                           @Query("kind") String kind,
                                           @Query("start") int start,
                                           @Query("length") int length);

    /**
     * 群聊发送礼物
     *
     * @param room_id
     * @return
     */
    @GET("v1/group/live/send_gift/{room_id}/{gift_id}/{user_id}")
    Call<BaseResponse<SendGiftRes>> sendGroupGift(@Path("room_id") String room_id,
                                                  @Path("gift_id") String gift_id,
                                                  @Path("user_id") String user_id);

    /**
     * Parses into the same GiftInfos type as the single-room gift list but is keyed by group id.
     */
    @GET("v1/group/live/gift/list/{group_id}")
    Call<GiftInfos> getGroupGiftList(@Path("group_id") String group_id);

    //    --------------------------Live Group End ----------------------

    @GET("qiniu/live/create_room")
    Call<BaseResponse<Live>> startPublish();

    /**
     * roomId is a primitive int, so the path segment is always numeric. The session argument is
     * sent under the key "id", and atk is dropped when null.
     */
    @GET("qiniu/live/{room_id}/join")
    Call<BaseResponse<LiveResponse>> joinLive(@Path("room_id") int roomId, @Query("id") String session, @Query("atk") String atk);

    @FormUrlEncoded
    @POST("qiniu/live/{room_id}/update_and_start")
    Call<BaseResponse<EmptyResponse>> updateRoomInfo(@Path("room_id") int roomId, @FieldMap Map<String, String> map);

    /**
     * Unlike updateRoomInfo, room_id is a String and the payload is a serialized LinkStatusBody.
     */
    @POST("qiniu/live/{room_id}/update_link_status")
    Call<BaseResponse<EmptyResponse>> updateLinkStatus(@Path("room_id") String room_id, @Body LinkStatusBody body);

    /*
     * 赠送礼物
     */
    @GET("v1/live/gift/send/{room_id}/{gift_id}")
    Call<BaseResponse<SendGiftRes>> sendGift(@Path("room_id") String room_id,
                                                 @Path("gift_id") String gift_id);

    /**
     * 赠送盲盒
     *
     * @param room_id
     * @param gift_id
     * @return
     */
    @GET("v1/live/box/send/{room_id}")
    Call<BaseResponse<BoxResponseBody>> sendLiveBox(@Path("room_id") String room_id,
                                                    @Query("box_id") String gift_id);

    /**
     * 领取钻石盒子
     */
    @GET("v1/live/gift/receive_box/{room_id}/{box_id}")
    Call<BaseResponse<DiamondBoxResponse>> receiveDiamondBox(@Path("room_id") int room_id,
                                                             @Path("box_id") String box_id);

    /**
     * 获取礼物文件列表
     */
    @GET("v1/live/gift/files_list/{room_id}")
    Call<GiftInfos> getGiftInfos(@Path("room_id") String room_id);

    /**
     * Returns the preview for a live-room red packet before createRedBag posts the actual request.
     */
    @GET("live/{room_id}/redpack/pre_create")
    Call<BaseResponse<LiveRedBagPreBody>> getRedBagPreview(@Path("room_id") String room_id);

    /**
     * Posts the red-packet request for the room given in the path.
     */
    @POST("live/{room_id}/redpack/create")
    Call<BaseResponse<RedBagCreateBody>> createRedBag(@Path("room_id") String room_id,
                                                           @Body RedBagCreateRequest redBagCreateRequest);

    /**
     * RedBagOpenRequest and RedBagResponse mirror the group red-packet open call, but on the live
     * path.
     */
    @POST("live/{room_id}/redpack/open")
    Call<BaseResponse<RedBagResponse>> openLiveRedPack(@Path("room_id") String room_id,
                                                       @Body RedBagOpenRequest redBagOpenRequest);

    /**
     * Detail lookup for a red packet is a POST with a request body, not a GET.
     */
    @POST("live/{room_id}/redpack/detail")
    Call<BaseResponse<RedBagDetailBody>> getRedBagDetail(@Path("room_id") String room_id,
                                                          @Body RedBagDetailRequest redBagDetailRequest);

    /**
     * Shares LiveBeatAnimalRequest with openBeatAnimalBag; the two differ only in path and
     * response type.
     */
    @POST("live/nian/{room_id}/box/detail")
    Call<BaseResponse<LiveOpenBoxResponse>> getLiveBoxDetail(@Path("room_id") String room_id,
                                                             @Body LiveBeatAnimalRequest liveBeatAnimalRequest);

    /**
     * Named for red bags, but it posts a LiveDiamondRequest to benefit_packages/create and parses
     * the result into RedBagCreateBody.
     */
    @POST("live/{room_id}/benefit_packages/create")
    Call<BaseResponse<RedBagCreateBody>> sendDiamondRedBag(@Path("room_id") String room_id,
                                                                  @Body LiveDiamondRequest redBagCreateRequest);

    /**
     * Shares LiveDiamondOpenRequest with getDiamondDetail below; only the path suffix and response
     * type differ.
     */
    @POST("live/{room_id}/benefit_packages/open")
    Call<BaseResponse<LiveDiamondOpenResponse>> openLiveDiamondBenefit(@Path("room_id") String room_id,
                                                                       @Body LiveDiamondOpenRequest redBagOpenRequest);

    /**
     * Same request type as the open call, posted to the detail suffix.
     */
    @POST("live/{room_id}/benefit_packages/detail")
    Call<BaseResponse<LiveDiamondDetailResponse>> getDiamondDetail(@Path("room_id") String room_id,
                                                                       @Body LiveDiamondOpenRequest redBagDetailRequest);

    /**
     * Posts to the same live path prefix as getLiveBoxDetail, but under redpack rather than box.
     */
    @POST("live/nian/{room_id}/redpack/detail")
    Call<BaseResponse<LiveBeatAnimalResponse>> openBeatAnimalBag(@Path("room_id") String room_id,
                                                                 @Body LiveBeatAnimalRequest liveBeatAnimalRequest);

    /**
     * The payload is bound as a string-to-string map, so any nested objects in data will not fit
     * this type.
     */
    @GET("user/submit_ID_Card")
    Call<BaseResponse<Map<String, String>>> getAuthStatus();

    /**
     * authIdCard and authenticateIdCard both post to user/bind_ID_Card. The one the caller picks
     * decides which request class is serialized and which response class is parsed.
     */
    @POST("user/bind_ID_Card")
    Call<BaseResponse<Map<String, String>>> authIdCard(@Body AuthenticationInputActivity.AuthIdCardRequest requestBody);

    /**
     * Same endpoint as authIdCard, but using the request and response classes nested in
     * AuthenticationIDCardActivity.
     */
    @POST("user/bind_ID_Card")
    Call<BaseResponse<AuthenticationIDCardActivity.ResAuthenIdCard>> authenticateIdCard(@Body AuthenticationIDCardActivity.ReqAuthenIdCard requestBody);

    /**
     * room_id is a primitive int. id and atk are optional and dropped when null.
     */
    @GET("live/guest_identity")
    Call<BaseResponse<ApplicationCache.VisitorUser>> enterLiveAsVisitor(@Query("room_id") int room_id, @Query("id") String id, @Query("atk") String atk);

    /**
     * Posts the effect usage record as a serialized body.
     */
    @POST("effect/log")
    Call<BaseResponse<EmptyResponse>> logEffectUsage(@Body EffectLogReq reportBeminRequestBody);

    /**
     * Saves the config posted in LiveBeautyReq; getLiveBeauty reads it back as the outer
     * LiveBeautyBean.
     */
    @POST("live/beauty/config_set")
    Call<BaseResponse<EmptyResponse>> saveLiveBeauty(@Body LiveBeautyBean.LiveBeautyReq liveBeautyResponse);

    /**
     * Parameterless GET returning the stored beauty configuration.
     */
    @GET("live/beauty/config_get")
    Call<BaseResponse<LiveBeautyBean>> getLiveBeauty();

    /**
     * room_id fills the path segment.
     */
    @GET("live/{room_id}/end_info")
    Call<BaseResponse<LiveEndInfo>> getLiveEndInfo(@Path("room_id") String room_id);

    /**
     * Parameterless GET returning the recommendations shown after a live session finishes.
     */
    @GET("live/recommend_items")
    Call<BaseResponse<LiveFinishRecommendInfo>> getLiveFinishRecommend();

    /**
     * Parameterless GET returning the anchor level wrapped in BaseResponse.
     */
    @GET("live/anchor/level")
    Call<BaseResponse<MyLiveLevelBean>> getMyLiveLevel();

    /**
     * The q query is dropped when null.
     */
    @GET("live/followed_livings")
    Call<BaseResponse<FollowedLivingView.FollowLivings>> getFollowedLivings(@Query("q") String q);

    /**
     * The int room id is always numeric in the path. The response is unwrapped.
     */
    @GET("live/{room_id}/drawer/info")
    Call<LiveDrawerInfoResponse> getLiveDrawerInfo(@Path("room_id") int room_id);

    /**
     * Pairs with getFollowDialogFeedback, which reports the outcome for the same room with a kind
     * query.
     */
    @GET("live/{room_id}/show_follow_dialog")
    Call<BaseResponse<ShowFollowDialogResp>> getShowFollowDialog(@Path("room_id") String room_id);

    /**
     * kind is sent in the query string and is omitted when null.
     */
    @GET("live/{room_id}/show_follow_dialog_feedback")
    Call<BaseResponse<LiveFollowFeedBackResp>> getFollowDialogFeedback(@Path("room_id") String room_id, @Query("kind") String kind);

    /**
     * start is a boxed Integer, so null sends no paging parameter at all.
     */
    @GET("live/recommend_list")
    Call<BaseResponse<LiveDynamicListActivity.LiveRecommendResp>> getLiveRecommendList(@Query("start") Integer start);

    /**
     * The same nested settings type is read here and posted back by updateLiveDynamicSettings.
     */
    @GET("live/recommend_settings")
    Call<BaseResponse<LiveDynamicSettingActivity.LiveDynamicSettingResponse>> getLiveDynamicSettings();

    /**
     * Posts the settings object back in the same shape it was read.
     */
    @POST("live/recommend_set")
    Call<BaseResponse<EmptyResponse>> updateLiveDynamicSettings(@Body LiveDynamicSettingActivity.LiveDynamicSettingResponse body);

    /**
     * Karaoke lists take primitive start and length, so both are always sent, and return unwrapped
     * LiveSong.
     */
    @GET("v1/live/karaoke/selection/{room_id}")
    Call<LiveSong> getKaraokeSelection(@Path("room_id") String room_id,
                                       @Query("start") int start,
                                       @Query("length") int length);

    /**
     * Same paging and response type as getKaraokeSelection, on the choose path.
     */
    @GET("v1/live/karaoke/choose/{room_id}")
    Call<LiveSong> getKaraokeChooseList(@Path("room_id") String room_id,
                                        @Query("start") int start,
                                        @Query("length") int length);

    /**
     * type is optional; room_id and song_id must not be null because they fill path segments.
     */
    @GET("v1/live/karaoke/choose/{room_id}/{song_id}")
    Call<BaseResponse<LiveChooseMusicResponse>> chooseKaraokeSong(@Path("room_id") String room_id,
                                                                  @Path("song_id") String song_id,
                                                                  @Query("type") String type);

    /**
     * Returns a raw ResponseBody. The caller must close it after reading, or the underlying
     * connection is not released.
     */
    @GET("v1/live/karaoke/play/{room_id}/{song_id}")
    Call<ResponseBody> sendPlayingSong(@Path("room_id") String room_id,
                                   @Path("song_id") String song_id
    );

    /**
     * No room in the path; keyword is omitted when null.
     */
    @GET("v1/live/karaoke/search")
    Call<LiveSong> searchKaraoke(@Query("start") int start,
                                 @Query("length") int length,
                                 @Query("keyword") String keyword
    );

    /**
     * Same paging shape as the other karaoke lists.
     */
    @GET("v1/live/karaoke/song_history/{room_id}")
    Call<LiveSong> getKaraokeSongHistory(@Path("room_id") String room_id,
                                         @Query("start") int start,
                                         @Query("length") int length
    );

    /**
     * Fetches download information for one song, parsed unwrapped.
     */
    @GET("v1/live/karaoke/download/{song_id}")
    Call<LiveMusicDownLoadInfo> getMusicDownloadInfo(@Path("song_id") String song_id);

    /**
     * Raw ResponseBody again, so the caller owns closing it.
     */
    @GET("v1/live/karaoke/report_song_error/{song_id}")
    Call<ResponseBody> reportMusicError(@Path("song_id") String song_id, @Query("kind") String kind);

    /**
     * Posts the update for a single song identified in the path.
     */
    @POST("v1/live/karaoke/song_update/{song_id}")
    Call<MusicUpdateInfo> updateKaraokeSong(@Path("song_id") String song_id, @Body MusicUpdatePostInfo musicUpdatePostInfo);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String downloadUrl);

    /**
     * The response type is nested in a dialog class.
     */
    @GET("live/host_options")
    Call<BaseResponse<LiveOptionDialog.HostOptionBean>> getHostOptions();

    /**
     * Parameterless GET returning the user's medals.
     */
    @GET("v1/user/my_medals")
    Call<BaseResponse<Medals>> getMedals();

    /**
     * medal_id fills the path segment.
     */
    @GET("v1/medal/{medal_id}/info")
    Call<BaseResponse<MedalDetailInfo>> getMedalInfo(@Path("medal_id") String medal_id);

    /**
     * The leading slash resolves from the host root. room_id is a primitive int here, while
     * setLiveManager takes a boxed Integer that is omitted when null.
     */
    @GET("/live/live_mute/edit")
    Call<BaseResponse<EmptyResponse>> setLiveMute(@Query("user_id") String user_id, @Query("action") int action, @Query("room_id") int room_id);

    /**
     * action is primitive and always sent; a null room_id drops that key.
     */
    @GET("/live/live_manager/edit")
    Call<BaseResponse<EmptyResponse>> setLiveManager(@Query("user_id") String user_id, @Query("action") int action, @Query("room_id") Integer room_id);

    /**
     * room_id fills the path segment.
     */
    @GET("live/{room_id}/heat/release")
    Call<BaseResponse<LiveHeatBean>> launchHeat(@Path("room_id") String room_id);

    /**
     * The path uses a user id where most live paths use a room id.
     */
    @GET("live/{user_id}/encourage")
    Call<BaseResponse<EmptyResponse>> urgeLive(@Path("user_id") String user_id);

    /**
     * start is primitive, so the first page is requested as start=0.
     */
    @GET("billboard/rank/hour")
    Call<BaseResponse<LiveHourRankResponse>> getLiveHourRank(@Query("room_id") String room_id, @Query("start") int start);

    /**
     * All string filters are optional and dropped when null. start and length are always sent.
     */
    @GET("video/activity_videos/explore")
    Call<BaseResponse<DramaVideoResponse>> getActivityVideosExplore(@Query("activity_name") String activity_name,
                                                                    @Query("keywords") String keywords,
                                                                    @Query("kind") String kind,
                                                                    @Query("start") int start,
                                                                    @Query("length") int length);

    /**
     * getVideoReplies hits the same comment/tree path but omits order and style and parses into a
     * different response class.
     */
    @GET("v5/{kind}/{id}/comment/tree")
    Call<BaseResponse<NewStyleCommentAdapter.VideoPlayReplyResponse>> getComments(
            @Path("kind") String kind,
            @Path("id") String id,
            @Query("seq") String seq,
            @Query("length") int length,
            @Query("order") String order,
            @Query("style") String style
    );

    @FormUrlEncoded
    @POST("v4/{kind}/{id}/comment")
    Call<BaseResponse<CommentResponse>> postComment(@Path("kind") String kind,
                                                    @Path("id") String id,
                                                    @Field("content") String content,
                                                    @Field("reply_user_id") String reply_user_id,
                                                    @Field("reply_comment_id") String reply_comment_id
    );

    /**
     * A GET that deletes the comment identified in the path.
     */
    @GET("v4/comment/delete/{comment_id}")
    Call<BaseResponse<EmptyResponse>> deleteComment(@Path("comment_id") String commentId);

    /**
     * option is sent in the query string alongside the path id.
     */
    @GET("v4/comment/like/{comment_id}")
    Call<BaseResponse<EmptyResponse>> likeComment(@Path("comment_id") String comment_id,
                                                  @Query("option") String option);

    /**
     * type is primitive and always sent; phone and code are path segments and must not be null.
     */
    @GET("v1/phone/check/{phone}/{code}")
    Call<BaseResponse<VerifyBankSMSActivity.CheckResponse>> checkBankSmsCode(@Path("phone") String phone,
                                                                           @Path("code") String code,
                                                                           @Query("type") int type
    );

    /**
     * Both values are path segments, so the verify code is URL-encoded into the path.
     */
    @GET("user/check_phone_usable/{phone_number}/{verify_code}")
    Call<BaseResponse<EmptyResponse>> checkSmsCode(@Path("phone_number") String phone_number,
                                                       @Path("verify_code") String verify_code);

    /**
     * The phone number fills a path segment.
     */
    @GET("v1/user/phone/check/{phone}")
    Call<BaseResponse<BankPhoneVerifyInfo>> sendBankPhoneSmsCode(@Path("phone") String phone);

    /**
     * Returns an RxJava 2 Observable, so the Retrofit instance needs a matching call adapter. The
     * request runs once per subscription and is cancelled on dispose. The body type comes from the
     * phone-number auth SDK.
     */
    @POST("/user/verify")
    io.reactivex.Observable<BaseResponse<AliyunVerifyResultEntity>> verifyAliyunToken(@Body VaildRequest verifyCloudAuthEntity);

    /**
     * Same Observable behaviour and leading-slash root resolution as verifyAliyunToken.
     */
    @POST("/user/verify/init")
    io.reactivex.Observable<BaseResponse<VendorConfigEntity>> initAliyunAuth(@Body AliyunInitPostEntity entity);

    /**
     * The cloud endpoints below all begin with "/", so they resolve from the host root.
     */
    @GET("/v1/cloud/info")
    Call<BaseResponse<CloudInfo>> getCloudInfo();

    /**
     * goods_id fills the path segment.
     */
    @GET("/v1/cloud/goods/{goods_id}/price")
    Call<BaseResponse<StorageGoodInfo>> getStorageGoodsInfo(@Path("goods_id") String goods_id);

    /**
     * Parameterless GET returning the storage goods info.
     */
    @GET("/v1/cloud/goods/info")
    Call<BaseResponse<StorageBuyInfo>> getStorageBuyInfo();

    /**
     * out_trade_no is a path segment here, while getOrderInfo sends its trade number as a query.
     */
    @GET("/v1/cloud/trade/{out_trade_no}/ticket")
    Call<BaseResponse<StorageTradeBackInfo>> getStorageTradeBack(@Path("out_trade_no") String out_trade_no, @Query("way") String way);

    /**
     * Parameterless GET returning the VIP cover info.
     */
    @GET("/v1/cloud/ssvip_cover")
    Call<BaseResponse<VipCloudBackInfo>> getVipCloudBackInfo();

    /**
     * getCloudUserDisplay and getDisplayInfo hit the same URL. This one is an Observable parsed
     * into CloudUserDisplayEntity, the other a Call parsed into DisplayInfo.
     */
    @GET("/v1/cloud/user/display/ask")
    io.reactivex.Observable<BaseResponse<CloudUserDisplayEntity>> getCloudUserDisplay();

    /**
     * Same URL as getCloudUserDisplay, with a different return type.
     */
    @GET("/v1/cloud/user/display/ask")
    Call<BaseResponse<DisplayInfo>> getDisplayInfo();

    /**
     * categoryId is sent as "kind" and dis as "start". The primitive start and length are always
     * present.
     */
    @GET("/v1/cloud/work/list")
    io.reactivex.Observable<BaseResponse<CloudDiskEntity>> getCloudDiskList(
            @Query("kind") String categoryId,
            @Query("start") int dis,
            @Query("length") int length);

    /**
     * The payload is typed as Object, so the converter produces an untyped structure rather than a
     * bean.
     */
    @POST("/v1/cloud/work/delete")
    io.reactivex.Observable<BaseResponse<Object>> deleteWork(@Body PostDeleteWorkEntity entity);

    /**
     * Parameterless GET returning AtkInfo.
     */
    @GET("v1/user/device/kick")
    Call<BaseResponse<AtkInfo>> kickOffOtherDevices();

    /**
     * Parameterless GET returning the VIP center info.
     */
    @GET("v3/user/vip_center")
    Call<BaseResponse<VipCenterInfo>> getVipCenterInfo();

    /**
     * Paging here uses a String seq cursor instead of a numeric start; a null seq is omitted.
     */
    @GET("postbar/post/list")
    Call<BaseResponse<HelpListItemBean>> getHelpList(@Query("seq") String seq,
                                                         @Query("length") int length);

    /**
     * post_id fills the path segment.
     */
    @GET("postbar/post/info/{post_id}")
    Call<BaseResponse<HelpDetailBean>> getHelpDetail(@Path("post_id") String post_id);

    /**
     * style is optional; seq works as the paging cursor.
     */
    @GET("postbar/replie/{post_id}/list")
    Call<BaseResponse<HelpReplyBean>> getHelpReplies(@Path("post_id") String post_id,
                                                   @Query("seq") String seq,
                                                   @Query("length") int length,
                                                   @Query("style") String style);

    /**
     * The argument named commend_id fills {comment_id}. like is primitive, so it is always sent.
     */
    @GET("postbar/replie/{post_id}/{comment_id}/like")
    Call<BaseResponse<EmptyResponse>> likeHelpReply(@Path("post_id") String post_id,
                                                @Path("comment_id") String commend_id,
                                                @Query("like") int like);

    /**
     * Returns the same CommentResponse type as postComment, but takes a JSON body instead of form
     * fields.
     */
    @POST("postbar/replie/{post_id}/create")
    Call<BaseResponse<CommentResponse>> replyHelp(@Path("post_id") String post_id,
                                                    @Body HelpReplyRequest body);

    /**
     * The argument named comment_id fills {post_id}, while the body carries the comment to delete.
     */
    @POST("postbar/replie/{post_id}/delete")
    Call<BaseResponse<EmptyResponse>> deleteHelpComment(@Path("post_id") String comment_id,
                                                  @Body HelpDeleteCommentRequest requestBody);

    /**
     * A GET that deletes the post identified in the path.
     */
    @GET("postbar/post/delete/{post_id}")
    Call<BaseResponse<EmptyResponse>> deleteHelp(@Path("post_id") String post_id);

    /**
     * Posts the new post as a serialized body.
     */
    @POST("postbar/post/create")
    Call<BaseResponse<EmptyResponse>> createPost(@Body PostCreateBean body);

    /**
     * Pages with primitive start and length.
     */
    @GET("v1/group/apply_invite_list")
    Call<BaseResponse<GroupNotifyResponse>> getGroupNotifies(@Query("start") int start,
                                                               @Query("length") int length);

    /**
     * Both ids fill path segments, and kind goes in the query string.
     */
    @GET("v1/group/apply_deal/{group_id}/{user_id}")
    Call<BaseResponse<GroupNotifyDealResponse>> dealGroupApply(@Path("group_id") String group_id,
                                                               @Path("user_id") String user_id,
                                                               @Query("kind") String kind);

    /**
     * Only the group id is in the path; kind is omitted when null.
     */
    @GET("v1/group/invite_deal/{group_id}")
    Call<BaseResponse<GroupNotifyDealResponse>> dealGroupInvite(@Path("group_id") String group_id,
                                                                @Query("kind") String kind);

    /**
     * Posts the tag edit as a serialized body.
     */
    @POST("v2/user/edit_tags")
    Call<BaseResponse<UserTagsEditInfo>> updateUserTags(@Body EditTagBody body);

    /**
     * A second getUserTags overload with no arguments hits the v3 path and returns a different
     * type. Overload resolution picks the endpoint by argument count.
     */
    @GET("v2/user/tag_list")
    Call<BaseResponse<UserTagListActivity.UserTagList>> getUserTags(@Query("id") String id);

    /**
     * Its PushList result is written back through postPushSet with a WealthListHiddenPushSet body.
     */
    @GET("v2/user/wealth_setting")
    Call<BaseResponse<PushList>> getPushList();

    /**
     * Posts the setting as a serialized body.
     */
    @POST("v2/user/push_wealth_setting")
    Call<BaseResponse<EmptyResponse>> postPushSet(@Body WealthListHiddenPushSet body);

    /**
     * Parameterless GET returning the wealth level info.
     */
    @GET("v1/user/rich_level_info")
    Call<BaseResponse<WealthLevelInfoList>> getWealthLevelInfo();

    /**
     * Posts the contact list as a serialized body.
     */
    @POST("user/contacts/check_register_and_follow")
    Call<BaseResponse<ContactsFriendsResponse>> uploadContacts(@Body ContactsRequest body);

    /**
     * Posts the file info as a serialized body.
     */
    @POST("v1/cloud/upload/file")
    Call<BaseResponse<EmptyResponse>> finishCloudFile(@Body FileCloudBean fileCloudBean);

    /**
     * The same class serves as both request body and response payload.
     */
    @POST("v1/cloud/upload/prepare")
    Call<BaseResponse<CloudPrepareAskOrResp>> prepareCloudUpload(@Body CloudPrepareAskOrResp requestBody);

    /**
     * Posts the video config as a serialized body.
     */
    @POST("v1/cloud/upload/work")
    Call<BaseResponse<EmptyResponse>> saveCloudConfig(@Body CloudVideoConfig requestBody);

    /**
     * Returns the same check type as checkVideoState, on the v2 video path.
     */
    @GET("v2/video/cloud/video/check")
    Call<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> checkCloudVideoV2(@Query("temp_id") String temp_id);

    /**
     * The v2 counterpart of cancelTempVideo, with the same temp_id query.
     */
    @GET("v2/video/cloud/video/kill")
    Call<BaseResponse<EmptyResponse>> cancelVideo(@Query("temp_id") String temp_id);

    /**
     * Returns VideoCouldAskResponse, the same type askCloud returns from the story path.
     */
    @POST("v3/video/cloud/ask")
    Call<BaseResponse<VideoCouldAskResponse>> askCloudVideo(@Body CloudVideoInfo entity);

    /**
     * The request and response types are nested in VideoSrcUploadRequest.
     */
    @POST("v3/video/cloud/source/upload")
    Call<BaseResponse<VideoSrcUploadRequest.SourceUploadResponse>> uploadVideoSource(@Body VideoSrcUploadRequest entity);

    /**
     * Overloads the single-argument getTemplateList. Retrofit treats the two as separate endpoints
     * on different paths, and the one that runs depends only on argument count.
     */
    @GET("video/template/table")
    Call<BaseResponse<ShortFilmTemplateListBean>> getTemplateList(@Query("type") String type,
                                                                        @Query("render_version") String render_version);

    /**
     * Same "v" and render_version shape as the newalbum tables, on the video path.
     */
    @GET("video/text/font/table")
    Call<BaseResponse<TextFontBean>> getTextFontList(@Query("v") int count, @Query("render_version") String version);

    /**
     * Same parameter shape as getTextFontList, returning colours.
     */
    @GET("video/text/color/table")
    Call<BaseResponse<TextColorBean>> getTextColorList(@Query("v") int count, @Query("render_version") String version);

    /**
     * The old template is posted and the converted new one is parsed back.
     */
    @POST("video/template/convert")
    Call<BaseResponse<NewTemplateInfo>> fetchNewTemplate(@Body OldTemplateInfo requestBody);

    /**
     * Parameterless GET returning the unwrapped message count.
     */
    @GET("user/messages/new")
    Call<MessageCount> getMessageCount();

    /**
     * The one-argument overload sends no seq or length, leaving paging to the server's defaults.
     */
    @GET("user/messages/list/{kind}")
    Call<MessageList> getMessages(@Path("kind") String message_type);

    /**
     * The paged overload of getMessages. length is primitive and always sent; seq is dropped when
     * null.
     */
    @GET("user/messages/list/{kind}")
    Call<MessageList> getMessages(@Path("kind") String message_type, @Query("seq") String seq, @Query("length") int length);

    /**
     * The payload is bound as a String.
     */
    @GET("user/messages/readall/{kind}")
    Call<BaseResponse<String>> readAllMessages(@Path("kind") String messageType);

    /**
     * The payload is bound as a String, like readAllMessages.
     */
    @GET("user/messages/delete/{message_id}")
    Call<BaseResponse<String>> deleteMessage(@Path("message_id") String messageId);

    /**
     * Pages by page number rather than start offset; both values are always sent.
     */
    @GET("v3/user/visitor")
    Call<BaseResponse<VisitRecordInfo>> getVisitRecords(@Query("page") int page, @Query("length") int length);

    /**
     * user_id fills the path segment.
     */
    @GET("v1/user/{user_id}/visit_by")
    Call<BaseResponse<EmptyResponse>> visitUser(@Path("user_id") String user_id);

    /**
     * Parameterless GET returning the daily tasks.
     */
    @GET("v3/tasks/daily_tasks")
    Call<BaseResponse<DailyTaskResponse>> getDailyTasks();

    /**
     * The int argument is sent as the single-letter key "d".
     */
    @GET("v3/tasks/sign/fix")
    Call<BaseResponse<SignFixResponse>> fixSign(@Query("d") int day);

    /**
     * Parameterless GET returning the sign result.
     */
    @GET("v3/tasks/sign/sign")
    Call<BaseResponse<SignResponse>> signIn();

    /**
     * getNewbieTaskShow and getNewUserDayTasks share this path. The first sends no day, and the
     * second always sends one because day is primitive.
     */
    @GET("tasks/newbie/show")
    Call<BaseResponse<NewUserTaskResponse>> getNewbieTaskShow();

    /**
     * Same path as getNewbieTaskShow, with the day query always present.
     */
    @GET("tasks/newbie/show")
    Call<BaseResponse<NewUserTaskResponse>> getNewUserDayTasks(@Query("day") int day);

    /**
     * The response type is nested in TaskActivity.
     */
    @GET("tasks/newbie/isnew")
    Call<BaseResponse<TaskActivity.IsNewResponse>> isNewUser();

    /**
     * Parameterless GET returning the new user tasks.
     */
    @GET("v1/user/new_user_tasks")
    Call<BaseResponse<NewUserTaskBody>> getNewUserTasks();

    /**
     * These three recommend-text calls share MusicRecommendTextResp while reading from the
     * material, audio and group paths.
     */
    @GET("material_v2/recommend_text/list")
    Call<BaseResponse<MusicRecommendTextResp>> getMaterialRecommendText();

    /**
     * Same response type as getMaterialRecommendText, on the audio path.
     */
    @GET("audio_v2/recommend_text/list")
    Call<BaseResponse<MusicRecommendTextResp>> getMusicRecommendText();

    /**
     * Same response type again, on the group path.
     */
    @GET("v1/group/recommend_text/list")
    Call<BaseResponse<MusicRecommendTextResp>> getRecommendTexts();

    /**
     * A GET that changes visibility; the int argument is sent as "published".
     */
    @GET("video/{video_id}/visibility")
    Call<BaseResponse<String>> updateVideoPublished(@Path("video_id") String video_id, @Query("published") int point);

    /**
     * tags and birthday are optional query values, dropped when null.
     */
    @GET("v1/user/{user_id}/detail")
    Call<BaseResponse<UserInfo>> getUserInfo(@Path("user_id") String user_id, @Query("tags") String tags, @Query("birthday") String birthday);

    /**
     * user_id is a boxed Integer in the path, so null throws rather than being omitted.
     */
    @POST("v1/user/{user_id}/user_lives/edit")
    Call<BaseResponse<EmptyResponse>> editRoom(@Path("user_id") Integer user_id, @Body UserEdit userEdit);

    /**
     * Pages with primitive start and length.
     */
    @GET("v1/group/{group_id}/zone/works")
    Call<GroupWorkList> getGroupWorks(@Path("group_id") String group_id, @Query("start") int start, @Query("length") int length);

    /**
     * Same paging shape as getGroupWorks.
     */
    @GET("v1/group/{group_id}/zone/recommend")
    Call<GroupWorkRecommendList> getGroupWorkRecommend(@Path("group_id") String group_id, @Query("start") int start, @Query("length") int length);

    /**
     * group_id fills the path segment.
     */
    @GET("v2/group/{group_id}/card")
    Call<GroupCardInfo> getGroupCard(@Path("group_id") String group_id);

    /**
     * This v2 member list differs from the v1 live getGroupMemberList in path, parameter order and
     * response class.
     */
    @GET("v2/group/{group_id}/members")
    Call<GroupMemeberList> getGroupMembers(@Path("group_id") String group_id,
                                           @Query("kind") String kind,
                                           @Query("start") int start,
                                           @Query("length") int length);

    /**
     * Pages with primitive start and length.
     */
    @GET("v1/group/interest")
    Call<InterestGroup> getInterestGroups(@Query("start") int start, @Query("length") int length);

    /**
     * The no-argument overload of getUserTags; it reads the v3 path.
     */
    @GET("v3/user/tag_list")
    Call<BaseResponse<UserTagsBody>> getUserTags();

    /**
     * Parameterless GET returning the withdraw tip info.
     */
    @GET("v1/user/withdraw/tip")
    Call<BaseResponse<WithDrawTipInfoBody>> getWithDrawTipInfo();

    /**
     * The group id and announcement id fill the same path position in these announcement calls, so
     * the URL alone does not tell them apart.
     */
    @GET("v1/group/{group_id}/announce_list")
    Call<BaseResponse<GroupAnnounceItemBean>> getAnnounceList(@Path("group_id") String group_id, @Query("start") int start, @Query("length") int length);

    /**
     * Returns HelpDetailBean, the same type used for help-post details.
     */
    @GET("v1/group/{announce_id}/announce")
    Call<BaseResponse<HelpDetailBean>> getAnnounceDetail(@Path("announce_id") String announce_id);

    /**
     * A GET that deletes the announcement identified in the path.
     */
    @GET("v1/group/{announce_id}/announce_delete")
    Call<BaseResponse<EmptyResponse>> deleteAnnounce(@Path("announce_id") String announce_id);

    /**
     * Posts the new announcement as a serialized body.
     */
    @POST("v1/group/{group_id}/announce_create")
    Call<BaseResponse<EmptyResponse>> createAnnounce(@Path("group_id") String group_id, @Body GroupAnnounceCreateBean body);

    /**
     * 删除作品
     *
     * @param kind
     * @param video_id
     * @return
     */
    @GET("v3/video/{video_id}/delete")
    Call<BaseResponse<EmptyResponse>> deleteVideo(@Path("video_id") String video_id, @Query("kind") String kind);

    /**
     * Posts the new description as a serialized body.
     */
    @POST("v1/group/{group_id}/edit_desc")
    Call<BaseResponse<EmptyResponse>> updateGroupDesc(@Path("group_id") String group_id, @Body GroupDesc body);

    /**
     * 推送统计上报
     */
    @GET("push/getui/stat")
    Call<BaseResponse<EmptyResponse>> postGtStat(@Query("channel") String channel, @Query("push_id") String push_id, @Query("action") int action);

    /**
     * Combines a JSON body with a channel query parameter; the query is dropped when null.
     */
    @POST("common/share")
    Call<BaseResponse<ShareObject>> requestShare(@Body RequestShareBody body, @Query("channel") String channel);

    /**
     * The response type is nested in VideoSendGiftDialog.
     */
    @GET("v2/video/gift/list")
    Call<BaseResponse<VideoSendGiftDialog.VideoGiftInfos>> getVideoGiftInfos();

    /**
     * Same path as getComments, but only seq and length are sent, and the result is parsed into
     * the adapter's own nested response class.
     */
    @GET("v5/{kind}/{id}/comment/tree")
    Call<BaseResponse<VideoPlayCommentOutAdapter.VideoPlayReplyResponse>> getVideoReplies(
            @Path("kind") String kind,
            @Path("id") String id,
            @Query("seq") String seq,
            @Query("length") int length
    );

    /**
     * Takes a story-specific request but returns the SourceUploadResponse nested in
     * SourceUploadRequest.
     */
    @POST("v1/story/cloud/source/upload")
    Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> uploadStorySource(@Body StorySourceUploadRequest storySourceUploadRequest);

    /**
     * Returns the same VideoCouldAskResponse type as askCloudVideo.
     */
    @POST("v1/story/cloud/ask")
    Call<BaseResponse<VideoCouldAskResponse>> askCloud(@Body VideoCouldAskRequest videoCouldAskRequest);

    //--------------Story Start-----------------------------
    @GET("story/explore")
    Call<BaseResponse<StoryExplore>> getStoryExplore(@Query("start") int start, @Query("length") int length);

    /**
     * Same paging shape as getStoryExplore.
     */
    @GET("story/recommend")
    Call<BaseResponse<StoryRecommend>> getStoryRecommend(@Query("start") int start, @Query("length") int length);

    /**
     * seq is a primitive int here, unlike the String cursors used elsewhere, so it is always sent.
     * strategy is omitted when null.
     */
    @GET("story/{story_id}/video_list")
    Call<BaseResponse<CategoryActivity.VideoListResp>> getStoryVideos(
            @Path("story_id") int id,
            @Query("seq") int seq,
            @Query("length") int length,
            @Query("strategy") String strategy
    );

    /**
     * Parameterless GET returning the base story config.
     */
    @GET("story/create/baseconf")
    Call<BaseResponse<StoryConf>> getDirectStoryConf();

    /**
     * The int video id is always sent as a query value.
     */
    @GET("story/info")
    Call<BaseResponse<Story>> getVideoStory(@Query("video_id") int id);

    /**
     * The config read here has the same type as the base config from getDirectStoryConf.
     */
    @GET("story/{video_id}/conf/get")
    Call<BaseResponse<StoryConf>> getStoryConf(@Path("video_id") int id);

    /**
     * The int id fills the path, and the config goes in the body.
     */
    @POST("story/{video_id}/conf/save")
    Call<BaseResponse<EmptyResponse>> saveStoryConfig(@Path("video_id") int id, @Body StorySaveConfig config);

    /**
     * start is boxed and can be omitted; length is always sent.
     */
    @GET("story/topic_list")
    Call<BaseResponse<StoryTopices>> getTopics(@Query("start") Integer start, @Query("length") int length);
    //--------------Story End-----------------------------

    @GET("live/{room_id}/barrage/pay")
    Call<ColorBarragePayResponse> payColorBarrage(@Path("room_id") int room_id,
                                                  @Query("barrage_id") String barrage_id,
                                                  @Query("content") String content);

    /**
     * user_id fills the path segment.
     */
    @GET("user/{user_id}/check_follow_state")
    Call<BaseResponse<CheckFollowStateResponse>> checkFollowState(@Path("user_id") String user_id);

    /**
     * Parameterless GET returning the draft count.
     */
    @GET("v2/user/workdraft/count")
    Call<WorkDraftCountInfo> getWorkDraftCountInfo();

    /**
     * Both arguments are optional query values.
     */
    @GET("report/option_list")
    Call<BaseResponse<BaseReportActivity.ReportBeanList>> getReportList(@Query("kind") String kind, @Query("ob_id") String ob_id);

    /**
     * Uses a String seq cursor, like the other user list calls.
     */
    @GET("v3/user/{user_id}/followings")
    Call<UserFollowers> getUserFollowings(@Path("user_id") String user_id, @Query("seq") String seq, @Query("length") int length);

    /**
     * kind is dropped when null.
     */
    @GET("v2/user/{user_id}/posts")
    Call<PostList> getUserPosts(@Path("user_id") String user_id,
                                @Query("seq") String seq,
                                @Query("length") int length,
                                @Query("kind") String kind);

    /**
     * style is dropped when null.
     */
    @GET("v2/user/feedbacks")
    Call<FeedQuestionList> getFeedQuestions(@Query("seq") String seq, @Query("length") int length, @Query("style") String style);

    /**
     * user_id fills the path segment.
     */
    @GET("v2/user/{user_id}/check_send_message")
    Call<CheckMessageInfo> checkMessage(@Path("user_id") String user_id);

    /**
     * Unwrapped; BlackListInfo is parsed from the top-level JSON.
     */
    @GET("user/relationship_blacklist")
    Call<BlackListInfo> getBlackList();

    /**
     * Posts the blacklist change as a serialized body.
     */
    @POST("user/relationship_blacklist/edit")
    Call<BaseResponse<EmptyResponse>> editBlackList(@Body BlackListEdit body);

    /**
     * Posts the password change as a serialized body.
     */
    @POST("user/modify_password")
    Call<BaseResponse<EmptyResponse>> modifyPassword(@Body ModifyPassWordInfo body);

    /**
     * The result payload is bound as a String.
     */
    @POST("user/push_setting")
    Call<BaseResponse<String>> updatePushSettings(@Body PushSet body);

    /**
     * kind and info are optional query values.
     */
    @GET("user/recommend/from_popup")
    Call<BaseResponse<EmptyResponse>> postRecommendClick(@Query("kind") String kind, @Query("info") String info);

    /**
     * A POST with no body or parameters.
     */
    @POST("auth/logout")
    Call<BaseResponse<String>> logout();

    /**
     * Posts the clipboard content as a serialized body.
     */
    @POST("clipboard/upload")
    Call<BaseResponse<EmptyResponse>> reportClipBoard(@Body ClipBoard body);

    /**
     * Returns a raw ResponseBody, so the caller must close it.
     */
    @POST("v1/dm/action/{type}")
    Call<ResponseBody> reportDm(@Path("type") String type, @Body DmRequestBody body);

    /**
     * Named as a check, yet it posts the card to the add/bank_card path.
     */
    @POST("v1/user/add/bank_card")
    Call<BaseResponse<BankCheckMsgBean>> checkBankCardInfo(@Body BankCardInfoBean body);

    /**
     * The body type is nested in AddBankLocationActivity.
     */
    @POST("v1/user/set_bank_deposit")
    Call<BaseResponse<EmptyResponse>> addDeposit(@Body AddBankLocationActivity.SingleDeposit body);

    /**
     * A GET with no parameters that unbinds the card.
     */
    @GET("v1/user/re_bank_card")
    Call<BaseResponse<UnbindBankCardResponse>> unbindBankCard();

    /**
     * A POST with no body; only the goods id in the path is sent.
     */
    @POST("v1/diamond/{goods_id}/exchange")
    Call<BaseResponse<DiamondExchangeActivity.DiamondExchangeResponse>> exchange(@Path("goods_id") String goods_id);

    /**
     * Parameterless GET returning the exchange info.
     */
    @GET("v1/diamond/exchange_info")
    Call<BaseResponse<DiamondExchangeActivity.DiamondExchangeInfo>> getExchangeInfo();

    /**
     * Both query values are optional.
     */
    @GET("v1/channel/detail")
    Call<FindChannelInfo> getFindChannels(@Query("post_bar") String post_bar, @Query("group") String group);

    /**
     * Returns the same QuizAnswerResponse type as submitQuizAnswer.
     */
    @GET("v1/quiz/info")
    Call<BaseResponse<QuizAnswerResponse>> getQuizAnswer(@Query("quiz_id") String quiz_id, @Query("type") String type);

    /**
     * A GET on the join path that returns quiz info.
     */
    @GET("v1/quiz/join/{quiz_id}")
    Call<QuizInfo> getQuizInfo(@Path("quiz_id") String quiz_id);

    /**
     * A GET that leaves the quiz identified in the path.
     */
    @GET("v1/quiz/quit/{quiz_id}")
    Call<BaseResponse<EmptyResponse>> leaveQuiz(@Path("quiz_id") String quiz_id);

    /**
     * This v2 answer call posts a QuizAnswer body for the quiz id in the path.
     */
    @POST("v2/quiz/answer/{quiz_id}")
    Call<BaseResponse<QuizAnswerResponse>> submitQuizAnswer(@Path("quiz_id") String quiz_id, @Body QuizAnswer body);

    // 举报视频
    @GET("v1/video/{video_id}/report")
    Call<BaseResponse<EmptyResponse>> reportVideo(@Path("video_id") String video_id, @Query("cause") String cause);

}
