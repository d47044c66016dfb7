/*
 * Shows a horizontal list of album templates: a built-in default at index 0, then server
 * templates, first from a preference cache and then from a network fetch that replaces them.
 * Tapping a template that is on disk selects it; tapping one that is not starts a download.
 * Download progress comes back through a Handler as messages that carry the item's list position.
 * The selection is stored as a folder key in MediaSingleInstance and as selectedIndex.
 * loadSelectedConfig and checkTemplateAvailable then read that selection to load the template's
 * JSON config or to block it with a VIP prompt.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.TemplateChangeEvent;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody.TemplateItem;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 模板列表
 */
public class TemplateFragment extends BaseFragment {

    private RecyclerView templateListView;
    /**
     * Both places that fill this list add the default item first, so server item k of the response
     * table sits at position k+1 here and in the adapter.
     */
    private List<TemplateItem> templateItems = new ArrayList<>();
    private TemplateAdapter adapter;
    private TemplateDownloader downloadManager;
    /**
     * Static, so it is shared by every instance; it stays null when the default is selected or
     * when no on-disk template matches the current key.
     */
    public static String selectedLogoPath;
    private boolean isVip;
    /**
     * -1 until something is selected, 0 for the default item, and a list position above 0 for a
     * server template; loadSelectedConfig and checkTemplateAvailable treat any value at or below 0
     * as the default.
     */
    private int selectedIndex = -1;
    /**
     * Preference key under which the last successful template response is stored as Gson JSON.
     */
    public static String templateUpdateKey = "template_update";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_template, container, false);
        templateListView = v.findViewById(R.id.rcv_template_list);
        MyLinearLayoutManager manager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        templateListView.setLayoutManager(manager);

        // isLocal is true, so a tap on this placeholder selects it instead of starting a download;
        // its id 1000 matches the one loadSelectedConfig uses for the default.
        TemplateItem defaultItem = new TemplateItem();
        defaultItem.isSelect = false;
        defaultItem.isDownLoad = false;
        defaultItem.isLocal = true;
        defaultItem.template_id = 1000;
        defaultItem.available = true;//默认模板可用
        templateItems.add(defaultItem);
        // 加载缓存数据
        List<TemplateListBody.TemplateItem> cachedDatas = loadCachedTemplates();
        if (cachedDatas != null) {
            // This runs before addAll so the +1 offset inside refreshLocalState matches the
            // positions the items will have once they follow the default item.
            refreshLocalState(cachedDatas);
            templateItems.addAll(cachedDatas);
        }
        adapter = new TemplateAdapter();
        templateListView.setAdapter(adapter);
        downloadManager = new TemplateDownloader();
        // The downloader reports progress through this handler, so it must be set before any tap
        // can start a download.
        downloadManager.handler = handler;
        ((SimpleItemAnimator) templateListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Registers for BuyVipSuccessEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // VIP state is recomputed whenever the page's visibility changes, as well as in onResume
        // and loadData.
        updateVipState();
    }

    // 是否需要下载、选中标志
    private void refreshLocalState(List<TemplateListBody.TemplateItem> items) {
        // Reset first; it is set again only if an on-disk item matches the current template key.
        selectedLogoPath = null;
        for (TemplateItem templateItem : items) {
            // 判断是否已经下载
            String folderName = "studiotemplate" + templateItem.template_id + templateItem.code;
            String configPathStr = templateItem.config_path;
            File configPath = null;
            if (configPathStr != null) {
                // The file is looked up without the .gz suffix, e.g. config_path "t/a.json.gz" is
                // checked as rootDir + "t/a.json".
                configPathStr = configPathStr.replace(".gz", "");
                configPath = new File(AppConfig.rootDir + configPathStr);
            }
            // A null path or a missing file marks the item as needing a download; continue skips
            // the selection check for it.
            if (configPath == null || !configPath.exists()) {
                templateItem.isLocal = false;
                continue;
            }
            templateItem.isLocal = true;
            if (folderName.equals(MediaSingleInstance.INSTANCE.templateKey)) {
                templateItem.isSelect = true;
                selectedLogoPath = templateItem.logo_path;
                // The +1 accounts for the default item that precedes this list in templateItems.
                selectedIndex = items.indexOf(templateItem) + 1;
            } else {
                templateItem.isSelect = false;
            }
        }
    }

    /**
     * Counts the user as VIP when logged in, found in the local database, and holding any
     * non-empty vip value other than "0"; in every other case the flag is false.
     */
    private void updateVipState() {
        // 更新VIP状态
        isVip = false;
        if (ServerApi.isLoggedIn()) {
            User user = UserDao.getInstance().findByUserId(ServerApi.getCurrentUserId());
            if (user != null) {
                String vipStr = user.getVip();
                if (EmptyCheckUtil.hasText(vipStr)) {
                    if (!vipStr.equals("0")) {
                        isVip = true;
                    }
                }
            }
        }
    }

    class TemplateViewHolder extends ItemViewHolder {

        public View blockView;
        public ImageView iconView;
        public ImageView vipIcon;
        public TextView descView;
        public DownLoadProgressView progressView;
        public ImageView downloadIcon;
        public View selectedMark;

        /**
         * When isItem is false, no child views are looked up and every field stays null.
         */
        public TemplateViewHolder(View v, boolean isItem) {
            super(v, isItem);
            if (isItem) {
                blockView = v.findViewById(R.id.view_block);
                iconView = v.findViewById(R.id.riv_template_icon);
                descView = v.findViewById(R.id.tv_desc);
                progressView = v.findViewById(R.id.pgb_download);
                downloadIcon = v.findViewById(R.id.iv_download);
                selectedMark = v.findViewById(R.id.v_select);
                vipIcon = v.findViewById(R.id.iv_vip_only);
            }
        }
    }

    class TemplateAdapter extends BaseRecyclerAdapter<TemplateViewHolder> {

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int layoutId, boolean isItem) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_template, parent, false);
            // Every holder created here is an item holder, so all child views are bound.
            return new TemplateViewHolder(v, true);
        }

        @Override
        public TemplateViewHolder getViewHolder(View v) {
            return new TemplateViewHolder(v, false);
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, final int position, boolean showDivider) {
            // The holder's current adapter position is used to index the list, and both click
            // handlers capture it along with the bound position.
            final int adapterPosition = holder.getAdapterPosition();
            final TemplateItem templateItem = templateItems.get(adapterPosition);
            if (adapterPosition == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.newalbum_template);
                holder.descView.setText("默认");
                // The default row counts as selected exactly when no template key is set, so it
                // follows selections made in selectTemplate or loadSelectedConfig without a
                // separate flag.
                if (EmptyCheckUtil.hasText(MediaSingleInstance.INSTANCE.templateKey)) {
                    templateItem.isSelect = false;
                } else {
                    templateItem.isSelect = true;
                }
                if (templateItem.isSelect) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                    selectedIndex = adapterPosition;
                } else {
                    holder.selectedMark.setVisibility(View.GONE);
                }
                holder.progressView.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.GONE);
                holder.vipIcon.setVisibility(View.GONE);
            } else {
                holder.blockView.setVisibility(View.GONE);
            }
            // Holders are recycled, so every view state is reset here before it is set again from
            // the item.
            if (adapterPosition > 0) {
                ImageLoader.loadImageFromServer(getContext(), templateItem.logo_path, R.drawable.placeholder_100_100, holder.iconView);
                holder.descView.setText(templateItem.name);
                holder.selectedMark.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.GONE);
                // Stops a progress animation left over from a previous binding of this holder.
                if (holder.progressView.getVisibility() == View.VISIBLE) {
                    holder.progressView.setVisibility(View.GONE);
                    holder.progressView.stopProgress();
                }
                // A non-local item shows one of two states: downloading, where the label becomes
                // the percentage (e.g. "45%"), or idle, where the download icon is shown.
                if (!templateItem.isLocal) {
                    if (templateItem.isDownLoad) { // 下载中进行进度展示
                        if (holder.progressView.getVisibility() == View.GONE) {
                            holder.progressView.setVisibility(View.VISIBLE);
                            holder.progressView.startProgress();
                        }
                        holder.descView.setText(templateItem.downLoadProgress + "%");
                    } else {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
                // 添加vip角标图片
                if (EmptyCheckUtil.hasText(templateItem.tag_path)) {
                    holder.vipIcon.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageNoPlaceholder(getContext(), templateItem.tag_path, holder.vipIcon);
                } else {
                    holder.vipIcon.setVisibility(View.GONE);
                }
                if (templateItem.isSelect) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                }
            }
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the current selection are ignored. The isDownLoad flag is set before
                    // the call so repeated taps cannot start a second download of the same item.
                    if (templateItem.isSelect) {
                        return;
                    }
                    if (templateItem.isLocal) {
                        selectTemplate(adapterPosition);
                    } else if (!templateItem.isDownLoad) {
                        templateItem.isDownLoad = true;
                        // The bound position passed here comes back as DownLoadBean.position,
                        // which the handler uses to find the item again.
                        downloadManager.downloadTemplate(templateItem, position);
                    }
                }
            });
        }

        /**
         * Clears every flag, then marks only the chosen item. It stores a null key for the default
         * or the studiotemplate+id+code key for a server item, redraws the list, saves the draft
         * and posts TemplateChangeEvent.
         */
        private void selectTemplate(int position) {
            for (TemplateItem item : templateItems) item.isSelect = false;
            if (position == 0) {
                MediaSingleInstance.INSTANCE.templateKey = null;
                selectedLogoPath = null;
            } else {
                TemplateItem templateItem = templateItems.get(position);
                String folderName = templateItem.template_id + templateItem.code;
                folderName = "studiotemplate" + folderName;
                MediaSingleInstance.INSTANCE.templateKey = folderName;
                selectedLogoPath = templateItem.logo_path;
            }
            templateItems.get(position).isSelect = true;
            // A full refresh is used because the previously selected row, wherever it is, must
            // lose its mark.
            adapter.notifyDataSetChanged();
            selectedIndex = position;
            DraftHandler.INS.setSaveDraft(true);
            DraftHandler.INS.saveDraft();
            EventBus.getDefault().post(new TemplateChangeEvent(""));
        }

        @Override
        public int getAdapterItemCount() {
            return templateItems.size();
        }
    }

    // 下载进度消息，由模板下载器发送
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a DownLoadBean, and its position indexes the current templateItems,
            // so it has to refer to the list the download was started from.
            DownLoadBean downLoadBean = (DownLoadBean) msg.obj;
            TemplateItem templateItem = templateItems.get(downLoadBean.position);
            switch (msg.what) {
                // Codes 121 and 122 are handled the same way: the item stays in the downloading
                // state and takes the reported percentage.
                case 121:
                    templateItem.isDownLoad = true;
                    templateItem.downLoadProgress = downLoadBean.downLoadProgress;
                    break;
                case 122:
                    templateItem.isDownLoad = true;
                    templateItem.downLoadProgress = downLoadBean.downLoadProgress;
                    break;
                case 123:
                    templateItem.isDownLoad = false;
                    templateItem.downLoadProgress = downLoadBean.downLoadProgress;
                    // A failed download leaves isLocal false and isDownLoad false, so the row
                    // shows the download icon again and can be tapped to retry.
                    templateItem.isLocal = downLoadBean.downLoadSuccess;
                    break;
            }
            // Only the affected row is rebound, and that rebind shows the progress bar, the
            // percentage or the final state.
            adapter.notifyItemChanged(downLoadBean.position);
        }
    };

    /**
     * Stores the whole response body, so loadCachedTemplates can rebuild the same table on the
     * next onCreateView; a null body leaves the old cache in place.
     */
    public void saveTemplateCache(TemplateListBody body) {
        if (body == null) {
            return;
        }
        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString(templateUpdateKey, gson.toJson(body));
    }

    /**
     * Returns null when nothing is cached or the cached table is empty, which leaves only the
     * default item shown.
     */
    private List<TemplateListBody.TemplateItem> loadCachedTemplates() {
        String cacheString = MyPreference.INSTANCE.getAttributeString(templateUpdateKey, null);
        if (cacheString != null) {
            Gson gson = new Gson();
            TemplateListBody body = gson.fromJson(cacheString, TemplateListBody.class);
            if (body != null && EmptyCheckUtil.hasCollectionItems(body.table)) {
                return body.table;
            }
        }
        return null;
    }

    /**
     * Refreshes VIP state before fetching, so both follow each data load.
     */
    @Override
    protected void loadData(ResultCallback callback, boolean showLoading, boolean cacheOnly) {
        super.loadData(callback, showLoading, cacheOnly);
        updateVipState();
        fetchTemplates();
    }

    /**
     * Runs on the main thread because fetchTemplates' success path touches the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        fetchTemplates();
    }

    /**
     * Only a response with a non-empty table replaces the list; a failure, a null body or an empty
     * table leaves the current items, including cached ones, untouched.
     */
    private void fetchTemplates() {
        Call<BaseResponse<TemplateListBody>> call = RetrofitManager.getInstance().getApi().getTemplateList(AlbumRenderContext.getRenererVersion());
        call.enqueue(new Callback<BaseResponse<TemplateListBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<TemplateListBody>> call, Response<BaseResponse<TemplateListBody>> response) {
                if (response.body() != null && response.body().data != null && EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                    // The list is rebuilt from scratch with a new default item, so selectedIndex
                    // is recomputed by refreshLocalState, or on the next bind of row 0, rather
                    // than kept from the old list.
                    templateItems.clear();
                    TemplateItem defaultItem = new TemplateItem();
                    defaultItem.isSelect = false;
                    defaultItem.isDownLoad = false;
                    defaultItem.isLocal = true;
                    defaultItem.template_id = 1000;
                    defaultItem.available = true;
                    templateItems.add(defaultItem);
                    refreshLocalState(response.body().data.table);
                    templateItems.addAll(response.body().data.table);
                    adapter.notifyDataSetChanged();
                    saveTemplateCache(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<TemplateListBody>> call, Throwable t) {

            }
        });
    }

    /**
     * 加载选中的配置文件
     */
    public JSONObject loadSelectedConfig() {
        // The default branch points at the bundled files under rootDir/local and builds
        // templateCouldCode as "1000,local/default_template.json," followed by the config file's
        // MD5. It also fills a TemplateItem so template_data is set in both branches.
        if (selectedIndex <= 0) {
            String config_path = AppConfig.rootDir + "local/default_template.json";
            JSONObject jsonObject = readJsonFile(config_path);
            MediaSingleInstance.INSTANCE.templateMusicPath = AppConfig.rootDir + "local/default_audio.m4a";
            MediaSingleInstance.INSTANCE.templateKey = null;
            MediaSingleInstance.INSTANCE.templateCouldCode = "1000,local/default_template.json," + Md5Util.fileMd5(config_path);
            TemplateListBody.TemplateItem item = new TemplateListBody.TemplateItem();
            item.name = "默认";
            item.cloud_code = MediaSingleInstance.INSTANCE.templateCouldCode;
            item.template_id = 1000;
            item.config_path = "local/default_template.json";
            item.config_etag = Md5Util.fileMd5(config_path);
            item.logo_path = "local/default_template_logo.png";
            MediaSingleInstance.INSTANCE.template_data = item;
            return jsonObject;
        }
        // For a server template the item's own cloud_code and config_path are used; the config may
        // be null if the file has been removed since it was listed.
        TemplateItem item = templateItems.get(selectedIndex);
        MediaSingleInstance.INSTANCE.templateCouldCode = item.cloud_code;
        MediaSingleInstance.INSTANCE.template_data = item;
        return loadConfig(item.config_path);
    }

    private JSONObject loadConfig(String config_path) {
        // Strips .gz the same way refreshLocalState does, so the file read here is the one whose
        // existence made the item local.
        config_path = config_path.replace(".gz", "");
        String filePath = AppConfig.rootDir + config_path;
        return readJsonFile(filePath);
    }

    /**
     * Returns null for a missing file or for text that does not parse as a JSON object. Lines are
     * joined without separators, which keeps JSON valid as long as no string value spans two
     * lines.
     */
    public static JSONObject readJsonFile(String filePath) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (is == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return new JSONObject(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed before the stream; closing the stream again afterwards is
            // harmless for FileInputStream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a VIP change made in another screen, such as the VIP center opened by
        // showVipAlert.
        updateVipState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super so no BuyVipSuccessEvent reaches a destroyed fragment; the
        // downloader is released after that.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        downloadManager.release();
    }

    /**
     * Returns true and shows the VIP prompt when the selected server template is unavailable, or
     * when an MV music selection is flagged as unavailable. The first check uses the template's
     * own alert_msg; the second falls back to a fixed message when mvAlertMsg is empty.
     */
    public boolean checkTemplateAvailable() {
        if (selectedIndex > 0 && !templateItems.get(selectedIndex).available) {
            showVipAlert(templateItems.get(selectedIndex).alert_msg);
            return true;
        } else if (MediaSingleInstance.INSTANCE.isMvMusic && MediaSingleInstance.INSTANCE.mvMusicBean != null && MediaSingleInstance.INSTANCE.mvNotAvalible) {
            String alertMsg = MediaSingleInstance.INSTANCE.mvAlertMsg;
            if (!EmptyCheckUtil.hasText(alertMsg)) {
                alertMsg = "mv 模版不可用";
            }
            showVipAlert(alertMsg);
            return true;
        }
        return false;
    }

    /**
     * Confirming opens the VIP center with the source "template"; cancelling only closes the
     * dialog.
     */
    private void showVipAlert(String msg) {
        MessageDialog.showConfirm(getContext(), msg, new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(getContext(), "template");
            }

            @Override
            public void onNegative() {
            }
        });
    }
}
