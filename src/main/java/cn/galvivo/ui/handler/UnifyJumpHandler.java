/*
 * Routes a JSON route description, made of a "type", a "page" and a nested "data" object, to the
 * matching screen, dialog or action in the app. The Map overload converts its input with
 * JsonUtils, and every overload ends in the four-argument jump, which switches on the page string
 * and reads that page's fields from "data". The isNewTaskOfDefaultAct flag is passed into most
 * launches; through openActivity or PushHelper it chooses between opening in a new task and a
 * plain startActivity. Many pages first check ServerApi.isLoggedIn and otherwise open login,
 * passing along the whole route serialized to a string. Third-party sharing goes through
 * shareToThirdParty, which either shares at once or first fetches share details from the server on
 * an AsyncTask before handing them to ShareHelper.
 */
package cn.galvivo.ui.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.DummyFragmentContentActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.PhotoSelectActivity;
import cn.galvivo.modules.av.presenter.GroupLiveEnterPresenter;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.av.ui.activity.LivePlayBackActivity;
import cn.galvivo.modules.group.activity.GroupAnnounceDetailActivity;
import cn.galvivo.modules.group.activity.GroupAnnounceListActivity;
import cn.galvivo.modules.group.activity.GroupAnnouncePublishActivity;
import cn.galvivo.modules.group.activity.GroupCardActivity;
import cn.galvivo.modules.group.activity.GroupListActivity;
import cn.galvivo.modules.group.activity.GroupNotifyActivity;
import cn.galvivo.modules.group.activity.GroupZoneActivity;
import cn.galvivo.modules.im.presenter.QuizJoinHelper;
import cn.galvivo.modules.im.ui.activity.CommonReportActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.PushImageInfo;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.AccountManageActivity;
import cn.galvivo.modules.main.ui.activity.AccountSecurityActivity;
import cn.galvivo.modules.main.ui.activity.BlackListActivity;
import cn.galvivo.modules.main.ui.activity.CommenSetActivity;
import cn.galvivo.modules.main.ui.activity.ContactsFriendsActivity;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.main.ui.activity.FAQActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.HelpDetailActivity;
import cn.galvivo.modules.main.ui.activity.HelpListActivity;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.modules.main.ui.activity.MedalInfoActivity;
import cn.galvivo.modules.main.ui.activity.MessageActivity;
import cn.galvivo.modules.main.ui.activity.MyFollowActivity;
import cn.galvivo.modules.main.ui.activity.MyUploadActivity;
import cn.galvivo.modules.main.ui.activity.MyWalletActivity;
import cn.galvivo.modules.main.ui.activity.NewUserTaskActivity;
import cn.galvivo.modules.main.ui.activity.SearchNewActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoEditActivity;
import cn.galvivo.modules.main.ui.activity.UserRecommendActivity;
import cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.modules.main.ui.activity.WealthLevelActivity;
import cn.galvivo.modules.main.ui.activity.WorksActivity;
import cn.galvivo.modules.main.ui.dialog.AlipayRecommendDialogActivity;
import cn.galvivo.modules.main.ui.dialog.PushImageDialog;
import cn.galvivo.modules.main.ui.dialog.ShareWechatActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.fragment.FindFragment;
import cn.galvivo.modules.main.ui.fragment.SubDigestFragment;
import cn.galvivo.modules.main.ui.views.QuizShareView;
import cn.galvivo.modules.short_film.activity.NewPhotoAndVideoSelectActivity2;
import cn.galvivo.modules.story.ui.activity.StoryIndexActivity;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.modules.task.ui.activity.TaskActivity;
import cn.galvivo.modules.task.ui.dialog.NewUserTaskFinishDialogActivity;
import cn.galvivo.modules.topic.activity.SelectTopicActivity;
import cn.galvivo.modules.topic.activity.TopicDetailActivity;
import cn.galvivo.modules.topic.activity.TopicPublishActivity;
import cn.galvivo.modules.video_drama.ui.activity.DramaVideoEnterActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.react_native.ActivityRegistry;
import cn.galvivo.react_native.RNDummyFragmentContentActivity;
import cn.galvivo.react_native.ReactFragment;
import cn.galvivo.ui.activity.AboutActivity;
import cn.galvivo.ui.activity.Comment2Activity;
import cn.galvivo.ui.activity.FollowerActivity;
import cn.galvivo.ui.activity.HelpActivity;
import cn.galvivo.ui.activity.MessageListActivity;
import cn.galvivo.ui.activity.MyFavsActivity;
import cn.galvivo.ui.activity.MyLiveActivity;
import cn.galvivo.ui.activity.MyMaterialActivity;
import cn.galvivo.ui.activity.MyMedalActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.PostPopularActivity;
import cn.galvivo.ui.activity.PushSettingActivity;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.activity.ReplyDetailActivity;
import cn.galvivo.ui.activity.SettingActivity;
import cn.galvivo.ui.activity.SlidePopularActivity;
import cn.galvivo.ui.activity.VideoNoteActivity;
import cn.galvivo.ui.activity.VisitorActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.activity.hanlder.PostOpenHandler;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.hanlder.SlideActionHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AlipayUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;
import cn.galvivo.util.service.socket.OverlayNotifier;

import com.blankj.utilcode.util.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A single-element enum used as a process-wide singleton; callers reach the dispatcher through
 * INS, so the imOptionHandler field below is shared by every caller.
 */
public enum UnifyJumpHandler {
    INS;

    /**
     * Created lazily by the first "chat" route and then reused, so every later chat goes through
     * the ChatOpener built with the context of that first call.
     */
    private ChatOpener imOptionHandler;

    /**
     * A null or empty map ends silently; otherwise the map is turned into a JSONObject and
     * dispatched with request code 0 through the JSONObject overload.
     */
    public void jump(Context context, Map<?, ?> data, boolean isNewTaskOfDefaultAct) {
        if (data == null || data.size() == 0) {
            return;
        }
        jump(context, JsonUtils.toJsonObject(data), isNewTaskOfDefaultAct);
    }

    /**
     * Uses request code 0; only the album and video pages read the request code.
     */
    public void jump(Context context, JSONObject data, boolean isNewTaskOfDefaultAct) {
        jump(context, data, 0, isNewTaskOfDefaultAct);
    }

    //入参为json对象
    public void jump(final Context context, final JSONObject result, Integer requestCode,
                     boolean isNewTaskOfDefaultAct) {
        // A null route is ignored. Every other route is dispatched on its "page" value, and a
        // JSONException thrown by any branch is caught at the end of this method, so a branch that
        // fails partway opens nothing further.
        if (result == null) {
            return;
        }
        try {
            // The type defaults to "open" when absent. Only "home" is handled specially: it
            // finishes every activity ActManager tracks except MainActivity and returns without
            // reading "page". Any other type, known or not, goes on to page dispatch.
            String type = result.optString("type", "open");
            if (type.equals("home")) {
                //返回首页
                ActManager.INS.finishAllBut(MainActivity.class);
                return;
            }
            // An absent page becomes "none", which matches no case below and so reaches the
            // default branch.
            String page = result.optString("page", "none");
            // optJSONObject gives null when "data" is missing or is not an object; the "toast"
            // branch is the one that checks for that before reading fields.
            final JSONObject data = result.optJSONObject("data");
            // Branches that need a screen-backed context use topContext. It is the passed context
            // when that is an Activity; otherwise it is the top activity held by ActManager, or
            // the passed context again when ActManager holds no reference.
            Context topContext = context instanceof Activity ?
                    context : ActManager.INS.getTopActivity() == null ?
                    context : ActManager.INS.getTopActivity().get();

            // Each case reads only its own keys from data; optInt and optString fall back to 0 and
            // an empty string, while getJSONObject and getString throw, and the catch below
            // handles that.
            switch (page) {
                case "login":
                    // Opens login with fixed flags, so the new-task flag from the caller is not
                    // used on this page.
                    RegisterAndLoginActivity.start(context, true, false);
                    break;
                case "level":
                    // The login gate used by many pages below: when signed out, startWithRoute
                    // receives result.toString(), the full original route including type, page and
                    // data, not just the data object.
                    if (ServerApi.isLoggedIn()) {
                        Intent medalIntent = new Intent(context, MyMedalActivity.class);
                        openActivity(medalIntent, context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "post":
                    // optInt yields 0 for a missing id; PostOpenHandler then fetches the post bar
                    // by that id and opens it itself.
                    final Integer post_id = data.optInt("id");
                    PostOpenHandler postOpenHandler = new PostOpenHandler(context);
                    postOpenHandler.fetchPostBar(post_id, false, isNewTaskOfDefaultAct);
                    break;
                case "user_info":
                    Integer user_id = data.optInt("id");
                    // Outside new-task mode, an Activity context starts the editor for a result
                    // with request code 10101; a non-Activity context cannot receive results, so
                    // it falls back to a plain startActivity.
                    Intent intent = new Intent(context, UserInfoEditActivity.class);
                    intent.putExtra("user_id", user_id);
                    if (isNewTaskOfDefaultAct) {
                        PushHelper.openInNewTask(context, intent);
                    } else {
                        if (context instanceof Activity) {
                            ((Activity) context).startActivityForResult(intent, 10101);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                    break;
                case "followers":
                    user_id = data.optInt("id");
                    String name = data.optString("name");
                    // The title is the given name followed by the _fans string resource; with no
                    // "name" key optString returns an empty string, so the title is the suffix
                    // alone. Activity contexts start this for a result with request code 1013.
                    Intent intent1 = new Intent(context, FollowerActivity.class);
                    intent1.putExtra("byUserId", user_id);
                    intent1.putExtra("topTitle", name + MyApplication.getResString(R.string._fans));
                    if (isNewTaskOfDefaultAct) {
                        PushHelper.openInNewTask(context, intent1);
                    } else {
                        if (context instanceof Activity) {
                            ((Activity) context).startActivityForResult(intent1, 1013);

                        } else {
                            context.startActivity(intent1);
                        }
                    }
                    break;
                case "followings":
                    user_id = data.optInt("id");
                    name = data.optString("name");
                    // Three launch paths: new-task mode uses start with true, an Activity context
                    // uses startForResult with request code 1014, and any other context uses start
                    // with false. Each gets the name plus the _attention string as its title.
                    if (isNewTaskOfDefaultAct) {
                        MyFollowActivity.start(context, user_id, name + MyApplication.getResString(R.string._attention), true);
                    } else {
                        if (context instanceof Activity) {
                            MyFollowActivity.startForResult((Activity) context, user_id, name + MyApplication.getResString(R.string._attention), 1014);
                        } else {
                            MyFollowActivity.start(context, user_id, name + MyApplication.getResString(R.string._attention), false);
                        }
                    }

                    break;
                case "message":
                case "chat_list":
                    // SINGLE_TOP together with CLEAR_TOP makes Android reuse a MessageActivity
                    // already in the back stack and clear the screens above it, rather than
                    // stacking a second instance; "message" and "chat_list" share this path.
                    Intent intent2 = new Intent(context, MessageActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openActivity(intent2, context, isNewTaskOfDefaultAct);
                    break;
                case "chat":
                    // A User is filled from data, but openC2CChat receives only the id, converted
                    // to its decimal string; for example, id 42 is passed as "42".
                    User user = new User();
                    user.setIdInServer(data.optInt("id"));
                    user.setName(data.optString("name"));
                    user.setIcon(data.optString("icon"));
                    if (imOptionHandler == null) {
                        imOptionHandler = new ChatOpener(context);
                    }
                    imOptionHandler.openC2CChat(user.getIdInServer().toString(), isNewTaskOfDefaultAct);
                    break;
                case "live":
                    Integer live_id = data.optInt("id");

                    // A new LiveOptionHandler is built for each call; a missing id is passed as 0.
                    new LiveOptionHandler(context).startLive(live_id, isNewTaskOfDefaultAct);
                    break;
                case "album":
                case "video":
                    // A "story" race sends both album and video routes to VideoDetailActivity and
                    // leaves the case early, so the player launch below only runs for other races.
                    if ("story".equals(data.optString("race"))) {
                        VideoDetailActivity.start(
                                context, data.optInt("id"), data.optString("place"), false, isNewTaskOfDefaultAct
                        );
                        break;
                    }

                    // Unlike most fields here, the place falls back to the name of ColorvPlace.web
                    // instead of an empty string.
                    String placeStr = data.optString("place", ColorvPlace.web.name());
                    int id = data.optInt("id");
                    // This is the only branch that forwards requestCode. The dm trace, scene and
                    // item ids go in as empty strings when absent.
                    new VideoPlayWithCommentActivity_B.LaunchBuilder(context, placeStr, id)
                            .setRequestCode(requestCode)
                            .setPushFlag(isNewTaskOfDefaultAct)
                            .setDmTrace(data.optString("dm_trace_id"),
                                    data.optString("dm_scene_id"),
                                    data.optString("dm_item_id"))
                            .start();
                    break;

                case "user":
                    user_id = data.optInt("id");
                    // Reuses the intent2 variable declared in the message case. The tab_index
                    // extra is added only when the value has text, so the profile screen sees no
                    // extra at all rather than an empty one.
                    intent2 = new Intent(context, NewUserDetailFontActivity.class);
                    intent2.putExtra("user_id", user_id);
                    String tab_index = data.optString("tab_index");
                    if (EmptyCheckUtil.hasText(tab_index)) {
                        intent2.putExtra("tab_index", tab_index);
                    }
                    openActivity(intent2, context, isNewTaskOfDefaultAct);
                    break;
                case "note":
                    id = data.optInt("id");
                    // The slide is fetched asynchronously, and the callback opens
                    // VideoNoteActivity with the Slide taken from objs[0]. The launch therefore
                    // happens later, on whatever context was captured here.
                    SlideActionHandler slideActionHandler = new SlideActionHandler(context);
                    slideActionHandler.fetchSlide(id, new ResultCallback() {
                        @Override
                        public void onResult(Object... objs) {
                            Intent intent = new Intent(context, VideoNoteActivity.class);
                            Slide slide = (Slide) objs[0];
                            intent.putExtra("video", slide);
                            if (isNewTaskOfDefaultAct) {
                                PushHelper.openInNewTask(context, intent);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                    });
                    break;
                case "post_ranking":
                    intent2 = new Intent(context, PostPopularActivity.class);
                    openActivity(intent2, context, isNewTaskOfDefaultAct);
                    break;
                case "slide_ranking":
                    intent2 = new Intent(context, SlidePopularActivity.class);
                    openActivity(intent2, context, isNewTaskOfDefaultAct);
                    break;
                case "member_center":
                case "buy_vip":
                    // Both page names open the VIP center with the optional place; the new-task
                    // flag is not passed to this launch.
                    VipCenterActivity.start(context, data.optString("place"));
                    break;
                case "order_detail":
                    // buy_vip is read as an int, so a missing key becomes 0.
                    VipOrderActivity.start(context, data.optString("place"), data.optInt("buy_vip"));
                    break;
                case "my_visitor":
                    if (ServerApi.isLoggedIn()) {
                        intent2 = new Intent(context, VisitorActivity.class);
                        openActivity(intent2, context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "video_share":
                case "album_share": {
                    // The braces give videoId its own scope, so the url_share case below can
                    // declare a variable of the same name. The share kind is fixed to "video" for
                    // both page names.
                    String videoId = data.optString("id");
                    new NewShareActivity.ShareParams(context, videoId, "video").setPushFlag(isNewTaskOfDefaultAct).share();
                }
                break;
                case "video_make": {
                    // Login is required only when the makeVideoLogin setting equals 1 and the user
                    // is signed out. The login is then started without a route, so this make
                    // request is not passed along to the login screen.
                    if (Settings.getInstance().makeVideoLogin == 1
                            && !ServerApi.isLoggedIn()) {
                        RegisterAndLoginActivity.start(context, true, false);
                    } else {
                        // A cancelable loading dialog is built only when the context is a
                        // BaseActivity; for other contexts pDialog stays null and is still passed
                        // to safeShow and safeDismiss.
                        LoadingDialog pDialog = null;
                        if (context instanceof BaseActivity) {
                            pDialog = AppUtil.getCancelableProgressDialog((BaseActivity) context, MyApplication.getContext().getString(R.string.loading));
                        }
                        AppUtil.safeShow(pDialog);

                        // Sets the logging mask to 1 and enables the VIDEO log module before the
                        // media flow starts.
                        LogController.setEnabledMask(1);
                        LogController.setModuleEnabled(LogModule.VIDEO, true);

                        // The current draft and the shared MediaSingleInstance cache are cleared
                        // first; the fields assigned after clearCache then carry this request's
                        // prefix and flags to the selection screen through that shared object.
                        DraftHandler.INS.clearDraft();

                        MediaSingleInstance.INSTANCE.clearCache();
                        MediaSingleInstance.INSTANCE.isToNewAlbum = false;

                        MediaSingleInstance.INSTANCE.prefix = data.optString("prefix");
                        Intent selectIntent = new Intent(topContext, NewPhotoAndVideoSelectActivity2.class);
                        selectIntent.putExtra("is_add", false);
                        // A missing topic_id becomes -1 here instead of the usual 0.
                        selectIntent.putExtra("topic_id", data.optInt("topic_id", -1));
                        MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = true;
                        // The selector opens from topContext with false as the last argument,
                        // where the album_make branch passes true. The loading dialog is dismissed
                        // right after this call, within the same synchronous run.
                        PushHelper.startActivity(topContext, selectIntent, false);

                        AppUtil.safeDismiss(pDialog);
                    }
                }
                break;
                case "url_share":
                case "common_share":
                    // Kind and channels come from data; optJSONArray gives null when "channels" is
                    // absent, and that null is what setChannels receives.
                    String videoId = data.optString("id");
                    String kind = data.optString("kind");
                    new NewShareActivity.ShareParams(context, videoId, kind)
                            .setChannels(data.optJSONArray("channels"))
                            .setPushFlag(isNewTaskOfDefaultAct).share();

                    break;
                case "url_open":
                    // The top_bar flag is read through JsonFieldUtils and passed along with the
                    // url and the new-task flag.
                    boolean withTopBar = JsonFieldUtils.getBoolean(data, "top_bar");
                    H5Activity.startWithOptions(context, data.optString("url"), withTopBar, isNewTaskOfDefaultAct);
                    break;
                case "finish":
                    // Finishes the caller only when it is an Activity; with any other context this
                    // page does nothing.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    break;
                case "qa":
                    if (ServerApi.isLoggedIn()) {
                        HelpActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "help":
                    FAQActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "toast":
                    // This branch checks data for null before reading it, and a missing or blank
                    // content shows no toast.
                    if (data != null) {
                        String content = data.optString("content");
                        if (EmptyCheckUtil.hasText(content)) {
                            ToastUtil.showToast(context, content);
                        }
                    }
                    break;
                case "playback":
                    // A missing id reads as 0, and 0 skips the playback launch; otherwise the id
                    // is passed on as a string.
                    Integer play_id = data.optInt("id");
                    if (play_id != 0) {
                        LivePlayBackActivity.launchMaybeNewTask(context, play_id.toString(), isNewTaskOfDefaultAct);
                    }
                    break;
                case "comment_reply":
                    // getJSONObject throws when "comment" or its "user" is absent; the catch below
                    // then swallows the exception and the reply screen is not opened. The intent
                    // carries the target id and kind plus the replied comment's union_id, content,
                    // author name and author id.
                    intent1 = new Intent(context, Comment2Activity.class);
                    intent1.putExtra("id", JsonFieldUtils.getInteger(data, "id"));
                    intent1.putExtra("prefix", JsonFieldUtils.getString(data, "kind"));
                    JSONObject commentJson = data.getJSONObject("comment");
                    intent1.putExtra("replyCommentId", JsonFieldUtils.getString(commentJson, "union_id"));
                    intent1.putExtra("comment", JsonFieldUtils.getString(commentJson, "content"));
                    JSONObject userJson = commentJson.getJSONObject("user");
                    intent1.putExtra("replyName", JsonFieldUtils.getString(userJson, "name"));
                    intent1.putExtra("replyId", JsonFieldUtils.getInteger(userJson, "id"));
                    openActivity(intent1, context, isNewTaskOfDefaultAct);
                    break;
                case "comment_detail":
                    intent1 = new Intent(context, ReplyDetailActivity.class);
                    intent1.putExtra("id", JsonFieldUtils.getInteger(data, "id"));
                    intent1.putExtra("kind", JsonFieldUtils.getString(data, "kind"));
                    // Builds a Comment from the nested JSON: union_id becomes its id, the author
                    // fields become the reply user, and the current signed-in user from ApiClient
                    // is set as the comment's user.
                    commentJson = data.getJSONObject("comment");
                    if (commentJson != null) {
                        Comment comment = new Comment();
                        comment.setId(JsonFieldUtils.getString(commentJson, "union_id"));
                        comment.setContent(JsonFieldUtils.getString(commentJson, "content"));
                        comment.setCreatedAt(JsonFieldUtils.getDate(commentJson, "created_at"));
                        userJson = commentJson.getJSONObject("user");
                        User replyUser = new User();
                        replyUser.setIdInServer(JsonFieldUtils.getInteger(userJson, "id"));
                        replyUser.setName(JsonFieldUtils.getString(userJson, "name"));
                        replyUser.setIcon(JsonFieldUtils.getString(userJson, "icon"));
                        replyUser.setVip(JsonFieldUtils.getString(userJson, "vip"));
                        comment.setReplyUser(replyUser);
                        comment.setUser(ApiClient.getCurrentUser());
                        intent1.putExtra("comment", comment);
                    }
                    // Outside new-task mode the detail screen is started directly on the given
                    // context.
                    if (isNewTaskOfDefaultAct) {
                        PushHelper.openInNewTask(context, intent1);
                    } else {
                        context.startActivity(intent1);
                    }
                    break;
                case "message_list":
                    // Reuses the tab_index variable for the "kind" key; the message list opens
                    // only when the kind has text.
                    tab_index = data.optString("kind");
                    if (EmptyCheckUtil.hasText(tab_index)) {
                        MessageListActivity.startWithTaskOption(context, tab_index, isNewTaskOfDefaultAct);
                    }
                    break;
                case "my_wallet":
                    if (ServerApi.isLoggedIn()) {
                        MyWalletActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "rich_level":
                    if (ServerApi.isLoggedIn()) {
                        WealthLevelActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "setting":
                    SettingActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "my_scene":
                    if (ServerApi.isLoggedIn()) {
                        MyMaterialActivity.launch(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "my_favfilm":
                    if (ServerApi.isLoggedIn()) {
                        MyFavsActivity.launch(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "group":
                    // Reads the group id and name as strings and builds a fresh ChatOpener each
                    // time, unlike the "chat" page, which reuses imOptionHandler.
                    name = JsonFieldUtils.getString(data, "name");
                    String group_id = JsonFieldUtils.getString(data, "id");
                    new ChatOpener(context)
                            .openGroupChatOfKind(group_id, name, isNewTaskOfDefaultAct);
                    break;
                case "group_card":
                    String gid = JsonFieldUtils.getString(data, "id");
                    GroupCardActivity.start(context, gid, isNewTaskOfDefaultAct);
                    break;
                case "group_noti":
                    GroupNotifyActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "group_live":
                    // The room id is read before the login check, so a signed-out user reaches
                    // login with the full route instead.
                    Integer live_room_id = JsonFieldUtils.getInteger(data, "id");
                    if (ServerApi.isLoggedIn()) {
                        new GroupLiveEnterPresenter(context).joinLive(live_room_id, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                // Same gate as video_make, but this path shows no loading dialog and does not
                // change logging. It sets isToNewAlbum to true, creates a fresh draft keyed by a
                // new UUID from AppUtil, and targets NewPhotoAndVideoSelectActivity, passing true
                // to PushHelper.startActivity.
                case "album_make":
                    if (Settings.getInstance().makeVideoLogin == 1
                            && !ServerApi.isLoggedIn()) {
                        RegisterAndLoginActivity.start(context, true, false);
                    } else {
                        DraftHandler.INS.clearDraft();

                        MediaSingleInstance.INSTANCE.clearCache();
                        MediaSingleInstance.INSTANCE.isToNewAlbum = true;
                        MediaSingleInstance.INSTANCE.draft = DraftFactory.create(AppUtil.getUUID());
                        MediaSingleInstance.INSTANCE.prefix = data.optString("prefix");
                        Intent albumSelectIntent = new Intent(topContext, NewPhotoAndVideoSelectActivity.class);
                        albumSelectIntent.putExtra("is_add", false);
                        albumSelectIntent.putExtra("topic_id", data.optInt("topic_id", -1));
                        MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = true;
                        PushHelper.startActivity(topContext, albumSelectIntent, true);
                    }
                    break;
                case "publish_live":
                    if (ServerApi.isLoggedIn()) {
                        new LiveOptionHandler(context).requestPublish(isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "publish_group_live":
                    if (ServerApi.isLoggedIn()) {
                        String groupId = JsonFieldUtils.getString(data, "group_id");
                        new GroupLiveEnterPresenter(context).startPublish(groupId, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                // The "type" read here belongs to data, separate from the route-level type checked
                // at the top of jump.
                case "quiz_share":
                    QuizShareView.fetchAndShare(context, data.optString("id"), data.optString("type"),
                            data.optString("kind"), data.optJSONArray("channels"), isNewTaskOfDefaultAct);
                    break;
                case "medal_share":
                    // Only the medal id is passed, with null as the second argument.
                    MedalInfoActivity.start(context, data.optString("id"), null, isNewTaskOfDefaultAct);
                    break;
                case "quiz_answer":
                    String quiz_id = data.optString("id");
                    if (EmptyCheckUtil.hasText(quiz_id)) {
                        new QuizJoinHelper(context).joinQuiz(quiz_id, isNewTaskOfDefaultAct);
                    }
                    break;
                case "home_digest":
                    String digestUrl = data.optString("url");
                    if (EmptyCheckUtil.hasText(digestUrl)) {
                        // Opens the page with true as the last argument, so the caller's new-task
                        // flag is not used here.
                        H5Activity.start(context, digestUrl, true);
                    }
                    break;
                case "account_manage":
                    if (ServerApi.isLoggedIn()) {
                        AccountManageActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "account_safe":
                    if (ServerApi.isLoggedIn()) {
                        AccountSecurityActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "push_setting":
                    if (ServerApi.isLoggedIn()) {
                        PushSettingActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "black_list":
                    if (ServerApi.isLoggedIn()) {
                        BlackListActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "common_set":
                    if (ServerApi.isLoggedIn()) {
                        CommenSetActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "app_about":
                    AboutActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "work_draft":
                    WorksActivity.start(context);
                    break;
                case "draft":
                    LocalAndDraftActivity.start(context, true, isNewTaskOfDefaultAct);
                    break;
                case "local_work":
                    LocalAndDraftActivity.start(context, false, isNewTaskOfDefaultAct);
                    break;
                case "upload_work":
                    if (ServerApi.isLoggedIn()) {
                        MyUploadActivity.start(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "my_live":
                    if (ServerApi.isLoggedIn()) {
                        MyLiveActivity.launch(context, isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "group_and_post":
                    if (ServerApi.isLoggedIn()) {
                        // The id is required to have text; it is then parsed with Integer.parseInt
                        // before launch.
                        String groupId = data.optString("id");
                        if (EmptyCheckUtil.hasText(groupId)) {
                            PostAndGroupActivity.launch(context, Integer.parseInt(groupId), isNewTaskOfDefaultAct);
                        }
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "diamond_recharge":
                    if (ServerApi.isLoggedIn()) {
                        DiamondGoodsActivity.startInTask(context, data.optString("place"), isNewTaskOfDefaultAct);
                    } else {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    }
                    break;
                case "group_zone":
                    GroupZoneActivity.start(context, data.optString("id"), data.optBoolean("is_watcher"), isNewTaskOfDefaultAct);
                    break;
                case "home_index":
                    // Only indexes 0 to 3 open MainActivity. A missing index reads as 0 and opens
                    // the first tab, while an index of 4 is ignored.
                    int index = data.optInt("index");
                    if (index >= 0 && index < 4) {
                        MainActivity.start(context, index);
                    }
                    break;
                case "search_index":
                    // Same range rule as home_index: for example, -1 and 4 are skipped, and a
                    // missing index opens search tab 0.
                    int searchIndex = data.optInt("index");
                    if (searchIndex < 4 && searchIndex >= 0) {
                        SearchNewActivity.start(context, searchIndex);
                    }
                    break;
                case "send_gift_dialog":
                    // Posted to the main handler so the dialog is created and shown on the UI
                    // thread; data and topContext are captured from this call. A missing or zero
                    // id ends the runnable before anything is shown.
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            VideoSendGiftDialog gift = new VideoSendGiftDialog(topContext);
                            String type = data.optString("type");
                            int id = data.optInt("id");
                            String icon = data.optString("icon");
                            String name = data.optString("name");
                            if (id == 0)
                                return;

                            // A type of "type_user" also attaches a User holding the name and
                            // icon; a type of "type_video" attaches a Slide with those values and
                            // marks the gift as sent to the slide. Any other type sets only the
                            // target.
                            gift.setTarget(type != null ? type : "type_video", id);

                            if (type != null && type.equals("type_user")) {
                                User user = new User();
                                if (name == null)
                                    name = "";
                                user.setName(name);
                                if (icon == null)
                                    icon = "";
                                user.setIcon(icon);
                                gift.setUser(user);
                            }

                            if (type != null && type.equals("type_video")) {
                                Slide slide = new Slide();
                                if (name == null)
                                    name = "";
                                slide.setUserName(name);
                                if (icon == null)
                                    icon = "";
                                slide.setUserIcon(icon);
                                gift.setSendToSlide(true);
                                gift.setSlide(slide);
                            }

                            gift.show();
                        }
                    });
                    break;
                case "publish_work":
                    // Started with a plain startActivity, with no new-task handling and no data
                    // read.
                    context.startActivity(new Intent(context, MakeActivity.class));
                    break;
                case "help_post_detail":
                    HelpDetailActivity.start(context, data.optString("post_id"), isNewTaskOfDefaultAct);
                    break;
                case "help_publish":
                    if (ServerApi.isLoggedIn()) {
                        // The publish screen always gets FLAG_ACTIVITY_NEW_TASK, and topic_id goes
                        // through a Bundle, defaulting to 0. A signed-out user is sent to login on
                        // topContext without a route.
                        Intent publishIntent = new Intent(context, TopicPublishActivity.class);
                        publishIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putInt("topic_id", data.optInt("topic_id"));
                        publishIntent.putExtras(bundle);
                        if (context != null)
                            context.startActivity(publishIntent);
                    } else {
                        RegisterAndLoginActivity.start(topContext, true, false);
                    }
                    break;
                case "help_list":
                    HelpListActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "recommend_follow_user":
                    UserRecommendActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "new_user_task":
                    NewUserTaskActivity.start(context, false);
                    break;
                case "photo_upload":
                    // Width and height default to 0 when absent.
                    PhotoSelectActivity.start(context, data.optInt("width"), data.optInt("height"), isNewTaskOfDefaultAct);
                    break;
                case "group_list":
                    GroupListActivity.start(context, isNewTaskOfDefaultAct);
                    break;
                case "announce_publish":
                    // getString throws for a missing group_id; the catch below then ends the route
                    // without opening anything. The same holds for the two announce pages and
                    // model_opera that follow.
                    GroupAnnouncePublishActivity.start(context, data.getString("group_id"), isNewTaskOfDefaultAct);
                    break;
                case "group_announce_list":
                    GroupAnnounceListActivity.start(context, data.getString("group_id"), isNewTaskOfDefaultAct);
                    break;
                case "group_announce_detail":
                    GroupAnnounceDetailActivity.start(context, data.getString("announce_id"), isNewTaskOfDefaultAct);
                    break;
                case "model_opera":
                    DramaVideoEnterActivity.start(context, data.getString("cat_id"), isNewTaskOfDefaultAct);
                    break;
                case "story":
                    // The story index takes no data; only the new-task flag changes how it opens.
                    Intent storyIntent = new Intent(context, StoryIndexActivity.class);
                    if (isNewTaskOfDefaultAct) {
                        PushHelper.openInNewTask(context, storyIntent);
                    } else {
                        context.startActivity(storyIntent);
                    }
                    break;
                case "getui_push_top":
                    // The overlay is skipped when the app is not in the foreground. This is a
                    // return rather than a break, but nothing follows the switch, so it has the
                    // same effect.
                    if (!com.blankj.utilcode.util.AppUtils.isAppForeground()) {
                        return;
                    }
                    new OverlayNotifier(context).showOverlay(data);
                    break;
                case "getui_push_center":
                    // The whole data object is deserialized into PushImageInfo, and the dialog is
                    // shown on the given context.
                    PushImageInfo info = JsonUtils.fromJsonObject(data, PushImageInfo.class);
                    PushImageDialog d = new PushImageDialog(context, info);
                    d.show();
                    break;
                case "image_dialog": {
                    // The same "route" object is deserialized into both the single image and the
                    // bean, and the bean gets a one-item list with kind "img". The intent is
                    // started from the top activity known to the utilcode ActivityUtils, not from
                    // context or topContext. A missing route throws and is caught below.
                    Intent recommendIntent = new Intent(context, RecommendUserActivity.class);
                    RecommendUserActivity.RecommendBean bean = new RecommendUserActivity.RecommendBean();
                    RecommendUserActivity.RecommendImage image = new RecommendUserActivity.RecommendImage();
                    image.route = JsonUtils.fromJsonObject(data.getJSONObject("route"), Map.class);
                    image.image_url = data.optString("image_url");
                    bean.route = JsonUtils.fromJsonObject(data.getJSONObject("route"), Map.class);
                    bean.list = new ArrayList<>();
                    bean.list.add(image);
                    bean.kind = "img";
                    recommendIntent.putExtra("bean", bean);
                    com.blankj.utilcode.util.ActivityUtils.getTopActivity().startActivity(recommendIntent);
                    break;
                }
                case "new_task":
                    if (!ServerApi.isLoggedIn()) {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    } else {
                        TaskActivity.start(context);
                    }
                    break;
                case "report": {
                    if (!ServerApi.isLoggedIn()) {
                        RegisterAndLoginActivity.startWithRoute(context, true,
                                isNewTaskOfDefaultAct, result.toString());
                    } else {
                        // The report target id arrives as a string and is parsed to an int; "id"
                        // and "kind" are read with getString, so either missing key throws.
                        CommonReportActivity.start(context, Integer.parseInt(data.getString("id")), data.getString("kind"));
                    }
                    break;
                }
                case "activity": {
                    // Hosts a new FindFragment in DummyFragmentContentActivity, titled with the
                    // pop_activity string resource.
                    DummyFragmentContentActivity.launchWithFragment(
                            context,
                            new FindFragment(),
                            context.getResources().getString(R.string.pop_activity));
                    break;
                }
                case "friend_list": {
                    ContactsFriendsActivity.start(context);
                    break;
                }
                case "home_category": {
                    // Both category_id and title must have text, or nothing opens; the title
                    // serves both the fragment and its host activity.
                    String category_id = data.optString("category_id");
                    String title = data.optString("title");
                    if (EmptyCheckUtil.hasText(category_id)
                            && EmptyCheckUtil.hasText(title)) {
                        SubDigestFragment subDigestFragment =
                                SubDigestFragment.newInstance(category_id, title, false);
                        DummyFragmentContentActivity.launchWithFragment(context, subDigestFragment, title);
                    }
                    break;
                }
                case "task_alipay_dialog": {
                    // Launched from the application context with the raw data object, not from the
                    // caller's context.
                    AlipayRecommendDialogActivity.start(MyApplication.getContext(), data);
                    break;
                }
                case "task_video_share": {
                    // The whole data object is passed as a JSON string in the "jsonObject" extra,
                    // and the screen starts from topContext with FLAG_ACTIVITY_NEW_TASK.
                    Intent shareIntent = new Intent(topContext, ShareWechatActivity.class);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra("jsonObject", data.toString());
                    topContext.startActivity(shareIntent);
                    break;
                }
                case "alipay": {
                    // When Alipay is installed, its launch intent from the package manager is
                    // started after a short toast. Otherwise a toast is shown and the fixed web
                    // address is opened with ACTION_VIEW.
                    if (AlipayUtil.isAlipayInstalled(topContext)) {
                        ToastUtils.showShort("正在打开支付宝");
                        Intent launchIntent = topContext.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                        topContext.startActivity(launchIntent);
                    } else {
                        ToastUtil.showToast(topContext, "请先安装支付宝后注册领取红包");
                        Intent alipayIntent = new Intent();
                        alipayIntent.setData(Uri.parse("https://ds.alipay.com/?from=pc"));
                        alipayIntent.setAction(Intent.ACTION_VIEW);
                        topContext.startActivity(alipayIntent);
                    }
                    break;
                }
                case "task_dialog": {
                    // Copies the display fields with optString, so missing ones become empty
                    // strings. share_route and continue_route are required through getJSONObject;
                    // a missing one throws before the dialog activity is started from the
                    // application context.
                    NewUserTaskFinishDialogActivity.NewUserTaskFinishInfo taskInfo =
                            new NewUserTaskFinishDialogActivity.NewUserTaskFinishInfo();
                    taskInfo.title = data.optString("title");
                    taskInfo.image_url = data.optString("image_url");
                    taskInfo.task_name = data.optString("task_name");
                    taskInfo.task_state = data.optString("task_state");
                    taskInfo.money = data.optString("money");
                    taskInfo.money_desc = data.optString("money_desc");
                    taskInfo.share_icon_url = data.optString("share_icon_url");
                    taskInfo.continue_icon_url = data.optString("continue_icon_url");
                    taskInfo.share_route = data.getJSONObject("share_route");
                    taskInfo.continue_route = data.getJSONObject("continue_route");
                    NewUserTaskFinishDialogActivity.start(MyApplication.getContext(), taskInfo);
                    break;
                }
                case "thirdparty_share":
                    // Hands the raw data to shareToThirdParty, which finds the top activity on its
                    // own, so the passed context is not used here.
                    shareToThirdParty(data);
                    break;
                case "react": {
                    // An optional "param" object is stored as its JSON string under "param" in the
                    // launch options; without it the bundle is empty. The component name is also
                    // passed again as the last argument of launch.
                    String componentName = data.optString("name");
                    JSONObject param = data.optJSONObject("param");

                    Bundle bundle = new Bundle();
                    if (param != null) {
                        bundle.putString("param", param.toString());
                    }
                    RNDummyFragmentContentActivity.launch(topContext,
                            new ReactFragment.ReactFragmentBuilder(componentName)
                                    .setLaunchOptions(bundle)
                                    .build(), componentName);
                    break;
                }
                case "finish_rn_page": {
                    // Finishes the activity that ActivityRegistry holds under the given name.
                    String pageName = data.optString("name");
                    ActivityRegistry.INSTANCE.finishActivity(pageName);
                    break;
                }
                case "topic_content_detail": {
                    // FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts, since
                    // Android requires it when starting an activity from outside an Activity.
                    if(context != null) {
                        Intent detailIntent = new Intent(context, TopicDetailActivity.class);
                        detailIntent.putExtra("content_id", data.optString("content_id"));
                        if (!(context instanceof Activity)) {
                            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(detailIntent);
                    }
                    break;
                }
                case "topic_list": {
                    // The type extra defaults to "all"; the new-task flag follows the same
                    // non-Activity rule as the previous case.
                    Intent topicListIntent = new Intent(context, SelectTopicActivity.class);
                    topicListIntent.putExtra("type", data.optString("type","all"));
                    if(context != null && !(context instanceof Activity)) {
                        topicListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if(context != null)
                        context.startActivity(topicListIntent);
                    break;
                }
                default:
                    // Reached by every unmatched page, including the "none" default for a missing
                    // page; it runs an update check with ensureLatest(null, false).
                    UpdateManager manager = new UpdateManager(context);
                    manager.ensureLatest(null, false);
            }
        } catch (
                JSONException e) {
            // Catches only JSONException, such as a missing key read with getJSONObject or
            // getString. The trace is printed and the rest of that branch is skipped; nothing is
            // rethrown to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Shared launcher: new-task mode goes through PushHelper.openInNewTask, otherwise a plain
     * startActivity on the given context.
     */
    private void openActivity(Intent intent, Context context, boolean isNewTaskOfDefaultAct) {
        if (isNewTaskOfDefaultAct) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * A null code becomes request code 0. This path sets no push flag and no dm trace, unlike the
     * album and video route in jump.
     */
    public void jumpToVideo(Context context, String placeStr, Integer id, Integer code) {
        int requestCode = (code == null ? 0 : code);
        new VideoPlayWithCommentActivity_B.LaunchBuilder(context, placeStr, id).setRequestCode(requestCode).start();
    }

    /**
     * The same data object is deserialized twice: into a ShareObject that drives the share, and
     * into a RequestShareBody that is sent to the server. Known share types set the channel code
     * sent with the request; any other type keeps the channel already parsed from data.
     */
    public void shareToThirdParty(JSONObject data) {
        ShareObject shareObject = JsonUtils.fromJsonObject(data, ShareObject.class);
        switch (shareObject.share_type) {
            case "QQ":
                shareObject.channel = "6";
                break;
            case "QZone":
                shareObject.channel = "7";
                break;
            case "WX":
                shareObject.channel = "2";
                break;
            case "WXTimeline":
                shareObject.channel = "1";
                break;
        }

        // The share needs a live top activity; without one the method returns before any network
        // request or share.
        WeakReference<Activity> topActivityRef = ActManager.INS.getTopActivity();
        Activity topActivity = topActivityRef == null ? null : topActivityRef.get();
        if (topActivity == null) {
            return;
        }
        // ShareHelper is bound to the top activity and is used both for the immediate share and,
        // later, from the background task.
        final ShareHelper shareHelper = new ShareHelper(topActivity);
        final RequestShareBody shareBody = JsonUtils.fromJsonObject(data, RequestShareBody.class);

        // Without an id the share happens at once with no server call, and share_type is replaced
        // by "image" when picture_url has text and "normal" otherwise; for example, data with only
        // a picture_url shares as "image".
        if (!EmptyCheckUtil.hasText(shareObject.id)) {
            shareObject.share_type = EmptyCheckUtil.hasText(shareObject.picture_url) ? "image" : "normal";
            shareHelper.share(shareObject);

        } else {

            // Kept in a final local because the anonymous task declares its own field named
            // shareObject, which shadows the outer variable; the request reads its channel from
            // this copy.
            final ShareObject finalShareObject = shareObject;
            new AsyncTask() {
                // Set from the server response on the worker thread and read in onPostExecute on
                // the UI thread; it stays null if the body is missing or the call throws.
                ShareObject shareObject;

                @Override
                protected Object doInBackground(Object[] params) {
                    return requestShareInfo((String[]) params);
                }

                // Performs a blocking Retrofit execute, which is acceptable only because it runs
                // off the main thread. The response data is stored even when the state is not 200
                // or show_dialog is true; in those cases the logo, channel and mini-image steps
                // are skipped, but the object is still shared later. The method always returns
                // null.
                protected Integer requestShareInfo(String... params) {
                    //请求分享参数
                    Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(shareBody, finalShareObject.channel);
                    try {
                        Response<BaseResponse<ShareObject>> response = call.execute();
                        if (response.body() == null) {
                            return null;
                        }
                        shareObject = response.body().data;
                        if (response.body().state == 200 && !shareObject.show_dialog) {

                            // When the server sends a blank logo, the picture_url from the request
                            // body is used instead.
                            if (EmptyCheckUtil.isBlankText(shareObject.logo_url)
                                    && EmptyCheckUtil.hasText(shareBody.picture_url)) {
                                        shareObject.logo_url = shareBody.picture_url;
                            }

                            // Puts the channel mapped before the request back onto the server's
                            // object.
                            shareObject.channel = finalShareObject.channel;
                            // 本地缓存镜像路径
                            if(EmptyCheckUtil.hasText(shareObject.logo_url)) {
                                // The mini image path is the logo URL with "_mini.jpg" appended;
                                // for example, ".../a.png" becomes ".../a.png_mini.jpg".
                                // resolveCachedImage runs here on the worker thread.
                                final String miniPath = shareObject.logo_url + "_mini.jpg";
                                shareObject.mini_path = shareHelper.resolveCachedImage(
                                        shareObject.logo_url, miniPath
                                );
                            }
                        }
                    } catch (IOException e) {
                        // A failed request is only printed, and shareObject keeps whatever it
                        // already held, null when execute itself threw.
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Runs on the UI thread after the background work. The value passed is the
                    // null that requestShareInfo always returns, so only the shareObject field
                    // decides what happens next.
                    onShareInfoReady((Integer) o);
                }

                protected void onShareInfoReady(Integer intVal) {
                    // With no share details from the server, the share is dropped without notice
                    // to the user.
                    if (shareObject == null) {
                        return;
                    }
                    shareHelper.share(shareObject);
                }
            }.execute(new String[0]);
        }
    }
}
