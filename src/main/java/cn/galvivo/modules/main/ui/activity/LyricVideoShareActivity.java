/*
 * Shows a grid of share channels for a finished video and runs the share for the tapped channel. A
 * tap stores the channel and goes through startShareFlow: login first, then a bind-phone check on
 * the server until one passes, then dispatchChannel. For two channels, dispatchChannel first opens
 * a picker for friends or for posts and groups when no targets are chosen yet. A
 * SelectGroupOrUserPostEvent stores the chosen ids in the shared RequestShareBody and triggers
 * prepareAndShare, which builds the ShareObject off the main thread and hands it to ShareHelper.
 * EventBus also delivers VIP purchase and phone-binding success, which update the ad label and
 * skip the bind check.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CheckNeedBindPhone;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.FriendActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 分享短剧成品
 * */
public class LyricVideoShareActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private RecyclerView shareRecycler;
    private ShareAdapter shareAdapter;
    private List<TaskInfo> shareChannels;
    private Video video;
    private TextView vipAdText;
    /**
     * Carries the chosen user, post or group ids into ServerApi.shareVideo. The ids are cleared
     * after each share attempt, so the next tap starts with no selection.
     */
    private RequestShareBody shareRequest;
    /**
     * Set by the tapped grid item before startShareFlow runs. dispatchChannel and the share task
     * both read its state code.
     */
    private TaskInfo selectedChannel;
    private ShareHelper shareHelper;
    private boolean shareReady;
    /**
     * Starts true, so the first share asks the server whether a phone must be bound. It turns
     * false once the server says no or a BindPhoneSuccessEvent arrives, and later shares then skip
     * the request.
     */
    private boolean needBindCheck = true;

    /**
     * The Video goes in as a serializable extra under "video", which onCreate reads back.
     * noAnimate is passed through to PushHelper.
     */
    public static void launch(Context context, Video video, boolean noAnimate) {
        Intent intent = new Intent(context, LyricVideoShareActivity.class);
        intent.putExtra("video", video);
        PushHelper.startActivity(context, intent, noAnimate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_lyric);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        this.context = this;
        video = (Video) getIntent().getSerializableExtra("video");
        vipAdText = (TextView) findViewById(R.id.tv_close_ad);
        vipAdText.setOnClickListener(this);
        User user = ServerApi.getCurrentUser();
        // Any vip value other than "0" counts as a member; for example, "1" shows the ad-free text
        // right away.
        if (user != null && !user.getVip().equals("0")) {
            vipAdText.setText("已享受会员去广告特权");
        }
        setupShareList();
        // Registered at the end of onCreate and unregistered in onDestroy, so the VIP, selection
        // and bind events arrive only while the screen exists.
        EventBus.getDefault().register(this);
    }

    /**
     * Each TaskInfo holds a label, a drawable and the channel code that becomes
     * selectedChannel.state. The grid shows four per row in list order, so the eight entries fill
     * two rows.
     */
    private void setupShareList() {
        this.shareRequest = new RequestShareBody();
        this.shareChannels = new ArrayList<>();
        this.shareChannels.add(new TaskInfo("微信", R.drawable.selector_share_wechat, "2"));
        this.shareChannels.add(new TaskInfo("朋友圈", R.drawable.selector_share_wexin_fri, "1"));
        this.shareChannels.add(new TaskInfo("QQ", R.drawable.selector_share_qq, "6"));
        this.shareChannels.add(new TaskInfo("空间", R.drawable.selector_share_qzone, "7"));
        this.shareChannels.add(new TaskInfo("微博", R.drawable.selector_share_weibo, "4"));
        this.shareChannels.add(new TaskInfo("彩友圈", R.drawable.selector_share_caiyouquan, "15"));
        this.shareChannels.add(new TaskInfo("彩友", R.drawable.selector_share_caiyou, "16"));
        this.shareChannels.add(new TaskInfo("群组", R.drawable.selector_share_craw, "18"));

        shareRecycler = (RecyclerView) findViewById(R.id.share_recycler);
        shareRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        shareRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets 11dp, converted to pixels, both above and below.
                outRect.top = outRect.bottom = AppUtil.dp2px(11);
            }
        });
        shareAdapter = new ShareAdapter();
        shareRecycler.setAdapter(shareAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close_ad:
                VipCenterActivity.start(this, "new_video_share");
                break;
            case R.id.topBarLeftBtn:
                closeActivity();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        this.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent msg) {
        vipAdText.setText("已享受会员去广告特权");
    }

    private void startShareFlow() {
        // When not logged in, the login screen opens and the flow stops. The user must tap a
        // channel again afterwards.
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start10(context, true, false);
        } else if (needBindCheck) {
            // The dialog is dismissed on both response and failure. A null body or null data, or a
            // failure, ends the flow silently. A required binding opens BindPhoneActivity and
            // stops, so the share needs a new tap even after binding succeeds.
            final Dialog dialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
            RetrofitManager.getInstance().getApi().checkNeedBindPhone("video_share").enqueue(new Callback<BaseResponse<CheckNeedBindPhone>>() {
                @Override
                public void onResponse(Call<BaseResponse<CheckNeedBindPhone>> call, Response<BaseResponse<CheckNeedBindPhone>> response) {
                    AppUtil.safeDismiss(dialog);
                    if (response.body() != null && response.body().data != null) {
                        if (response.body().data.need_bind_phone) {
                            BindPhoneActivity.start(context, "video_share", false);
                        } else {
                            // Remembered for the life of this screen, so later taps go straight to
                            // dispatchChannel.
                            needBindCheck = false;
                            dispatchChannel();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<CheckNeedBindPhone>> call, Throwable t) {
                    AppUtil.safeDismiss(dialog);
                }
            });
        } else {
            dispatchChannel();
        }

    }

    /**
     * Channel "16" with no user ids opens FriendActivity, and channel "18" with neither post nor
     * group ids opens the post and group picker. Any other channel, or one whose ids are already
     * set, shares at once.
     */
    private void dispatchChannel() {
        if (selectedChannel.state.equals("16") && EmptyCheckUtil.isEmptyCollection(shareRequest.user_ids)) {
            Intent intent = new Intent(context, FriendActivity.class);
            intent.putExtra("byUserId", ServerApi.getCurrentUserId());
            intent.putExtra("topTitle", getString(R.string.my_friend));
            startActivity(intent);
        } else if (selectedChannel.state.equals("18") &&
                EmptyCheckUtil.isEmptyCollection(shareRequest.post_ids) &&
                EmptyCheckUtil.isEmptyCollection(shareRequest.group_ids)) {
            PostAndGroupActivity.launchShared(context, true, ServerApi.getCurrentUserId());
        } else {
            prepareAndShare();
        }
    }

    /**
     * Only the first non-empty list is used, checked in the order groups, posts, users. For
     * example, an event with both group and post ids sets only group_ids. An event whose lists are
     * all empty does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent selectGroupOrUserPostEvent) {
        if (EmptyCheckUtil.hasCollectionItems(selectGroupOrUserPostEvent.groupIds)) {
            this.shareRequest.group_ids = selectGroupOrUserPostEvent.groupIds;
            prepareAndShare();
        } else if (EmptyCheckUtil.hasCollectionItems(selectGroupOrUserPostEvent.postIds)) {
            this.shareRequest.post_ids = selectGroupOrUserPostEvent.postIds;
            prepareAndShare();
        } else if (EmptyCheckUtil.hasCollectionItems(selectGroupOrUserPostEvent.userIds)) {
            this.shareRequest.user_ids = selectGroupOrUserPostEvent.userIds;
            prepareAndShare();
        }
    }

    private void prepareAndShare() {
        // ShareHelper is created on the first share and reused afterwards.
        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
        }
        final Dialog dialog = AppUtil.showProgressDialog(context, "正在准备分享...");
        // The AsyncTask runs buildShareObject on the thread pool and onShareBuilt on the main
        // thread. The empty String array only satisfies the params signature.
        new AsyncTask() {
            private ShareObject shareObject;

            @Override
            protected Object doInBackground(Object[] params) {
                return buildShareObject((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onShareBuilt((Integer) result);
            }

            // Asks the server to create the share, then writes a compressed logo next to the
            // original. For example, logo /x/a.jpg becomes /x/a.jpg_mini.jpg. It also fills in
            // channel and type, and returns 1 on success or -1 when shareVideo returns null.
            protected Integer buildShareObject(String... params) {
                shareObject = ServerApi.shareVideo(video.getIdInServer(),
                        selectedChannel.state, true, true, true, null, shareRequest, null, "drama_video");
                if (shareObject != null) {
                    String compressedImagePath = video.getLogoPath() + "_mini.jpg";
                    shareHelper.cacheCompressedImage(video.getLogoPath(), compressedImagePath);
                    shareObject.mini_path = compressedImagePath;
                    shareObject.channel = selectedChannel.state;
                    shareObject.share_type = "normal";
                    return 1;
                } else {
                    return -1;
                }
            }

            protected void onShareBuilt(Integer result) {
                // Selections are cleared whether or not the share was built, so a failed attempt
                // also needs a new pick. Only result 1 continues to ShareHelper.share.
                shareRequest.post_ids = null;
                shareRequest.user_ids = null;
                shareRequest.group_ids = null;
                AppUtil.safeDismiss(dialog);
                if (result == 1) {
                    shareReady = true;
                    shareHelper.share(shareObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(BindPhoneSuccessEvent event) {
        // Once the phone is bound, later shares skip the server check.
        needBindCheck = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds each TaskInfo by reading the drawable from its size field and the label from its id
     * field.
     */
    private class ShareAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ShareViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ShareViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(context).inflate(R.layout.item_share, parent, false));
        }

        public void bindItem(ShareViewHolder holder, int position) {
            TaskInfo info = shareChannels.get(position);
            holder.setPosition(position);
            holder.logoView.setImageResource(info.size);
            holder.nameView.setText(info.id);
            // Every logo is put in its selected state.
            holder.logoView.setSelected(true);
        }

        @Override
        public int getItemCount() {
            return shareChannels.size();
        }
    }

    /**
     * Keeps the adapter position, refreshed on every bind, so a click picks the channel at that
     * index in shareChannels.
     */
    private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private ImageView logoView;
        private TextView nameView;

        public void setPosition(int position) {
            this.position = position;
        }

        public ShareViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            logoView = (ImageView) view.findViewById(R.id.share_logo);
            nameView = (TextView) view.findViewById(R.id.share_name);
        }

        @Override
        public void onClick(View v) {
            selectedChannel = shareChannels.get(position);
            startShareFlow();
        }
    }
}
