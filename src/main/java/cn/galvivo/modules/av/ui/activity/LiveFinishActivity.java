/*
 * Shows the screen after a live broadcast ends, with one layout for the host and another for a
 * viewer. onCreate takes a LiveFinishDataBean from the "data" extra or copies the static fields of
 * CurLiveInfo into a new one, loads the room logo as the background, then branches on is_host. The
 * host branch fetches end-of-live statistics for the room and offers share buttons when a share
 * URL exists. The viewer branch shows a follow button driven by the follow state in MySelfInfo and
 * fills a grid of recommended rooms from the server. Both network loads answer through
 * asynchronous callbacks that write into views found during setup, so each setup method assigns
 * those views before it sends its request.
 */
package cn.galvivo.modules.av.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveEndInfo;
import cn.galvivo.modules.av.model.bean.LiveFinishRecommendInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.TextureView;
import cn.galvivo.ui.view.BitmapRenderer;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveFinishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Never null after onCreate: it is either the passed extra or a copy of CurLiveInfo, and every
     * click handler and request reads it.
     */
    private LiveFinishDataBean dataBean;
    /**
     * Assigned only in the viewer branch; updateFollowButton and the follow click both depend on
     * it.
     */
    private TextView followButton;
    /**
     * Created on the first follow click and reused for later clicks.
     */
    private FollowTask followHelper;

    /**
     * Host-branch statistic views, assigned in setupHostView before loadLiveEndInfo so its
     * callback can fill them.
     */
    private TextView hostDescView, liveLengthView, giftCountView, followersCountView, sharesCountView;
    private GridView recommendGrid;
    private RecommendAdapter recommendAdapter;
    /**
     * Replaced as a whole by the server list in loadRecommendations; the adapter reads this field
     * directly instead of holding a copy, so notifyDataSetChanged is enough to show new data.
     */
    private List<LiveFinishRecommendInfo.RecommendItem> recommendItems;
    /**
     * Assigned only in the viewer branch; the recommendation callback scrolls it back to the top.
     */
    private ScrollView scrollView;


    /**
     * Starts the screen without a "data" extra, so onCreate falls back to the values in
     * CurLiveInfo.
     */
    public static void start(Context context) {

        context.startActivity(new Intent(context, LiveFinishActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_finish);

        Intent intent = getIntent();
        // A caller may pass a prepared bean under "data"; when it is absent, the current values of
        // CurLiveInfo are copied once into a new bean.
        dataBean = (LiveFinishDataBean) intent.getSerializableExtra("data");
        if (dataBean == null) {
            dataBean = new LiveFinishDataBean();
            dataBean.is_host = CurLiveInfo.is_host;
            dataBean.hostAvatar = CurLiveInfo.hostAvatar;
            dataBean.hostID = CurLiveInfo.hostID;
            dataBean.hostName = CurLiveInfo.hostName;
            dataBean.logoPath = CurLiveInfo.logoPath;
            dataBean.room_diamonds = CurLiveInfo.room_diamonds;
            dataBean.room_id = CurLiveInfo.room_id;
            dataBean.shareUrl = CurLiveInfo.shareUrl;
            dataBean.watchCount = CurLiveInfo.watchCount;
        }
        // The background is set up for both roles before the role-specific layout is chosen.
        setupBackground();
        if (dataBean.is_host) {
            setupHostView();
        } else {
            setupViewerView();
        }
    }

    /**
     * 设置主播视图
     */
    private void setupHostView() {

        // The layout holds both boxes; this branch hides the viewer box and shows the host box.
        findViewById(R.id.viewer_box).setVisibility(View.GONE);
        findViewById(R.id.host_box).setVisibility(View.VISIBLE);

        ImageView hostIcon = (ImageView) findViewById(R.id.host_icon);
        ImageLoader.loadImageAuto(this, dataBean.hostAvatar, R.mipmap.mine_unlogin, hostIcon);

        TextView userName = (TextView) findViewById(R.id.user_name);
        userName.setText(dataBean.hostName);

        TextView watchCountView = (TextView) findViewById(R.id.watch_count);
        TextView cmCountView = (TextView) findViewById(R.id.cm_count);
        watchCountView.setText("" + dataBean.watchCount);
        cmCountView.setText("" + dataBean.room_diamonds);

        // These views must be assigned before loadLiveEndInfo runs, since its callback writes into
        // them.
        hostDescView = (TextView) findViewById(R.id.host_desc);
        liveLengthView = (TextView) findViewById(R.id.live_length);
        giftCountView = (TextView) findViewById(R.id.gift_add_count);
        followersCountView = (TextView) findViewById(R.id.followers_add_count);
        sharesCountView = (TextView) findViewById(R.id.shares_add_count);

        findViewById(R.id.host_return_home).setOnClickListener(this);

        View shareBox = findViewById(R.id.share_box);
        // The share buttons get listeners only when a share URL is present; otherwise the whole
        // share box is hidden and no share request can start.
        if (EmptyCheckUtil.hasText(dataBean.shareUrl)) {
            shareBox.setVisibility(View.VISIBLE);
            findViewById(R.id.wechat).setOnClickListener(this);
            findViewById(R.id.qq).setOnClickListener(this);
            findViewById(R.id.pengyouquan).setOnClickListener(this);
            findViewById(R.id.qzone).setOnClickListener(this);
        } else {
            shareBox.setVisibility(View.GONE);
        }
        loadLiveEndInfo();
    }

    /**
     * 设置观众视图
     */
    private void setupViewerView() {

        // viewer_box is kept as a ScrollView so the recommendation callback can scroll it to the
        // top once the grid has rows.
        scrollView = (ScrollView) findViewById(R.id.viewer_box);
        findViewById(R.id.viewer_box).setVisibility(View.VISIBLE);
        findViewById(R.id.host_box).setVisibility(View.GONE);

        ImageView hostIcon = (ImageView) findViewById(R.id.viewer_host_icon);
        ImageLoader.loadImageAuto(this, dataBean.hostAvatar, R.mipmap.mine_unlogin, hostIcon);

        TextView userName = (TextView) findViewById(R.id.viewer_user_name);
        userName.setText(dataBean.hostName);

        // The button's visibility comes from the stored follow state before its click handler is
        // attached.
        this.followButton = (TextView) this.findViewById(R.id.follow);
        this.updateFollowButton();
        this.followButton.setOnClickListener(this);

        TextView watchCountView = (TextView) findViewById(R.id.viewer_watch_count);
        TextView cmCountView = (TextView) findViewById(R.id.viewer_cm_count);
        watchCountView.setText("" + dataBean.watchCount);
        cmCountView.setText("" + dataBean.room_diamonds);

        findViewById(R.id.viewer_go_user_detail).setOnClickListener(this);
        findViewById(R.id.viewer_return_home).setOnClickListener(this);

        recommendGrid = (GridView) findViewById(R.id.recommend_grid_view);
        // Starts empty, so the adapter reports zero items until the request returns.
        recommendItems = new ArrayList<>();
        recommendAdapter = new RecommendAdapter(this);
        recommendGrid.setAdapter(recommendAdapter);

        loadRecommendations();
    }

    private void updateFollowButton() {
        // A follow state of 0 shows the button with the follow label; any other value hides it.
        if (MySelfInfo.getInstance().getFollowState() == 0) {
            this.followButton.setVisibility(View.VISIBLE);
            this.followButton.setText(MyApplication.getAppString(R.string.follow));
        } else {
            this.followButton.setVisibility(View.GONE);
        }
    }

    /**
     * 请求推荐
     */
    private void loadRecommendations() {

        // On success the list field is replaced and the adapter refreshed; the item click listener
        // is attached only at that point, so taps cannot reach an empty list. Failures are ignored
        // and leave the grid empty.
        RetrofitManager.getInstance().getApi().getLiveFinishRecommend().enqueue(new Callback<BaseResponse<LiveFinishRecommendInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveFinishRecommendInfo>> call, Response<BaseResponse<LiveFinishRecommendInfo>> response) {

                if (response != null && response.body() != null && response.body().data != null) {
                    recommendItems = response.body().data.recommend_items;
                    recommendAdapter.notifyDataSetChanged();
                    recommendGrid.setOnItemClickListener(new RecommendClickListener());
                    // Scrolls the viewer box back to its top once the grid has its new rows.
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveFinishRecommendInfo>> call, Throwable t) {
            }
        });
    }

    /**
     * 请求直播结束后数据信息
     */
    private void loadLiveEndInfo() {

        // room_id is an int sent as its decimal string, e.g. 1024 becomes "1024". Each statistic
        // is shown as the server's text; a failed or empty response leaves the views as laid out.
        RetrofitManager.getInstance().getApi().getLiveEndInfo("" + dataBean.room_id).enqueue(new Callback<BaseResponse<LiveEndInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveEndInfo>> call, Response<BaseResponse<LiveEndInfo>> response) {

                if (response != null && response.body() != null && response.body().data != null) {
                    LiveEndInfo data = response.body().data;
                    hostDescView.setText(data.experience_desc);
                    liveLengthView.setText(data.duration);
                    giftCountView.setText(data.gift);
                    followersCountView.setText(data.follower);
                    sharesCountView.setText(data.share);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveEndInfo>> call, Throwable t) {
            }
        });
    }

    private void setupBackground() {

        // The view and the renderer are final so the Glide callback below can reach them.
        final TextureView textureView = (TextureView) findViewById(R.id.backgroud_image);

        // The renderer is configured and attached before any bitmap exists; the texture view draws
        // with it first and renders again once the bitmap arrives.
        final BitmapRenderer bitmapRenderer = new BitmapRenderer();
        bitmapRenderer.backgroundColor = Color.parseColor("#4d000000");
        bitmapRenderer.fitMode = 2;

        textureView.setRenderer(bitmapRenderer);

        // The logo path is resolved under AppConfig.getUserRootDir(). When the bitmap is ready,
        // the callback hands it to the renderer and asks the texture view to render again.
        Glide.with(this)
                .load(AppConfig.getUserRootDir() + dataBean.logoPath)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        bitmapRenderer.setBitmap(bitmap);
                        textureView.requestRender();
                    }
                });
    }

    @Override
    public void onClick(View v) {

        // One handler serves the clickable views of both layouts; views of the branch that was not
        // set up never get this listener.
        switch (v.getId()) {
            case R.id.host_return_home:
                finish();
                break;
            case R.id.viewer_return_home:
                finish();
                break;
            case R.id.wechat:
                // Each share button passes its own channel code to share(), which sends it to the
                // server as given.
                share("2");
                break;
            case R.id.qq:
                share("6");
                break;
            case R.id.pengyouquan:
                share("1");
                break;
            case R.id.qzone:
                share("7");
                break;
            case R.id.follow:
                if (null == this.followHelper) this.followHelper = new FollowTask();
                // follow is called with the current state; the callback stores the state it
                // receives and refreshes the button, while onError leaves both unchanged.
                this.followHelper.follow("live_finish", this.dataBean.hostID, MySelfInfo.getInstance().getFollowState(), new FollowTask.FollowCallback() {

                    @Override
                    public void onResult(Integer state) {
                        MySelfInfo.getInstance().setFollowState(state);
                        LiveFinishActivity.this.updateFollowButton();
                    }

                    @Override
                    public void onError() {

                    }
                });
                break;
            case R.id.viewer_go_user_detail:
                Intent intent = new Intent(this, NewUserDetailFontActivity.class);
                // The host id string is converted to an integer for the user screen, and finish()
                // then removes this screen from the back stack.
                intent.putExtra("user_id", ChatOpener.stringToInteger(this.dataBean.hostID));
                this.startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Reads the activity's recommendItems field at call time, so it sees whatever list
     * loadRecommendations assigned; it keeps no data of its own.
     */
    private class RecommendAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;

        public RecommendAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {

            // An absent or empty list gives a count of 0.
            if (EmptyCheckUtil.hasCollectionItems(recommendItems)) {
                return recommendItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return recommendItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as item ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated once and reused by the grid; the holder kept in the view's tag
            // saves repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_live_finish_recommend, parent, false);
            }
            if (recommendItems == null) {
                return null;
            }

            RecommendItemHolder itemHolder = (RecommendItemHolder) convertView.getTag();

            if (itemHolder == null) {
                itemHolder = new RecommendItemHolder();
                itemHolder.coverImage = (ImageView) convertView.findViewById(R.id.content_view);
                itemHolder.watcherCountText = (TextView) convertView.findViewById(R.id.watcher_number_textview);
                itemHolder.hostIcon = (ImageView) convertView.findViewById(R.id.host_icon);
                itemHolder.hostNameText = (TextView) convertView.findViewById(R.id.host_name);
                convertView.setTag(itemHolder);
            }

            // The cover and description are set for every row, so a reused view never keeps
            // another item's cover or text.
            ImageLoader.loadImageDirect(LiveFinishActivity.this, recommendItems.get(position).logo_url, 0, itemHolder.coverImage);
            itemHolder.watcherCountText.setText(recommendItems.get(position).desc_text);

            LiveFinishRecommendInfo.User user = recommendItems.get(position).user;
            if (user != null) {
                ImageLoader.loadImageAuto(LiveFinishActivity.this, user.icon, R.mipmap.mine_unlogin, itemHolder.hostIcon);
                itemHolder.hostNameText.setText(user.name);
            }

            return convertView;
        }

        private class RecommendItemHolder {
            ImageView coverImage;
            TextView watcherCountText;
            ImageView hostIcon;
            TextView hostNameText;
        }
    }

    /**
     * Attached only after recommendations arrive; the tapped item's route goes to the unified jump
     * handler and this screen then closes.
     */
    private class RecommendClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            UnifyJumpHandler.INS.jump(LiveFinishActivity.this, recommendItems.get(position).route, true);
            LiveFinishActivity.this.finish();
        }
    }

    /**
     * Runs the share request off the main thread: a progress dialog opens first, requestShare
     * calls the server synchronously in the background, and showResult closes the dialog and
     * either shares or shows the server's error text.
     */
    private void share(final String channel) {

        new AsyncTask() {

            private Dialog progressDialog;
            private ShareHelper shareHelper;
            private ShareObject shareObject;
            private String errorMessage;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(LiveFinishActivity.this, getString(R.string.prepar_share));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask passes Object[]; the execute call below supplies an empty
                // Void[], so this cast holds.
                return requestShare((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                showResult((Boolean) o);
            }

            protected Boolean requestShare(Void... params) {

                // The body names the room, the channel and the kind "live"; the channel is also
                // passed as a separate argument to the request.
                RequestShareBody body = new RequestShareBody();
                body.id = "" + dataBean.room_id;
                body.channel = channel;
                body.kind = "live";

                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(body, channel);
                try {
                    Response<BaseResponse<ShareObject>> response = call.execute();
                    if (response.body() == null) return false;
                    // Only state 200 counts as success; any other state returns false and keeps
                    // the server's error_msg, when data is present, for the toast.
                    if (response.body().state == 200) {
                        shareHelper = new ShareHelper(LiveFinishActivity.this);
                        // The compressed copy's path is the logo path with every ".jpg" replaced
                        // by "_mini.jpg", e.g. "cover/1.jpg" gives "cover/1_mini.jpg".
                        String miniPath = dataBean.logoPath.replace(".jpg", "_mini.jpg");
                        // This runs inside doInBackground, so the image compression also stays off
                        // the main thread.
                        shareHelper.cacheCompressedImage(dataBean.logoPath, miniPath);
                        shareObject = response.body().data;
                        shareObject.mini_path = miniPath;
                        shareObject.channel = channel;
                        return true;
                    } else {
                        ShareObject bean = response.body().data;
                        if (bean != null) errorMessage = bean.error_msg;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            protected void showResult(Boolean result) {

                // The dialog is closed on both outcomes before anything else happens.
                AppUtil.safeDismiss(progressDialog);
                if (result) {
                    // shareHelper and shareObject are set only on the success path, which is the
                    // only case that reads them.
                    shareHelper.share(shareObject);
                } else {
                    if (EmptyCheckUtil.hasText(errorMessage))
                        ToastUtil.showToast(LiveFinishActivity.this, errorMessage);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Serializable so it can travel as the "data" intent extra; the counts are held as strings and
     * shown as given.
     */
    public static class LiveFinishDataBean implements Serializable {
        public String hostName;
        public String hostAvatar;
        public String hostID;
        public int room_id;
        public String logoPath;
        public String shareUrl;
        public String room_diamonds;
        public String watchCount;
        public boolean is_host = false;
    }
}
