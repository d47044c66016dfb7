/*
 * Lets the user pick one of their own slides from a grid and either return it to the caller as a
 * JSON video message or submit it to a group as a work. The groupzone extra picks the mode. When
 * it is set, only the video grid is built and a tap submits to the groupId group. Otherwise two
 * tabs switch between a video grid and a material grid, and a tap returns the item. loadSlides
 * fills the shared videos and materials lists on a background task, each adapter's loadMore
 * appends a page near the end, and pull-to-refresh reloads only that adapter's list.
 */
package cn.galvivo.modules.im.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.im.model.bean.BodyUpGroupWork;
import cn.galvivo.modules.im.model.bean.UpGroupWorkEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.ui.view.TabSelectView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own tab listener through onResult and as the back image's click listener.
 */
public class VideoMessageSelectActivity extends BaseActivity implements View.OnClickListener, Callbacks.ResultCallback {


    private RelativeLayout top_container;
    private PullToRefreshView pull_material;
    private PullToRefreshView pull_video;
    private BlankView bv_empty;

    private ImageView back;
    private TopBar topBar;

    private MaterialAdapter materialAdapter;
    private VideoAdapter videoAdapter;

    /**
     * Current server user, whose server id keys every list request; onCreate closes the activity
     * early when it is null.
     */
    private User user;
    private String groupId;
    /**
     * Read once from the groupzone extra. It decides whether taps submit to the group or return a
     * message, and whether the tabs and material grid are set up at all.
     */
    private boolean isGroupZone;

    /**
     * Backing lists that the adapters read directly on every call. loadSlides replaces them
     * wholesale and loadMore appends to them, both in onPostExecute on the main thread.
     */
    private List<Slide> videos = new ArrayList<>();
    private List<Slide> materials = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_message_select);

        groupId = getIntent().getStringExtra("groupId");
        isGroupZone = getIntent().getBooleanExtra("groupzone", false);

        AppUtil.INS.adjustTopContainer(this, findViewById(R.id.top_container));

        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        top_container = (RelativeLayout) findViewById(R.id.top_container);
        bv_empty = (BlankView) findViewById(R.id.bv_empty);

        // With no user there is nothing to list, so the activity closes before any grid, adapter
        // or task is created.
        user = ServerApi.getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Group zone uses the plain top bar. The other mode shows the custom header with its back
        // image and two tabs, and back is only assigned there.
        if (isGroupZone) {
            top_container.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
        } else {
            top_container.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);

            back = (ImageView) findViewById(R.id.back);
            TabSelectView tab = (TabSelectView) findViewById(R.id.tab);
            tab.setTabClickListener(this);
            // Title order matters: index 0 maps to the video grid and index 1 to the material grid
            // in showTab.
            List<String> titles = new ArrayList<>();
            titles.add(getString(R.string.uploaded));
            titles.add(getString(R.string.mark));
            tab.setTitles(titles);
            back.setOnClickListener(this);
        }

        pull_material = (PullToRefreshView) findViewById(R.id.pull_material);
        pull_video = (PullToRefreshView) findViewById(R.id.pull_video);
        GridView grid_material = (GridView) findViewById(R.id.grid_material);
        GridView grid_video = (GridView) findViewById(R.id.grid_video);

        // The material adapter exists only outside group zone, and the first load then passes
        // material as false, so that list is never fetched in group zone.
        if (!isGroupZone) {
            materialAdapter = new MaterialAdapter();
            grid_material.setAdapter(materialAdapter);
            grid_material.setOnItemClickListener(materialAdapter);
            pull_material.setHeaderRefreshEnabled(true);
            pull_material.setOnHeaderRefreshListener(materialAdapter);
        }

        videoAdapter = new VideoAdapter();
        grid_video.setAdapter(videoAdapter);
        grid_video.setOnItemClickListener(videoAdapter);
        pull_video.setHeaderRefreshEnabled(true);
        pull_video.setOnHeaderRefreshListener(videoAdapter);

        // Both modes start on the video grid. The first load always fetches videos and fetches
        // materials only outside group zone.
        pull_material.setVisibility(View.GONE);
        pull_video.setVisibility(View.VISIBLE);
        loadSlides(true, !isGroupZone);
        showTab(0);
    }

    /**
     * Toggles which grid is visible; any index other than 0 or 1 leaves the current visibility
     * unchanged.
     */
    private void showTab(int index){

        if (index == 0) {
            pull_material.setVisibility(View.GONE);
            pull_video.setVisibility(View.VISIBLE);
        } else if (index == 1) {
            pull_material.setVisibility(View.VISIBLE);
            pull_video.setVisibility(View.GONE);
        }

    }
    /**
     * Fetches the first page (no cursor, 20 items) of the requested lists. A header refresh passes
     * only its own list, so the other list is not reloaded.
     */
    private void loadSlides(final boolean video, final boolean material){

        new AsyncTask<Void, Void, Integer>(){
            // This field initializer runs when the task is constructed on the calling thread, so
            // the dialog is shown before doInBackground starts; onPostExecute dismisses it.
            Dialog progressDialog = AppUtil.showProgressDialog(VideoMessageSelectActivity.this, getString(R.string.loading));
            // Preset to empty lists so that a list that was not requested reads as empty, not
            // null, in onPostExecute.
            private List<Slide> videoList = new ArrayList<>();
            private List<Slide> materialList = new ArrayList<>();
            @Override
            protected Integer doInBackground(Void... params) {
                if(video){
                    videoList = ServerApi.getUserSlideList(user.getIdInServer(), null, 20);
                }
                if(material){
                    materialList = ServerApi.getUserSlides(user.getIdInServer(), null, 20);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer state) {
                super.onPostExecute(state);
                AppUtil.safeDismiss(progressDialog);

                // An empty result keeps the previous list. In group zone it instead hides both
                // grids and shows the blank view with the no-work text.
                if (EmptyCheckUtil.hasCollectionItems(videoList)) {
                    videos = videoList;
                    videoAdapter.notifyDataSetChanged();
                    if (isGroupZone) {
                        pull_material.setVisibility(View.GONE);
                        pull_video.setVisibility(View.VISIBLE);
                        bv_empty.setVisibility(View.GONE);
                    }
                } else if (isGroupZone){
                    pull_material.setVisibility(View.GONE);
                    pull_video.setVisibility(View.GONE);
                    bv_empty.setVisibility(View.VISIBLE);
                    bv_empty.setInfo(MyApplication.getAppString(R.string.no_work));
                }
                // Stops the video pull-to-refresh animation whether or not any data arrived.
                pull_video.headerRefreshComplete();

                if (EmptyCheckUtil.hasCollectionItems(materialList)) {
                    materials = materialList;
                    materialAdapter.notifyDataSetChanged();
                }
                // The material grid's header refresh is only enabled outside group zone, so its
                // spinner is only stopped there.
                if (!isGroupZone) {
                    pull_material.headerRefreshComplete();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // back stays null in group zone, where no click listener is registered, so only the
        // header's back image reaches finish.
        if (view == back) {
            finish();
        }
    }

    @Override
    public void onResult(Object... args) {
        // The tab view passes the tapped index as the first argument; a null first argument is
        // ignored.
        if (args[0] != null) {
            showTab((int) args[0]);
        }
    }


    /**
     * Cached child views of one grid cell, stored on the recycled view under the tag_first key.
     */
    public class ViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
    }

    class MaterialAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PullToRefreshView.HeaderRefreshListener {

        /**
         * Positions that have already triggered a page load, so rebinding the same cell does not
         * fire a duplicate request.
         */
        private Set<Integer> selectedPositions = new HashSet<>();

        @Override
        public int getCount() {
            return materials.size();
        }

        @Override
        public Object getItem(int position) {
            return getMaterialAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Paging starts when the item ten from the end is fetched. With 20 materials, position 10
         * loads the next page, and after 20 more arrive, position 30 does. A list shorter than ten
         * never triggers it. getItem and onItemClick pass through here too.
         */
        public Slide getMaterialAt(int position) {
            if (!selectedPositions.contains(position) && position == getCount() - 10) {
                selectedPositions.add(position);
                loadMore();
            }
            return materials.get(position);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Slide material = getMaterialAt(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_message_grid_item, null);
                holder = new ViewHolder();
                holder.thumbnail = ((ImageView) convertView.findViewById(R.id.first_page));
                holder.titleView = ((TextView) convertView.findViewById(R.id.title));
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }
            // Sizes each thumbnail to half the screen width minus 4dp. On a 1080px-wide screen
            // where 4dp is 12px, that gives 540 - 12 = 528px.
            holder.thumbnail.getLayoutParams().height = MyApplication.getScreenRect().width() / 2 - AppUtil.dp2px(4.0F);
            ImageLoader.loadImageDirect(VideoMessageSelectActivity.this, material.getLogoUrl(), R.drawable.placeholder_100_100, holder.thumbnail);
            holder.titleView.setText(material.getName());
            return convertView;
        }

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Clearing the guards lets the same threshold positions trigger paging again after the
            // list is reloaded.
            selectedPositions.clear();
            loadSlides(false, true);
        }

        private void loadMore() {
            new AsyncTask<Void, Void, Integer>() {

                private List<Slide> loaded = new ArrayList<>();

                @Override
                protected Integer doInBackground(Void... voids) {
                    // The seq of the last loaded material is the cursor for the next page of up to
                    // 20.
                    loaded = ServerApi.getUserSlides(user.getIdInServer(),
                            materials.get(materials.size() - 1).getSeq(), 20);
                    // Returns 1 only when the page has items, so an empty page leaves both the
                    // list and the adapter untouched.
                    if (EmptyCheckUtil.hasCollectionItems(loaded)){
                        return 1;
                    }
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer state) {
                    super.onPostExecute(state);
                    if(state == 1){
                        materials.addAll(loaded);
                        materialAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();


        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In group zone the tapped material is submitted as a work; otherwise it is returned
            // to the caller as a message.
            if (isGroupZone){
                submitVideo(getMaterialAt(position));
            }else {
                shareVideo(getMaterialAt(position));
            }
        }
    }

    class VideoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PullToRefreshView.HeaderRefreshListener {

        /**
         * The same paging guard as in MaterialAdapter, kept separately for the video list.
         */
        private Set<Integer> selectedPositions = new HashSet<>();

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return getSlideAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Slide getSlideAt(int position) {
            // Same rule as getMaterialAt: reaching position count - 10 loads the next video page
            // once, through getUserSlideList.
            if (!selectedPositions.contains(position) && position == getCount() - 10) {
                selectedPositions.add(position);
                loadMore();
            }
            return videos.get(position);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Slide video = getSlideAt(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_message_grid_item, null);
                holder = new ViewHolder();
                holder.thumbnail = ((ImageView) convertView.findViewById(R.id.first_page));
                holder.titleView = ((TextView) convertView.findViewById(R.id.title));
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }
            holder.thumbnail.getLayoutParams().height = MyApplication.getScreenRect().width() / 2 - AppUtil.dp2px(4.0F);
            ImageLoader.loadImageDirect(VideoMessageSelectActivity.this, video.getLogoUrl(), R.drawable.placeholder_100_100, holder.thumbnail);
            holder.titleView.setText(video.getName());
            return convertView;
        }

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Reloads only videos and leaves the material list as it is.
            selectedPositions.clear();
            loadSlides(true, false);
        }

        private void loadMore() {
            new AsyncTask<Void, Void, Integer>() {

                private List<Slide> loaded = new ArrayList<>();

                @Override
                protected Integer doInBackground(Void... voids) {
                    // The seq of the last video is the cursor; each page holds up to 20.
                    loaded = ServerApi.getUserSlideList(user.getIdInServer(),
                            videos.get(videos.size() - 1).getSeq(), 20);
                    if (EmptyCheckUtil.hasCollectionItems(loaded)) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer state) {
                    super.onPostExecute(state);
                    if (state == 1) {
                        videos.addAll(loaded);
                        videoAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In group zone the tapped video is submitted to the group; otherwise it is packed
            // into a message result.
            if (isGroupZone){
                submitVideo(getSlideAt(position));
            }else {
                shareVideo(getSlideAt(position));
            }
        }
    }




    // 将视频消息数据作为结果返回
    private void shareVideo(Slide slide){
        // Builds an object with type, info, kind and data, where data carries the slide's server
        // id, logo URL, logo path, name and race. A JSONException is only printed, keeping
        // whatever keys were already put.
        JSONObject impObj = new JSONObject();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("video_id", slide.getIdInServer());
            itemObj.put("logo_url", slide.getLogoUrl());
            itemObj.put("video_logo", slide.getLogoPath());
            itemObj.put("video_name", slide.getName());
            itemObj.put("video_race", slide.getRace());
            impObj.put("type", "custom_video_message");
            impObj.put("info", "");
            impObj.put("kind", "视频");
            impObj.put("data", itemObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text goes back to the caller under the data extra with RESULT_OK and the
        // activity closes; in the other branch a format-error toast is shown.
        if (EmptyCheckUtil.hasText(impObj.toString())) {
            Intent intent = new Intent();
            intent.putExtra("data", impObj.toString());
            setResult(RESULT_OK, intent);
            finish();
        }else {
            ToastUtil.showToast(this, "视频格式错误");
        }
    }


    /**
     * 提交作品
     */
    private void submitVideo(Slide slide) {
        // A null slide or one without a server id returns at once, so no dialog or request is
        // started.
        if (slide != null) {
            BodyUpGroupWork body = new BodyUpGroupWork();

            if (slide.getIdInServer() == null) {
                return;
            }

            // The id is sent as a string, and the work kind is fixed to video.
            body.work_id = slide.getIdInServer() + "";
            body.work_kind = "video";

            // The dialog stays up until Retrofit calls back, and both onResponse and onFailure
            // dismiss it.
            final LoadingDialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.submit));
            RetrofitManager.getInstance().getApi()
                    .submitGroupWork(groupId, body)
                    .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                            AppUtil.safeDismiss(progressDialog);
                            if (response.body() != null) {
                                // State 200 means accepted: subscribers get an UpGroupWorkEvent
                                // and the activity closes without setting a result.
                                if (response.body().state == 200) {
                                    // 通知作品已提交
                                    EventBus.getDefault().post(new UpGroupWorkEvent(""));
                                    finish();
                                } else {
                                    // Any other state shows the server's error_msg when one is
                                    // given. A null body or a failed call only closes the dialog
                                    // and leaves the activity open.
                                    EmptyResponse modelJson = response.body().data;
                                    if (modelJson != null && EmptyCheckUtil.hasText(modelJson.error_msg)) {
                                        ToastUtil.showToast(VideoMessageSelectActivity.this, modelJson.error_msg);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                            AppUtil.safeDismiss(progressDialog);
                        }
                    });
        }
    }
}
