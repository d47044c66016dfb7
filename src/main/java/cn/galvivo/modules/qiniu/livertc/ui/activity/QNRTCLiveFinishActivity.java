/*
 * Shows the end-of-live screen in one of two layouts, chosen by whether the current user hosted
 * the room. onCreate reads a LiveFinishDataBean from the "data" extra or, when it is absent,
 * copies one from the static LiveRoomState fields, and every later step reads that finishData. The
 * host branch fills summary views and then asks the server for end-of-live statistics; the viewer
 * branch sets up a follow button and a recommendation grid filled by a second request. Clicks lead
 * to sharing through a background AsyncTask, following through FollowTask, or navigation that
 * finishes the activity.
 */
package cn.galvivo.modules.qiniu.livertc.ui.activity;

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
import cn.galvivo.modules.av.model.bean.LiveEndInfo;
import cn.galvivo.modules.av.model.bean.LiveFinishRecommendInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.activity.LiveFinishActivity;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.BitmapRenderer;
import cn.galvivo.ui.view.TextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class QNRTCLiveFinishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Snapshot of the ended room that both layouts render; set once in onCreate and not null
     * afterward.
     */
    private LiveFinishActivity.LiveFinishDataBean finishData;

    /**
     * Created on the first follow click and reused for later clicks.
     */
    private FollowTask followHelper;
    /*viewer*/
    private TextView followView;
    private GridView recommendGridView;
    private RecommendAdapter recommendAdapter;
    /**
     * RecommendAdapter and RecommendClickListener read this field directly, so replacing the
     * reference and notifying the adapter is enough to show new data.
     */
    private List<LiveFinishRecommendInfo.RecommendItem> recommendItems;
    /**
     * Set only in the viewer branch; the recommendation callback scrolls it back to the top.
     */
    private ScrollView viewerScrollView;

    /*host*/
    private TextView hostDesc;
    /**
     * Host statistic views, assigned in showHostView before loadLiveEndInfo so its callback can
     * fill them.
     */
    private TextView liveLength;
    private TextView giftAddCount;
    private TextView followersAddCount;
    private TextView sharesAddCount;

    /**
     * Starts the screen without a "data" extra, so onCreate falls back to the values held in
     * LiveRoomState.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, QNRTCLiveFinishActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_finish);

        finishData = (LiveFinishActivity.LiveFinishDataBean) getIntent().getSerializableExtra("data");

        // The fallback copies the current static room state, which must still describe the ended
        // room when this runs.
        if (finishData == null) {
            finishData = new LiveFinishActivity.LiveFinishDataBean();
            finishData.is_host = LiveRoomState.isHost;
            finishData.hostAvatar = LiveRoomState.hostIcon;
            finishData.hostID = LiveRoomState.hostId;
            finishData.hostName = LiveRoomState.hostName;
            finishData.logoPath = LiveRoomState.logoPath;
            finishData.room_diamonds = LiveRoomState.roomDiamonds;
            finishData.room_id = LiveRoomState.roomId;
            finishData.shareUrl = LiveRoomState.shareUrl;
            finishData.watchCount = LiveRoomState.watchedCount;
        }

        // Needs finishData.logoPath, so it has to stay after the fallback above.
        initBackground();

        // is_host picks exactly one layout; each show method hides the other box itself.
        if (finishData.is_host) {
            // 房主
            showHostView();
        } else {
            // 观众
            showViewerView();
        }

    }

    private void showHostView() {
        findViewById(R.id.viewer_box).setVisibility(View.GONE);
        findViewById(R.id.host_box).setVisibility(View.VISIBLE);

        // hostView
        ImageView hostView = (ImageView) findViewById(R.id.host_icon);
        ImageLoader.loadImageAuto(this, finishData.hostAvatar, R.mipmap.mine_unlogin, hostView);

        TextView username = (TextView) findViewById(R.id.user_name);
        username.setText(finishData.hostName);

        TextView watchcount = (TextView) findViewById(R.id.watch_count);
        TextView cmcount = (TextView) findViewById(R.id.cm_count);

        // String concatenation turns the values into text whatever their declared type.
        watchcount.setText("" + finishData.watchCount);
        cmcount.setText("" + finishData.room_diamonds);

        hostDesc = (TextView) findViewById(R.id.host_desc);
        liveLength = (TextView) findViewById(R.id.live_length);
        giftAddCount = (TextView) findViewById(R.id.gift_add_count);
        followersAddCount = (TextView) findViewById(R.id.followers_add_count);
        sharesAddCount = (TextView) findViewById(R.id.shares_add_count);

        findViewById(R.id.host_return_home).setOnClickListener(this);

        View share_box = findViewById(R.id.share_box);
        // Share buttons get listeners only when a share URL exists; otherwise the whole box is
        // hidden and no share request can start from here.
        if (EmptyCheckUtil.hasText(finishData.shareUrl)) {
            share_box.setVisibility(View.VISIBLE);
            findViewById(R.id.wechat).setOnClickListener(this);
            findViewById(R.id.qq).setOnClickListener(this);
            findViewById(R.id.pengyouquan).setOnClickListener(this);
            findViewById(R.id.qzone).setOnClickListener(this);
        } else {
            share_box.setVisibility(View.GONE);
        }

        loadLiveEndInfo();
    }

    private void loadRecommendations() {
        // Retrofit on Android delivers this callback on the main thread, so it can touch views
        // directly.
        Call<BaseResponse<LiveFinishRecommendInfo>> call = RetrofitManager.getInstance().getApi().getLiveFinishRecommend();
        call.enqueue(new retrofit2.Callback<BaseResponse<LiveFinishRecommendInfo>>() {

            @Override
            public void onResponse(Call<BaseResponse<LiveFinishRecommendInfo>> call, Response<BaseResponse<LiveFinishRecommendInfo>> response) {

                if (response != null && response.body() != null && response.body().data != null) {
                    // Replaces the adapter's backing list instead of filling it; because the
                    // adapter reads the field, notifyDataSetChanged shows the new items.
                    recommendItems = response.body().data.recommend_items;
                    recommendAdapter.notifyDataSetChanged();
                    // Clicks are wired only after data arrives, so a tap on the grid before then
                    // does nothing.
                    recommendGridView.setOnItemClickListener(new RecommendClickListener());
                    // Returns the viewer layout to its top after the grid grows.
                    viewerScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }

            // A failed request leaves the grid with the empty list from showViewerView.
            @Override
            public void onFailure(Call<BaseResponse<LiveFinishRecommendInfo>> call, Throwable t) {
            }
        });

    }

    private void loadLiveEndInfo() {
        // The room id is sent as a string.
        Call<BaseResponse<LiveEndInfo>> call = RetrofitManager.getInstance().getApi().getLiveEndInfo("" + finishData.room_id);
        call.enqueue(new retrofit2.Callback<BaseResponse<LiveEndInfo>>() {

            @Override
            public void onResponse(Call<BaseResponse<LiveEndInfo>> call, Response<BaseResponse<LiveEndInfo>> response) {

                // Any missing layer of the response leaves the statistic views untouched.
                if (response != null && response.body() != null && response.body().data != null) {
                    LiveEndInfo body = response.body().data;
                    hostDesc.setText(body.experience_desc);
                    liveLength.setText(body.duration);
                    giftAddCount.setText(body.gift);
                    followersAddCount.setText(body.follower);
                    sharesAddCount.setText(body.share);
                }
            }

            // Failures are ignored; the views keep whatever they showed before.
            @Override
            public void onFailure(Call<BaseResponse<LiveEndInfo>> call, Throwable t) {
            }
        });
    }

    private void showViewerView() {
        // Kept as a ScrollView so the recommendation callback can scroll it; the same id is looked
        // up again below to set visibility.
        viewerScrollView = (ScrollView) findViewById(R.id.viewer_box);

        findViewById(R.id.viewer_box).setVisibility(View.VISIBLE);
        findViewById(R.id.host_box).setVisibility(View.GONE);

        // hostView
        ImageView hostView = (ImageView) findViewById(R.id.viewer_host_icon);
        ImageLoader.loadImageAuto(this, finishData.hostAvatar, R.mipmap.mine_unlogin, hostView);

        TextView username = (TextView) findViewById(R.id.viewer_user_name);
        username.setText(finishData.hostName);

        followView = (TextView) findViewById(R.id.follow);
        // Visibility depends on the global follow state in MySelfInfo, not on finishData.
        refreshFollowState();
        followView.setOnClickListener(this);

        TextView watchcount = (TextView) findViewById(R.id.viewer_watch_count);
        TextView cmcount = (TextView) findViewById(R.id.viewer_cm_count);

        watchcount.setText("" + finishData.watchCount);
        cmcount.setText("" + finishData.room_diamonds);

        findViewById(R.id.viewer_go_user_detail).setOnClickListener(this);
        findViewById(R.id.viewer_return_home).setOnClickListener(this);

        recommendGridView = (GridView) findViewById(R.id.recommend_grid_view);
        // Starts empty so the adapter has a list before the request returns.
        recommendItems = new ArrayList<>();
        recommendAdapter = new RecommendAdapter(this);
        recommendGridView.setAdapter(recommendAdapter);

        loadRecommendations();

    }

    /**
     * Follow state 0 shows the button with its label; any other state hides it, so a completed
     * follow removes the button.
     */
    private void refreshFollowState() {
        if (MySelfInfo.getInstance().getFollowState() == 0) {
            followView.setVisibility(View.VISIBLE);
            followView.setText(MyApplication.getAppString(R.string.follow));
        } else {
            followView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the room logo as the screen background through a TextureView and BitmapRenderer.
     */
    private void initBackground() {
        final TextureView textureView = (TextureView) findViewById(R.id.backgroud_image);
        final BitmapRenderer renderer = new BitmapRenderer();
        // Tint and fit mode are set before the renderer is attached, so the first frame already
        // uses them.
        renderer.backgroundColor = Color.parseColor("#4d000000");
        renderer.fitMode = 2;

        textureView.setRenderer(renderer);
        // Renders once right away, before the bitmap loads, so the background color shows while
        // Glide works.
        textureView.requestRender();
        // The logo path is relative to the user root directory from AppConfig.
        Glide.with(this)
                        .load(AppConfig.getUserRootDir() + finishData.logoPath)
                        .asBitmap().into(new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Hands the loaded bitmap to the renderer and requests another frame to draw it.
                renderer.setBitmap(resource);
                textureView.requestRender();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Both return buttons share one case; each share button passes its own channel code, which
        // shareLive forwards without reading it.
        switch (v.getId()) {
            case R.id.viewer_return_home:
            case R.id.host_return_home:
                finish();
                break;
            case R.id.wechat:
                shareLive("2");
                break;
            case R.id.pengyouquan:
                shareLive("1");
                break;
            case R.id.qq:
                shareLive("6");
                break;
            case R.id.qzone:
                shareLive("7");
                break;
            case R.id.follow:
                if (followHelper == null) {
                    followHelper = new FollowTask();
                }

                // Passes a source tag, the host id and the current global follow state; the new
                // state comes back through the callback.
                followHelper.follow("live_finish", finishData.hostID, MySelfInfo.getInstance().getFollowState(), new FollowTask.FollowCallback() {

                    @Override
                    public void onResult(Integer state) {
                        // Stores the state globally first, so refreshFollowState reads the new
                        // value.
                        MySelfInfo.getInstance().setFollowState(state);
                        refreshFollowState();
                    }

                    // Errors leave both the stored state and the button unchanged.
                    @Override
                    public void onError() {
                    }
                });

                break;
            case R.id.viewer_go_user_detail:
                Intent intent = new Intent(this, NewUserDetailFontActivity.class);
                // The host id string is converted to an Integer for the user_id extra.
                intent.putExtra("user_id", ChatOpener.stringToInteger(finishData.hostID));
                startActivity(intent);
                // Closes this screen after opening the profile, so back does not return here.
                finish();
                break;
        }
    }

    /**
     * Requests share data for the room, then shares it or toasts the server's message.
     * onPreExecute shows a progress dialog on the main thread, doInBackground makes a blocking
     * call, and onPostExecute dismisses the dialog back on the main thread.
     */
    private void shareLive(final String channel) {

        AsyncTask<Void, Void, Boolean> async = new AsyncTask<Void, Void, Boolean>() {

            // These task fields carry results from the background step to showResult.
            private Dialog progressDialog;
            private String errorMessage;
            private ShareHelper shareHelper;
            private ShareObject shareObject;

            @Override
            protected Boolean doInBackground(Void... params) {

                RequestShareBody requestShareBody = new RequestShareBody();
                requestShareBody.id = "" + finishData.room_id;
                requestShareBody.channel = channel;
                requestShareBody.kind = "live";

                // channel travels both inside the body and as a separate argument.
                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(requestShareBody, channel);

                try {
                    // execute blocks, which is why this runs in doInBackground and not on the main
                    // thread.
                    Response<BaseResponse<ShareObject>> mResponse = call.execute();

                    if (mResponse.body() != null) {
                        // Only state 200 counts as success; any other state may carry an error_msg
                        // inside data.
                        if (mResponse.body().state == 200) {
                            shareHelper = new ShareHelper(QNRTCLiveFinishActivity.this);

                            // Derives the thumbnail path by inserting _mini before .jpg, e.g.
                            // "room/a.jpg" becomes "room/a_mini.jpg"; a path without .jpg stays
                            // the same, so both paths are equal.
                            String miniPath = finishData.logoPath.replace(".jpg", "_mini.jpg");
                            shareHelper.cacheCompressedImage(finishData.logoPath, miniPath);

                            ShareObject obj = mResponse.body().data;
                            // The server's ShareObject is completed locally with the thumbnail
                            // path and channel before sharing.
                            obj.mini_path = miniPath;
                            obj.channel = channel;
                            shareObject = obj;
                            return true;
                        } else {
                            ShareObject response = mResponse.body().data;
                            if (response != null) {
                                // Saved for showResult; a non-200 response without data leaves it
                                // null.
                                errorMessage = response.error_msg;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Network errors fall through to a false result with no message, so nothing is
                    // shown.
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                showResult(success);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(QNRTCLiveFinishActivity.this, getString(R.string.prepar_share));
            }

            // Dismisses the dialog in every case; on success shareHelper and shareObject were both
            // set in the background step.
            protected void showResult(Boolean success) {
                AppUtil.safeDismiss(progressDialog);

                if (success) {
                    shareHelper.share(shareObject);
                } else {
                    // A failure with no message ends without any feedback.
                    if (EmptyCheckUtil.hasText(errorMessage)) {
                        ToastUtil.showToast(QNRTCLiveFinishActivity.this, errorMessage);
                        return;
                    }
                }

            }
        };
        async.execute();
    }

    /**
     * Grid adapter that reads the activity's recommendItems field on every call instead of holding
     * its own list.
     */
    private class RecommendAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;

        public RecommendAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Returns the list size only when EmptyCheckUtil reports items, otherwise 0.
            if (EmptyCheckUtil.hasCollectionItems(recommendItems)) {
                return recommendItems.size();
            } else {
                return 0;
            }

        }

        @Override
        public Object getItem(int position) {
            return recommendItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; BaseAdapter reports no stable ids by default.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a new cell only when the grid offers no recycled view.
            if (view == null) {
                view = inflater.inflate(R.layout.item_live_finish_recommend, parent, false);
            }

            if (recommendItems == null) return null;

            LiveFinishRecommendInfo.RecommendItem recommendItem = recommendItems.get(position);
            // A recycled cell already carries its ViewHolder in the tag, which saves the four
            // findViewById lookups.
            ViewHolder vh = (ViewHolder) view.getTag();

            if (vh == null) {
                vh = new ViewHolder();
                vh.coverImage = (ImageView) view.findViewById(R.id.content_view);
                vh.watcherCountText = (TextView) view.findViewById(R.id.watcher_number_textview);
                vh.hostIcon = (ImageView) view.findViewById(R.id.host_icon);
                vh.hostNameText = (TextView) view.findViewById(R.id.host_name);
                view.setTag(vh);
            }

            // Each field is applied only when present in the item.
            String logo_url = recommendItem.logo_url;
            if (logo_url != null) {
                ImageLoader.loadImageDirect(QNRTCLiveFinishActivity.this, logo_url, 0, vh.coverImage);
            }

            String desc_text = recommendItem.desc_text;
            if (desc_text != null) {
                vh.watcherCountText.setText(desc_text);
            }

            if (recommendItem.user != null) {
                if (recommendItem.user.icon != null) {
                    // The host icon falls back to the mine_unlogin drawable, while the cover above
                    // goes through loadImageDirect.
                    ImageLoader.loadImageAuto(QNRTCLiveFinishActivity.this, recommendItem.user.icon, R.mipmap.mine_unlogin, vh.hostIcon);
                }
                if (recommendItem.user.name != null) {
                    vh.hostNameText.setText(recommendItem.user.name);
                }
            }

            return view;
        }

        /**
         * Holds a cell's four child views and is stored as that cell's tag.
         */
        private class ViewHolder {
            ImageView coverImage;
            TextView watcherCountText;
            ImageView hostIcon;
            TextView hostNameText;
        }
    }

    /**
     * Opens the tapped recommendation through its route and closes this screen.
     */
    private class RecommendClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Indexes the same list the adapter shows, so the grid position matches the item.
            LiveFinishRecommendInfo.RecommendItem recommendItem = recommendItems.get(position);
            // Leaves navigation to UnifyJumpHandler, passing the item's route and true.
            UnifyJumpHandler.INS.jump(QNRTCLiveFinishActivity.this, recommendItem.route, true);
            QNRTCLiveFinishActivity.this.finish();
        }
    }
}
