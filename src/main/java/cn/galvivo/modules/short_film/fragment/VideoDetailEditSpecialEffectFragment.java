/*
 * A fragment that lists special-effect templates for one scene of a short-film edit, downloads a
 * template's config and resources on request, and applies a downloaded template to the scenario
 * being edited. onCreate reads the arguments and registers with EventBus. onCreateView chooses the
 * adapter from the local type and starts loading. The template manager reports back through
 * onTemplatesLoaded and onDownloadComplete, and downloadTasks maps download ids to grid positions.
 * Tapping a tile that is not yet downloaded queues its config. Tapping a downloaded tile selects
 * it and runs applyEffect, which writes into the shared scenario and the renderer on a worker
 * thread.
 */
package cn.galvivo.modules.short_film.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.adapter.SpecialEffectAdapter;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.FilmDownloadHashBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.event.StringEvent;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.SceneTypeMapper;
import cn.galvivo.modules.short_film.view.DownloadProgressCircleView;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoDetailEditSpecialEffectFragment extends BaseFragment implements ShortFilmTemplateManager.TemplateListener {
    private GridView gridView;
    private EffectListAdapter listAdapter;
    private SpecialEffectAdapter photoAdapter;
    private ShortFilmTemplateManager effectManager;
    /**
     * Grid position of the chosen effect, first set from the "index" argument. getView compares it
     * with each position to draw the highlight, and isEffectSelected and getSelectedEffectName
     * pass it to the manager.
     */
    public int selectedIndex;
    private String localType;
    private String serverType;
    private String filmType;
    /**
     * Keys are download ids as strings and values hold the tile position. onItemClick fills it,
     * and onDownloadComplete reads it, ignoring ids that have no entry.
     */
    public Map<String, FilmDownloadHashBean> downloadTasks;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-argument Handler binds to the looper of the current thread, and onCreate runs on
        // the main thread. Posts from applyEffect's worker thread therefore reach the UI thread.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must be present and local_type non-null, since later code calls
        // localType.equals without a null check.
        localType = args.getString("local_type");
        serverType = args.getString("server_type");
        selectedIndex = args.getInt("index");
        // filmType is the key that every loadTemplateList and fetchTemplateList call here passes.
        filmType = SceneTypeMapper.toSceneResourceName(localType);
        effectManager = ShortFilmTemplateManager.create();
        downloadTasks = new HashMap<>();
        // Paired with unregister in onDestroy. This registration enables the three @Subscribe
        // handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_detail_edit_special_effect, container, false);
        gridView = (GridView) view.findViewById(R.id.special_effect_gird_view);

        // Only one of photoAdapter and listAdapter is ever created. For that reason every later
        // refresh branches on this same test.
        if (localType.equals("photo")) {
            photoAdapter = new SpecialEffectAdapter(this, effectManager);
            gridView.setAdapter(photoAdapter);
            gridView.setNumColumns(1);
        } else {
            listAdapter = new EffectListAdapter(getActivity());
            gridView.setAdapter(listAdapter);
            // The list adapter also serves as the click listener. The photo branch sets no item
            // click listener here.
            gridView.setOnItemClickListener(listAdapter);
        }

        // Runs after the adapter is set, because the manager callbacks notify whichever adapter
        // exists.
        loadEffects();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes registerDownloadReceiver from loadEffects.
        effectManager.unregisterDownloadReceiver();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTemplatesLoaded() {
        // Reloads the local list and then the download status, in the same order as loadEffects,
        // before the visible adapter is redrawn.
        effectManager.loadTemplateList(filmType);
        effectManager.refreshDownloadStatus();
        if (localType.equals("photo")) {
            photoAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadComplete(long downloadId) {
        // Looked up by the String form of the id, matching the key stored in onItemClick.
        FilmDownloadHashBean hashBean = downloadTasks.get(String.valueOf(downloadId));
        if (hashBean == null) {
            return;
        }
        final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = effectManager.getTemplateItem(hashBean.position);
        // Deletes the file at config_path, then reads the config from the same path with ".gz"
        // removed; for example "x/conf.json.gz" is read as "x/conf.json".
        DownloadUtil.deleteFile(AppConfig.storageDir + item.config_path);
        // A progress of 10 marks the config step as done, and the resource downloads fill the
        // remaining 90.
        item.progress = 10;
        item.isDownLoading = true;
        item.isDownLoad = false;
        postAdapterRefresh();

        String json = ShortFilmJsonUtil.readFileToString(AppConfig.storageDir + item.config_path.replace(".gz", ""));
        Gson gson = new Gson();
        ConfigJSONBean configBean = gson.fromJson(json, ConfigJSONBean.class);
        // Gson returns null for empty input. The downloading flag is then cleared without marking
        // the item downloaded, so the tile shows its download icon again and no toast appears.
        if (configBean == null) {
            item.isDownLoading = false;
            postAdapterRefresh();
            return;
        }

        // doInBackground runs off the main thread and refreshes through postAdapterRefresh.
        // onPostExecute runs on the main thread, so it notifies the adapter directly.
        new AsyncTask<ConfigJSONBean.Resource, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(ConfigJSONBean.Resource... resources) {
                int len = resources.length;
                for (int i = 0; i < len; i++) {
                    ConfigJSONBean.Resource res = resources[i];
                    // Stops at the first failed resource, so later resources are not tried and the
                    // item stays not downloaded.
                    boolean success = DownloadUtil.downloadResource(res);
                    if (!success) {
                        item.setDownloaded(false);
                        item.isDownLoading = false;
                        return false;
                    } else {
                        // With 4 resources, the first success gives 10 + (int)(0.25 × 90) = 10 +
                        // 22 = 32, and the fourth gives 100. An empty resource list skips the loop
                        // and counts as success.
                        item.progress = 10 + (int) ((i + 1) * 1.0f / len * 90);
                        item.isDownLoading = true;
                        item.isDownLoad = false;
                        postAdapterRefresh();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    item.setDownloaded(true);
                    item.isDownLoading = false;
                    if (localType.equals("photo")){
                        photoAdapter.notifyDataSetChanged();
                    }else {
                        listAdapter.notifyDataSetChanged();
                    }

                    // By the time the task finishes, the fragment may have been detached, in which
                    // case getActivity returns null and the toast is skipped.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "已下载 " + item.name, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(configBean.resource.toArray(new ConfigJSONBean.Resource[0]));
    }

    /** Refreshes the shown list from any thread, through the main handler. */
    private void postAdapterRefresh() {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (localType.equals("photo")){
                    photoAdapter.notifyDataSetChanged();
                }else {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringEvent event) {
        // Only the "refresh" message is handled, and it redraws only the photo adapter.
        if (event.getmMessage().equals("refresh")) {
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the download receiver before any download can start. It shows the locally held
     * list and its download status first, then requests the server list.
     */
    private void loadEffects() {
        effectManager.registerDownloadReceiver(this);
        effectManager.loadTemplateList(filmType);
        effectManager.refreshDownloadStatus();
        effectManager.fetchTemplateList(serverType, filmType);
    }

    /**
     * The progress dialog is shown on the calling thread. The file read and the scenario writes
     * happen on a new thread, and refreshPreview is posted back through handler. The activity is
     * captured before the thread starts, and the instanceof checks fail when it is null.
     */
    public void applyEffect(final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item, final int index) {
        final Activity activity = getActivity();
        if (activity instanceof VideoDetailEditActivity) {
            ((VideoDetailEditActivity) activity).showProgressDialog();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same ".gz"-stripped path that onDownloadComplete reads.
                String path = AppConfig.storageDir + item.config_path.replace(".gz","");
                JsonValue jsonConf = ShortFilmJsonUtil.readJsonValueFromFile(path);
                // The changes go into the scenario object shared through
                // VideoDetailEditManager.INS, so other readers of that scenario see the new
                // config.
                VideoDetailEditManager.INS.getScenario().json_conf = jsonConf;

                // 修改ram中
                ConfInfo templateConf = new ConfInfo();
                templateConf.path = item.config_path;
                templateConf.etag = item.config_etag;
                templateConf.cloud_code = item.cloud_code;
                VideoDetailEditManager.INS.getScenario().templateConf = templateConf;
                VideoDetailEditManager.INS.getScenario().special_effect_index = index;

                // Only "header" and "text" scenarios take the template logo as vista_path, and
                // other types keep their current value.
                if(VideoDetailEditManager.INS.getScenario().type.equals("header")){
                    VideoDetailEditManager.INS.getScenario().vista_path = item.logo_url;
                }else if(VideoDetailEditManager.INS.getScenario().type.equals("text")){
                    VideoDetailEditManager.INS.getScenario().vista_path = item.logo_url;
                }

                // This local index shadows the parameter. The renderer is updated at the manager's
                // scenarioIndex, while the parameter was stored as special_effect_index.
                int index = VideoDetailEditManager.INS.scenarioIndex;
                FilmRenderManager.getInstance().updateConf(jsonConf,index);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof VideoDetailEditActivity) {
                            ((VideoDetailEditActivity)activity).refreshPreview();
                        }
                    }
                });
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // Re-requests the server list with the same types after a VIP purchase event.
        effectManager.fetchTemplateList(serverType, filmType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        // Re-requests the server list with the same types after a login event.
        effectManager.fetchTemplateList(serverType, filmType);
    }

    public boolean isEffectSelected() {
        return effectManager.isTemplateAvailable(selectedIndex);
    }

    public String getSelectedEffectName() {
        return effectManager.getAlertMessage(selectedIndex);
    }

    /**
     * Holds no list of its own: count and items come straight from effectManager, so
     * notifyDataSetChanged after the manager changes is enough to redraw.
     */
    private class EffectListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private Context context;
        private LayoutInflater inflater;

        public EffectListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return effectManager.getTemplateCount();
        }

        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean getItemBean(int index) {
            // Returns null only for positions at or beyond the count. getView and onItemClick
            // dereference the result directly, so they rely on positions being in range.
            if (index < getCount()) {
                return effectManager.getTemplateItem(index);
            } else {
                return null;
            }

        }

        @Override
        public Object getItem(int position) {
            return getItemBean(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View itemView = convertView;
            // Reuses the recycled row when there is one and inflates a new one only otherwise.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_short_film, viewGroup, false);
            }

            ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = getItemBean(position);
            ViewHolder holder = getViewHolder(itemView);

            // Loads the logo with a centre crop followed by rounded corners of radius 4, caching
            // on disk.
            com.bumptech.glide.Glide.with(getActivity())
                    .load(item.logo_url)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                            new com.bumptech.glide.load.resource.bitmap.CenterCrop(getActivity()),
                            new RoundedCornersTransformation(getActivity(), 4)
                    })
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.iconView);
            holder.newTagView.setVisibility(EmptyCheckUtil.hasText(item.left_tag_url) ? View.VISIBLE : View.GONE);
            holder.vipIconView.setVisibility(EmptyCheckUtil.hasText(item.right_tag_url) ? View.VISIBLE : View.GONE);
            // Each tile is in one of three states: a download icon when neither downloaded nor
            // downloading, a progress circle while downloading, or neither once downloaded.
            holder.downloadIconView.setVisibility(item.getDownloaded() || item.isDownLoading ? View.GONE : View.VISIBLE);
            holder.progressView.setVisibility(item.isDownLoading ? View.VISIBLE : View.GONE);
            holder.progressView.setProgress(item.progress, new DownloadProgressCircleView.ProgressCallback() {
                @Override
                public void onDrawStart() {
                }

                @Override
                public void onDrawEnd() {
                }
            });
            holder.titleView.setText(item.name);
            // The selected tile gets a visible marker and a white title. Other tiles get a grey
            // title and an INVISIBLE marker, which still keeps its layout space.
            if (selectedIndex == position) {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
            } else {
                holder.selectedView.setVisibility(View.INVISIBLE);
                holder.titleView.setTextColor(Color.parseColor("#FF999999"));
            }
            return itemView;

        }

        private ViewHolder getViewHolder(View view) {
            // The holder is cached in the view tag, so findViewById runs only once for each
            // inflated row.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();

                holder.iconView = (ImageView) view.findViewById(R.id.icon_image);
                holder.newTagView = (ImageView) view.findViewById(R.id.new_icon);
                holder.downloadIconView = (ImageView) view.findViewById(R.id.download_icon);
                holder.progressView = (DownloadProgressCircleView) view.findViewById(R.id.refresh_icon);
                holder.vipIconView = (ImageView) view.findViewById(R.id.vip_icon);
                holder.titleView = (TextView) view.findViewById(com.moxin.caipai.R.id.title_text);
                holder.selectedView = (RelativeLayout) view.findViewById(R.id.selected_view);

                view.setTag(holder);
            }
            return holder;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
            // Taps on a tile that is still downloading only show a toast.
            if (getItemBean(i).isDownLoading) {
                ToastUtil.showToast(getActivity(), "正在下载中");
                return;
            }
            if (getItemBean(i).getDownloaded()) {
                // Clears isSelect on every item. This adapter draws the selection from
                // selectedIndex instead.
                for (int j = 0; j < getCount(); j++) {
                    getItemBean(j).isSelect = false;
                }
                selectedIndex = i;
                notifyDataSetChanged();

                final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = getItemBean(i);

                applyEffect(item, i);

                /**
                 * 统计
                 */
                Map<String, String> data = new HashMap<>();
                data.put("template_id", item.template_id);
                switch (localType) {
                    case "text":
                        StatUtils.recordEventWithParams(20512, data);
                        break;
                    case "photo":
                        StatUtils.recordEventWithParams(20419, data);
                        break;
                    case "video":
                        StatUtils.recordEventWithParams(20314, data);
                        break;
                    case "header":
                        StatUtils.recordEventWithParams(20614, data);
                        break;
                }
            } else {
                // Marks the item as downloading before queuing the config, then updates only this
                // tile's views instead of notifying the whole adapter.
                getItemBean(i).isDownLoading = true;
                long downloadId = DownloadUtil.enqueueDownload(getItemBean(i).config_url, getItemBean(i).config_path);
                // The tag holds the ViewHolder that getViewHolder set while this row was drawn.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.progressView.setVisibility(View.VISIBLE);
                viewHolder.downloadIconView.setVisibility(View.INVISIBLE);

                FilmDownloadHashBean hashBean = new FilmDownloadHashBean();
                hashBean.id = downloadId;
                hashBean.position = i;
                // Stores the position so that onDownloadComplete can find the item again when this
                // download id completes.
                downloadTasks.put(String.valueOf(downloadId), hashBean);
            }
        }

        private class ViewHolder {
            ImageView iconView;
            ImageView newTagView;
            ImageView downloadIconView;
            DownloadProgressCircleView progressView;
            ImageView vipIconView;
            TextView titleView;
            RelativeLayout selectedView;
        }
    }
}
