/*
 * Activity that previews a video and offers to share it. onCreate parses the "jsonObject" intent
 * extra into a Video plus a share icon URL and a share type, then binds the preview player. The
 * share button maps the share type to a channel code and runs an AsyncTask that requests a
 * ShareObject from the server. The result code then selects the action: 1 shares directly and
 * finishes, 2 shows the server's dialog, 3 opens phone binding, and anything else may show the
 * server's error message. The lifecycle overrides pass resume, stop and destroy on to the player.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ShareWechatActivity extends BaseActivity {

    private JSONObject jsonObject;
    private Video video;
    private ColorvPlayView playView;
    private TextView titleView;
    private ImageView shareButton;
    /**
     * shareIconUrl and shareType are set as a side effect of parseVideo, so they stay null until
     * it has run.
     */
    private String shareIconUrl;
    private String shareType;

    private Video parseVideo(JSONObject jData) {
        Video video = new Video();
        // The "id" value must be a numeric string. Integer.valueOf throws on an empty or
        // non-numeric value.
        video.setIdInServer(Integer.valueOf(jData.optString("id")));
        video.setSlideCode(jData.optString("code"));
        video.setName(jData.optString("name"));
        video.setRace(jData.optString("race"));
        video.setMp4Width(jData.optInt("mp4_width"));
        video.setMp4Url(jData.optString("mp4_url"));
        video.setMp4Height(jData.optInt("mp4_height"));
        video.setLogoUrl(jData.optString("logo_url"));
        // Every video built here gets the fixed category id "recommend".
        video.setCatId("recommend");
        shareIconUrl = jData.optString("share_icon_url");
        shareType = jData.optString("share_type");
        return video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_video_wechat_dialog);
        String json = getIntent().getStringExtra("jsonObject");
        // A parse failure is only logged. The extra is expected to carry the video JSON.
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            DebugLog.debug(e.getMessage());
        }
        video = parseVideo(jsonObject);
        titleView = findViewById(R.id.tv_title);
        shareButton = findViewById(R.id.iv_share_go);
        ImageLoader.loadImage(this, shareIconUrl, R.mipmap.share_video_to_wechat, shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToChannel(video.getIdInServer());
            }
        });
        playView = findViewById(R.id.play_view);

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setText(video.getName());
        // The player is built with autoplay off and a fixed 270dp width converted to pixels. Every
        // playback callback is left empty.
        playView.setAutoPlay(false);
        playView.setWidth(AppUtil.dp2px(270));
        playView.bindSlide(video, new ColorvPlayView.PlayCallback() {
            @Override
            public void onFullScreenChanged(boolean fullscreen) {

            }

            @Override
            public void onCompactChanged(boolean compact) {

            }

            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoEnd() {

            }

            @Override
            public void onMoreClick() {

            }
        });
        // Hides the player's landscape icon.
        playView.setShowLandIcon(false);


    }

    @Override protected void onResume() {
    super.onResume();
    if (playView != null) {
      playView.resumePlayback();
    }
  }

    @Override protected void onStop() {
    super.onStop();
    if (playView != null) {
      playView.pauseForHost();
    }
  }

    @Override protected void onDestroy() {
    super.onDestroy();
    if (playView != null) {
      playView.releasePlayer();
    }
  }

    /**
     * Applies a custom exit animation. The close icon goes through this method too, so it animates
     * the same way.
     */
    @Override public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_stay, R.anim.recommend_close_animtion);
  }

    private void shareToChannel(int id) {
        String channel;
        // A missing share_type comes back from optString as an empty string, never null, so it
        // reaches the default case and gets channel "1", the same code as "WXTimeline".
        switch (shareType) {
            case "WX":
                channel = "2";
                break;
            case "WXTimeline":
                channel = "1";
                break;
            case "QQ":
                channel = "6";
                break;
            case "QZone":
                channel = "7";
                break;
            default:
                channel = "1";
                break;
        }
        shareVideo("" + id, channel, this);
    }

    /**
     * onPreExecute runs on the UI thread: it builds the request body with kind "video" and place
     * "task_video_share", then shows the progress dialog. doInBackground makes the synchronous
     * network call, and onPostExecute acts on the returned code on the UI thread.
     */
    public void shareVideo(final String id, final String channel, final Context context) {

        new AsyncTask<String, String, Integer>() {

            RequestShareBody requestBody;
            ShareHelper shareHelper;
            Dialog progressDialog;
            private String errorMsg;
            private ShareObject shareObject;

            @Override
            protected void onPreExecute() {
                requestBody = new RequestShareBody();
                requestBody.id = id;
                requestBody.kind = "video";
                requestBody.channel = channel;
                requestBody.place = "task_video_share";
                // The context must be an Activity, because it is cast for ShareHelper.
                shareHelper = new ShareHelper((Activity) context);
                progressDialog = AppUtil.showProgressDialog(context, "准备分享");
            }

            @Override
            protected Integer doInBackground(String... strings) {
                return requestShare(strings);
            }

            @Override
            protected void onPostExecute(Integer res) {
                handleResult(res);
            }

            protected Integer requestShare(String... strings) {
                // The channel is sent twice, once in the body and once as a separate call
                // argument.
                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(requestBody, channel);
                Response<BaseResponse<ShareObject>> response;
                try {
                    response = call.execute();
                    // The checks run in order. A missing body or missing data gives -1.
                    // need_bind_phone is tested before state, so it yields 3 whatever the state
                    // is. With state 200, show_dialog picks 2 and otherwise 1. Any other state
                    // gives -1 and keeps the server's error_msg.
                    if (response.body() == null) return -1;
                    if (response.body().data != null) {
                        shareObject = response.body().data;
                    } else return -1;
                    if (shareObject.need_bind_phone) { // 需要绑定手机
                        return 3;
                    } else if (response.body().state == 200) {

                        if (!shareObject.show_dialog) {
                            // A blank logo_url falls back to the request's picture_url when that
                            // one has text.
                            if (EmptyCheckUtil.isBlankText(shareObject.logo_url) && EmptyCheckUtil.hasText(requestBody.picture_url)) {
                                shareObject.logo_url = requestBody.picture_url;
                            }
                            shareObject.channel = channel;
                            if (EmptyCheckUtil.hasText(shareObject.logo_url)) {
                                // 对logo_url进行二次处理，得到本地缩略图路径
                                String local_file = shareObject.logo_url + "_mini.jpg";
                                local_file = shareHelper.resolveCachedImage(shareObject.logo_url, local_file);
                                shareObject.mini_path = local_file;
                            }
                            return 1;// 直接分享
                        } else {
                            return 2; // 显示对话框
                        }
                    } else {
                        errorMsg = shareObject.error_msg;
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            protected void handleResult(Integer res) {
                AppUtil.safeDismiss(progressDialog);
                if (res.intValue() == 1) {
                    // The activity finishes before ShareHelper.share is called, which still works
                    // because it holds the Activity reference it was given.
                    finish();
                    shareHelper.share(shareObject);
                } else if (res.intValue() == 2) {
                    showShareResultDialog(context, shareObject);
                } else if (res.intValue() == 3) { // 需要绑定手机
                    BindPhoneActivity.start(context, "common_share", false);
                } else {
                    // Failures without a server message close the progress dialog silently.
                    if (EmptyCheckUtil.hasText(errorMsg)) {
                        ToastUtil.showToast(context, errorMsg);
                    }
                }
            }

        }.execute();
    }

    /**
     * 显示服务端返回的提示对话框
     */
    private void showShareResultDialog(final Context context, final ShareObject shareObject) {
        // Shows the server-supplied dialog text and button labels, and the dialog cannot be
        // dismissed with back. The positive button jumps to the ShareObject's route, and the
        // negative button does nothing further. The listener is attached after show().
        MessageDialog dialog = new MessageDialog(context);
        dialog.setContentText(shareObject.dialog_title);
        dialog.setLeftText(shareObject.dialog_left_text);
        dialog.setRightText(shareObject.dialog_right_text);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                UnifyJumpHandler.INS.jump(context, shareObject.route, false);
            }

            @Override
            public void onNegative() {
            }
        });
    }

}
