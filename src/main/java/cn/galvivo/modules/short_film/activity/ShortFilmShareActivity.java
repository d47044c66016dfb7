/*
 * Shows the finished short film's cover with a grid of share channels, and drives sharing from a
 * channel tap to the final share sheet. A tap (once logged in) goes through prepareShare, which
 * may first open the friend or post/group picker or ask whether to overwrite the server copy.
 * doShare then submits the slide in the background, and uploadFiles sends the video (unless
 * already uploaded) and the cover. When every file has finished, the slide is submitted again and
 * shareVideo fetches a ShareObject for ShareHelper. Picker results return through EventBus into
 * onSelectEvent, which fills requestBody and re-enters doShare; requestBody, selectedChannel and
 * progressDialog are shared by all these steps.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.short_film.event.FinishShortFilmEvent;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.FriendActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShortFilmShareActivity extends BaseActivity {

    /**
     * Read from the "video" intent extra; initViews dereferences it right away, so the extra must
     * be present.
     */
    private Video video;
    /**
     * Recipients for the in-app channels; at most one of group_ids, post_ids or user_ids is set
     * per pick, and all three are cleared after each shareVideo attempt.
     */
    private RequestShareBody requestBody;
    private List<TaskInfo> shareChannels;
    /**
     * Set on every grid tap before prepareShare runs; its state string is the channel code sent to
     * the server and tested for "16" and "18".
     */
    private TaskInfo selectedChannel;
    private ShareHelper shareHandler;

    private TextView completeView;
    private ImageView logoView;
    private TextView descView;
    private RecyclerView recyclerView;
    private ShareAdapter shareAdapter;
    private int videoProgress; //视频进度
    private int coverProgress; //封面进度
    private LoadingDialog progressDialog;
    /**
     * Reset at the start of each uploadFiles run and compared with the number of files queued, so
     * it reaches the target only when every file of that run succeeds.
     */
    private int uploadCount = 0; //分享时候会上传视频和封面，记录完成数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_film_share);
        CloudLogUtil.INSTANCE.writeLine("ShortFilmShareActivity onCreate");
        // Must stay paired with the unregister in onDestroy; without it the picker's
        // SelectGroupOrUserPostEvent never reaches onSelectEvent.
        EventBus.getDefault().register(this);
        AppUtil.keepScreenOn(this);
        video = (Video) getIntent().getSerializableExtra("video");
        shareHandler = new ShareHelper(this);

        initViews();
    }

    private void initViews() {
        completeView = (TextView) findViewById(R.id.tv_complate);
        logoView = (ImageView) findViewById(R.id.iv_pic);
        descView = (TextView) findViewById(R.id.tv_desc);
        recyclerView = (RecyclerView) findViewById(R.id.rcv_list);
        // The cover path is stored relative to AppConfig.rootDir and is decoded at full size on
        // the main thread.
        logoView.setBackground(new BitmapDrawable(BitmapFactory.decodeFile(AppConfig.rootDir + video.getLogoPath())));
        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists the video, posts FinishShortFilmEvent for its subscribers, opens the
                // local/draft list and closes this screen.
                saveAndFinish();
                StatUtils.recordEvent(20239);
            }
        });
        initShareChannels();
    }

    private void saveAndFinish() {
        VideoDao.getInstance().createOrUpdateVideo(video);
        EventBus.getDefault().post(new FinishShortFilmEvent(""));
        LocalAndDraftActivity.start(activity, false);
        finish();
    }

    private void initShareChannels() {
        requestBody = new RequestShareBody();
        shareChannels = new ArrayList<>();
        // Each entry is label, icon selector and channel code; the adapter shows id as the label,
        // size as the icon and uses state as the code, so list order is grid order.
        shareChannels.add(new TaskInfo("微信", R.drawable.selector_share_wechat, "2"));
        shareChannels.add(new TaskInfo("朋友圈", R.drawable.selector_share_wexin_fri, "1"));
        shareChannels.add(new TaskInfo("QQ", R.drawable.selector_share_qq, "6"));
        shareChannels.add(new TaskInfo("空间", R.drawable.selector_share_qzone, "7"));
        shareChannels.add(new TaskInfo("微博", R.drawable.selector_share_weibo, "4"));
        shareChannels.add(new TaskInfo("彩友圈", R.drawable.selector_share_caiyouquan, "15"));
        shareChannels.add(new TaskInfo("彩友", R.drawable.selector_share_caiyou, "16"));
        shareChannels.add(new TaskInfo("群组", R.drawable.selector_share_craw, "18"));

        // Four columns, so the eight channels fill two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        shareAdapter = new ShareAdapter();
        recyclerView.setAdapter(shareAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int padding = AppUtil.dp2px(11);
                // Only vertical gaps of 11dp above and below each cell are added; horizontal
                // placement is left to the grid.
                outRect.top = outRect.bottom = padding;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent event) {
        // Group ids win over post ids, which win over user ids; an event with all three empty does
        // nothing. This path calls doShare directly, so no overwrite prompt is shown for
        // picker-based shares.
        if (EmptyCheckUtil.hasCollectionItems(event.groupIds)) {
            requestBody.group_ids = event.groupIds;
            doShare();
        } else if (EmptyCheckUtil.hasCollectionItems(event.postIds)) {
            requestBody.post_ids = event.postIds;
            doShare();
        } else if (EmptyCheckUtil.hasCollectionItems(event.userIds)) {
            requestBody.user_ids = event.userIds;
            doShare();
        }
    }

    private void prepareShare() {
        CloudLogUtil.INSTANCE.writeLine("ShortFilmShareActivity prepareShare");
        // Channel 16 without user ids opens the friend picker instead of sharing; the pick comes
        // back as an event to onSelectEvent, and since the ids are cleared after each share the
        // picker opens again on the next tap.
        if (selectedChannel.state.equals("16") && EmptyCheckUtil.isEmptyCollection(requestBody.user_ids)) {
            Intent intent = new Intent(activity, FriendActivity.class);
            intent.putExtra("byUserId", ServerApi.getCurrentUserId());
            intent.putExtra("topTitle", getString(R.string.my_friend));
            startActivity(intent);
        } else if (selectedChannel.state.equals("18") && EmptyCheckUtil.isEmptyCollection(requestBody.post_ids)
                && EmptyCheckUtil.isEmptyCollection(requestBody.group_ids)) {
            PostAndGroupActivity.launchShared(activity, true, ServerApi.getCurrentUserId());
        } else if (video.getIdInServer() != null) {//说明有idInServer,弹框是否覆盖原作品
            MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setContentText("是否覆盖原作品？");
            messageDialog.show();
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    doShare();
                }

                @Override
                public void onNegative() {
                    // Declining the overwrite clears the local id, server id and slide code, which
                    // the existing comment marks as creating a new work.
                    video.setId(null); // 把ID设置为空，代表是新建
                    video.setIdInServer(null);
                    video.setSlideCode(null);
                    doShare();
                }
            });
        } else {
            doShare();
        }
    }

    private void doShare() {
        CloudLogUtil.INSTANCE.writeLine("ShortFilmShareActivity doShare");
        // Kept in the field because uploadFiles and shareVideo update and reuse the same dialog.
        progressDialog = AppUtil.showProgressDialog(activity, "正在提交视频...");
        new AsyncTask<String, Long, Integer>() {
            private String errorMessage;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // Files are uploaded only when submitSlide returns true; a false result just
                    // closes the dialog with no message, and the returned -1 is never used.
                    if (ServerApi.submitSlide(video)) {
                        // Runs on this background thread, which is why uploadFiles posts every UI
                        // change to the main handler.
                        uploadFiles();
                    }
                } catch (ServerInterfaceException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                AppUtil.safeDismiss(progressDialog);
                if (EmptyCheckUtil.hasText(errorMessage)) {
                    ToastUtil.showToast(activity, errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void uploadFiles() {
        // Recreates the dialog if it is null and sets the message according to whether the video
        // still needs uploading.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = AppUtil.showProgressDialog(activity, "");
                }
                if (video.getUploaded() == false) {
                    progressDialog.setMessage("正在上传视频和封面");
                } else {
                    progressDialog.setMessage("正在上传封面");
                }
            }
        });
        /*上传视频和封面*/
        videoProgress = 0; //防止循环将之前的进度加上
        coverProgress = 0;
        List<UploadFile> files = new ArrayList<>();
        uploadCount = 0;
        // video是否已经上传过
        if (video.getUploaded() == false) {
            UploadFile videoFile = new UploadFile(MyApplication.getResString(R.string.video), video.getMp4Path(), UploadActivity.FILE_TYPE.sp);
            files.add(videoFile);
        }

        //上传封面
        UploadFile coverFile = new UploadFile(MyApplication.getResString(R.string.cover_photo), video.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
        files.add(coverFile);
        // Upload signatures are requested for the whole list at once; if that fails nothing is
        // uploaded and a toast is shown.
        if (ServerApi.requestUploadSignsWithPosition(files, video.getStorage())) {
            for (final UploadFile file : files) {
                CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(final int progress) {
                        if (progressDialog == null) return;
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // With two files, index 0 is the video weighted 0.8 and the cover
                                // 0.2; for example video at 50 and cover at 100 give 40 + 20 = 60.
                                // With only the cover, its raw progress is shown.
                                if (files.size() > 1) {
                                    if (files.indexOf(file) == 0) {
                                        videoProgress = (int) ((progress) * 0.8); //视频占80%，计入最终进度
                                    } else {
                                        coverProgress = (int) ((progress) * 0.2); //封面占20%，计入最终进度
                                    }
                                    progressDialog.setProgress(videoProgress + coverProgress);
                                } else {
                                    progressDialog.setProgress(progress);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            // Counts successes across both listeners; when it equals the list size
                            // the video is marked uploaded, saved, submitted again, and shareVideo
                            // is posted to the main thread.
                            uploadCount++;
                            if (uploadCount == files.size()) {//所有文件上传成功
                                video.setUploaded(true);
                                VideoDao.getInstance().createOrUpdateVideo(video);
                                try {
                                    // Its return value is ignored; if it throws, the exception is
                                    // only logged and shareVideo is not reached.
                                    ServerApi.submitSlide(video);
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            shareVideo();
                                        }
                                    });
                                } catch (ServerInterfaceException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A failed file closes the dialog and asks for a retry; uploadCount
                            // then cannot reach the list size in this run, so sharing does not
                            // start.
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(progressDialog);
                                    ToastUtil.showToast(activity, "上传失败，请重试");
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } else {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                    ToastUtil.showToast(activity, "上传获取签名失败");
                }
            });
        }
    }

    public void shareVideo() {
        // Reuses a dialog that is still showing, otherwise opens a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("正在准备分享...");
        } else {
            progressDialog = AppUtil.showProgressDialog(activity, "正在准备分享...");
        }
        new AsyncTask<String, Integer, Integer>() {
            private ShareObject shareObject;

            @Override
            protected Integer doInBackground(String... params) {
                // Asks the server for share content using the server id, the channel code, the
                // picked recipients in requestBody and the "film" type; a null result means the
                // share is dropped.
                shareObject = ServerApi.shareVideo(
                        video.getIdInServer()
                        , selectedChannel.state
                        , true
                        , true
                        , true
                        , null
                        , requestBody
                        , null
                        , "film");
                if (shareObject != null) {
                    // The compressed copy is written next to the cover, e.g. "x.jpg" becomes
                    // "x.jpg_mini.jpg", and its path is placed in the share object.
                    String shareImagePath = video.getLogoPath() + "_mini.jpg";// 对原来的压缩一次，尺寸小
                    shareHandler.cacheCompressedImage(video.getLogoPath(), shareImagePath);
                    shareObject.mini_path = shareImagePath;
                    shareObject.channel = selectedChannel.state;
                    shareObject.share_type = "normal";
                    return 1;
                } else {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Recipients are cleared whether the request succeeded or not, so channels 16 and
                // 18 ask for a fresh pick next time.
                requestBody.post_ids = null;
                requestBody.user_ids = null;
                requestBody.group_ids = null;
                AppUtil.safeDismiss(progressDialog); //准备分享过程dismiss弹窗
                if (integer == 1) {
                    shareHandler.share(shareObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Back presses are ignored, which leaves the complete button as the way out shown here.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Holds the icon and label of one share channel cell.
     */
    private class ShareViewHolder extends RecyclerView.ViewHolder {

        private ImageView logoImage;
        private TextView nameText;

        public ShareViewHolder(View itemView) {
            super(itemView);
            logoImage = (ImageView) itemView.findViewById(R.id.share_logo);
            nameText = (TextView) itemView.findViewById(R.id.share_name);
        }
    }

    /**
     * Binds shareChannels to the grid, one cell per channel.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(ShortFilmShareActivity.this).inflate(R.layout.item_share, parent, false));
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position) {
            final TaskInfo info = shareChannels.get(position);
            holder.logoImage.setImageResource(info.size);
            holder.nameText.setText(info.id);
            // Forces the selector drawable into its selected state, so the highlighted icon is
            // always shown.
            holder.logoImage.setSelected(true);
            holder.logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedChannel = info;
                    // Logged-out users go to login instead, and selectedChannel keeps the tapped
                    // channel; the stat event carries the channel code.
                    if (ServerApi.isLoggedIn()) {
                        prepareShare();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("channel", selectedChannel.state);
                        StatUtils.recordEventWithParams(
                                20240,
                                params);
                    } else {
                        RegisterAndLoginActivity.start(ShortFilmShareActivity.this, true, false);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return shareChannels.size();
        }
    }
}
