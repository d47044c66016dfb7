/*
 * Shows a grid of transition templates for the short-film editor, downloads a template's files
 * when needed, and applies the chosen one to the current scene. onCreate reads the selected index
 * and statistics type from the arguments, then has the template manager load the cached list,
 * refresh download flags and fetch the remote list. The manager calls back through
 * onTemplatesLoaded and onDownloadComplete. Tapping an item that is not yet downloaded queues its
 * config download and stores the download id and grid position in downloadTasks; when that
 * finishes, each resource listed in the config is fetched in the background. Tapping a downloaded
 * item selects it, applies it through the edit and render managers and records a statistics event.
 */
package cn.galvivo.modules.short_film.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.FilmDownloadHashBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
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

/**
 * 编辑页面转场Fragment
 */
public class VideoDetailEditTransformFragment extends BaseFragment implements ShortFilmTemplateManager.TemplateListener {

    /**
     * Built in onCreateView and also serves as the grid's click listener; it reads every item
     * straight from manager, so redrawing it shows the manager's current list.
     */
    private TemplateAdapter transformAdapter;
    private GridView gridView;
    //选中的过渡
    private int selectedIndex;

    //本地类型(用来统计数据的)
    private String localType;

    /**
     * Created and wired up in onCreate; its download receiver stays registered until onDestroy.
     */
    private ShortFilmTemplateManager manager;

    //下载任务
    public Map<String, FilmDownloadHashBean> downloadTasks;

    /**
     * Expects arguments holding "index" and "local_type"; getArguments() is dereferenced with no
     * null check. Registering with EventBus here pairs with unregistering in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedIndex = getArguments().getInt("index");
        localType = getArguments().getString("local_type");
        manager = ShortFilmTemplateManager.create();
        initTemplateManager();
        downloadTasks = new HashMap<>();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(cn.galvivo.R.layout.fragment_video_detail_edit_transform, container, false);
        gridView = (GridView) rootView.findViewById(cn.galvivo.R.id.transform_gird_view);
        transformAdapter = new TemplateAdapter(getActivity());
        gridView.setAdapter(transformAdapter);
        gridView.setOnItemClickListener(transformAdapter);
        return rootView;
    }

    /**
     * Undoes both registrations made in onCreate, so no download or EventBus callback reaches the
     * fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        manager.unregisterDownloadReceiver();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads the local list under the same key used in initTemplateManager and reapplies download
     * flags before redrawing, so the grid matches the new data.
     */
    @Override
    public void onTemplatesLoaded() {
        manager.loadTemplateList("short_film_transform");
        manager.refreshDownloadStatus();
        transformAdapter.notifyDataSetChanged();
    }

    /**
     * 下载完成回调
     */
    @Override
    public void onDownloadComplete(long id) {
        // Keys are download ids stored as strings by onItemClick; ids this fragment did not queue
        // find no entry and are ignored.
        FilmDownloadHashBean hashBean = downloadTasks.get(String.valueOf(id));
        if (hashBean == null) {
            return;
        }
        // The position was recorded when the download was queued and indexes the manager's current
        // list.
        final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = manager.getTemplateItem(hashBean.position);
        // Deletes the file at config_path itself; the config is then read from the same path with
        // ".gz" removed, so for "x/cfg.json.gz" the file read is "x/cfg.json".
        DownloadUtil.deleteFile(AppConfig.rootDir + item.config_path);

        // Finishing the config counts as 10 percent; the resource downloads below fill the
        // remaining 90.
        item.progress = 10;
        item.isDownLoading = true;
        item.isDownLoad = false;
        postAdapterRefresh();

        //读取配置文件
        String json = ShortFilmJsonUtil.readFileToString(AppConfig.rootDir + item.config_path.replace(".gz", ""));
        ConfigJSONBean configJSON = new Gson().fromJson(json, ConfigJSONBean.class);
        // If the config file is unreadable or empty, this returns before any resource download
        // starts. The item leaves the downloading state so it can be downloaded again.
        if (configJSON == null) {
            item.setDownloaded(false);
            item.isDownLoading = false;
            postAdapterRefresh();
            return;
        }

        //下载资源
        AsyncTask<ConfigJSONBean.Resource,Void,Boolean> downloadTask = new AsyncTask<ConfigJSONBean.Resource,Void,Boolean>() {

            // Runs off the main thread, so the grid is refreshed through postAdapterRefresh rather
            // than directly. The first resource that fails to download stops the loop and returns
            // false, leaving any later resources unfetched.
            protected Boolean doInBackground(ConfigJSONBean.Resource... resource) {
                int total = resource.length;
                for (int i = 0; i < total; i++) {
                    ConfigJSONBean.Resource res = resource[i];
                    if (!DownloadUtil.downloadResource(res)) {
                        item.setDownloaded(false);
                        item.isDownLoading = false;
                        return false;
                    }
                    // Scales progress linearly over the resources: with 4 resources, after the
                    // first it is 10 + (int)(0.25 * 90) = 32, and after the last it is 100. An
                    // empty resource array skips the loop, returns true, and the item counts as
                    // downloaded.
                    item.progress = 10 + (int)( (i+1) * 1.0f / total * 90 );
                    item.isDownLoading = true;
                    item.isDownLoad = false;
                    postAdapterRefresh();
                }
                return true;
            }

            // Runs on the main thread, so the result handler may touch the adapter and show toasts
            // directly.
            protected void onPostExecute(Boolean result) {
                onDownloadFinished(result);
            }

            // On success, the item is marked downloaded and no longer downloading before the grid
            // redraws. getActivity() is checked because the fragment may have been detached while
            // the task ran.
            protected void onDownloadFinished(Boolean success) {
                if (success) {
                    item.setDownloaded(true);
                    item.isDownLoading = false;
                    transformAdapter.notifyDataSetChanged();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "已下载 " + item.name, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Passes the config's resource list as the task's varargs, in list order.
        downloadTask.execute(configJSON.resource.toArray(new ConfigJSONBean.Resource[0]));
    }

    /** Refreshes the list from any thread, through the main handler. */
    private void postAdapterRefresh() {
        // Called from the background task in onDownloadComplete, where notifyDataSetChanged must
        // not run directly.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                transformAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 初始化过渡管理类
     */
    private void initTemplateManager() {
        // The receiver is registered first so completion callbacks are delivered. The cached list
        // is loaded and its download flags refreshed so the grid has data at once, and the fetch
        // then asks for the remote "transition" list.
        manager.registerDownloadReceiver(this);
        manager.loadTemplateList("short_film_transform");
        manager.refreshDownloadStatus();
        manager.fetchTemplateList("transition","short_film_transform");
    }

    /**
     * 设置过渡
     */
    private void applyTransition(final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item, int pos) {
        // Reads the uncompressed config, the same path onDownloadComplete reads from.
        JsonValue json = ShortFilmJsonUtil.readJsonValueFromFile(AppConfig.rootDir + item.config_path.replace(".gz", ""));
        // The edit manager records the transition for this position first; the renderer then works
        // on the current scenarioIndex.
        VideoDetailEditManager.INS.setTransition(json, pos, item);
        int index = VideoDetailEditManager.INS.scenarioIndex;
        // Position 0 clears the current scenario's transition instead of updating it with the
        // config.
        if (pos != 0) {
            FilmRenderManager.getInstance().updateTransition(json, index);
        } else {
            FilmRenderManager.getInstance().clearTransition(index);
        }
        //刷新播放器
        FragmentActivity activity = getActivity();
        // The preview is refreshed only when the host is VideoDetailEditActivity; other hosts get
        // no redraw.
        if (activity instanceof VideoDetailEditActivity) {
            ((VideoDetailEditActivity) activity).refreshPreview();
        }
    }

    //更新模板列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        //购买成功
        manager.fetchTemplateList("transition","short_film_transform");
    }

    /**
     * Like the VIP purchase handler, runs on the main thread and refetches the list, since the
     * templates on offer can change after login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        //登陆
        manager.fetchTemplateList("transition","short_film_transform");
    }

    /**
     * 判断用户当前选择是否可用
     */
    public boolean isTransitionSelected() {
        // Checks whichever index was tapped last, or the one passed in the arguments if none was
        // tapped.
        return manager.isTemplateAvailable(selectedIndex);
    }

    /**
     * 获取需要提示用户信息
     */
    public String getTransitionName() {
        return manager.getAlertMessage(selectedIndex);
    }

    /**
     * Gets its count and items from manager on each call, so it keeps no copy of the template
     * list.
     */
    private class TemplateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private LayoutInflater inflater;

        /**
         * Cached in the row's tag so each view lookup runs once per inflated row.
         */
        private class ViewHolder {
            ImageView iconImage;
            ImageView newIcon;
            ImageView downloadIcon;
            DownloadProgressCircleView progressView;
            ImageView vipIcon;
            TextView titleText;
            RelativeLayout selectedView;
        }

        public TemplateAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return manager.getTemplateCount();
        }

        @Override
        public Object getItem(int position) {
            return getTemplateItem(position);
        }

        /** 过渡下标从零开始计算 */
        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean getTemplateItem(int position) {
            // Positions at or beyond the current count return null.
            if (position < getCount()) {
                return manager.getTemplateItem(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid passes one, and only inflates a new row otherwise.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(cn.galvivo.R.layout.item_short_film, parent, false);
            }
            ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = getTemplateItem(position);
            ViewHolder holder = getViewHolder(rowView);
            //加载图标
            com.bumptech.glide.Glide.with(getActivity()).load(item.logo_url)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(getActivity()),
                            new RoundedCornersTransformation(getActivity(), 4)})
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iconImage);

            //最新图标
            holder.newIcon.setVisibility(EmptyCheckUtil.hasText(item.left_tag_url) ? View.VISIBLE : View.GONE);
            //VIP图标
            holder.vipIcon.setVisibility(EmptyCheckUtil.hasText(item.right_tag_url) ? View.VISIBLE : View.GONE);
            //需要下载的图标
            holder.downloadIcon.setVisibility(item.getDownloaded() || item.isDownLoading ? View.GONE : View.VISIBLE);
            //进度条
            holder.progressView.setVisibility(item.isDownLoading ? View.VISIBLE : View.GONE);
            // Both draw callbacks do nothing; during a download, progress moves from 10 up to 100.
            holder.progressView.setProgress(item.progress, new DownloadProgressCircleView.ProgressCallback() {
                @Override
                public void onDrawStart() {

                }

                @Override
                public void onDrawEnd() {

                }
            });
            //描述
            holder.titleText.setText(item.name);

            // The highlight follows selectedIndex, not the item's isSelect flag.
            if (selectedIndex == position) {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.titleText.setTextColor(Color.parseColor("#FFFFFFFF"));//选中时设置白色
            } else {
                holder.selectedView.setVisibility(View.INVISIBLE);
                holder.titleText.setTextColor(Color.parseColor("#FF999999"));
            }

            return rowView;
        }

        /**
         * Rows from getView always carry this holder once built, which onItemClick relies on when
         * it reads the tag.
         */
        private ViewHolder getViewHolder(View rowView) {
            ViewHolder holder = (ViewHolder) rowView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iconImage = (ImageView) rowView.findViewById(cn.galvivo.R.id.icon_image);
                holder.newIcon = (ImageView) rowView.findViewById(cn.galvivo.R.id.new_icon);
                holder.downloadIcon = (ImageView) rowView.findViewById(cn.galvivo.R.id.download_icon);
                holder.progressView = (DownloadProgressCircleView) rowView.findViewById(cn.galvivo.R.id.refresh_icon);
                holder.vipIcon = (ImageView) rowView.findViewById(cn.galvivo.R.id.vip_icon);
                holder.titleText = (TextView) rowView.findViewById(com.moxin.caipai.R.id.title_text);
                holder.selectedView = (RelativeLayout) rowView.findViewById(cn.galvivo.R.id.selected_view);
                rowView.setTag(holder);
            }
            return holder;
        }

        /**
         * Handles three cases in order: a download in progress only shows a toast, an item that is
         * not downloaded starts its download, and a downloaded item is selected.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getTemplateItem(position).isDownLoading){
                //正在下载中
                ToastUtil.showToast(getActivity(),"正在下载中");
                return;
            }
            //判断资源是否下载
            if (!getTemplateItem(position).getDownloaded()) {
                // Set before the download is queued, so a second tap on this item hits the
                // in-progress branch.
                getTemplateItem(position).isDownLoading = true;
                long downloadId = DownloadUtil.enqueueDownload(getTemplateItem(position).config_url,
                        getTemplateItem(position).config_path);
                // Updates the tapped row at once instead of waiting for the next full redraw.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.progressView.setVisibility(View.VISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);

                FilmDownloadHashBean hashBean = new FilmDownloadHashBean();
                hashBean.id = downloadId;
                hashBean.position = position;
                // Stored under the id's string form, which is the key onDownloadComplete looks up.
                downloadTasks.put(String.valueOf(downloadId), hashBean);
                return;
            }

            //用户选中了相应过渡
            for (int i = 0; i < getCount(); i++) {
                getTemplateItem(i).isSelect = false;
            }
            selectedIndex = position;
            notifyDataSetChanged();
            ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = getTemplateItem(position);

            applyTransition(item, position);
            Map<String, String> map = new HashMap<>();
            map.put("transiton_id",item.template_id);
            // Each local type records its own statistics event with the template id; any other
            // value records nothing.
            switch (localType){
                case "header":
                    StatUtils.recordEventWithParams(20616,map);
                    break;
                case "photo":
                    StatUtils.recordEventWithParams(20421,map);
                    break;
                case "text":
                    StatUtils.recordEventWithParams(20514,map);
                    break;
                case "video":
                    StatUtils.recordEventWithParams(20316,map);
                    break;
                default:
                    break;
            }
        }
    }
}
