/*
 * Shows subtitle effects as a paged grid, six items per page in three columns, with a built-in
 * default entry always at index 0. The list first comes from effects saved in preferences and is
 * replaced by the server list once that request returns with items. Tapping an item that is
 * already on disk selects it, records its id and cloud code in MediaSingleInstance and posts a
 * TextEffectEvent. Tapping any other item starts a TemplateDownloader download, whose handler
 * messages update that item's progress. selectedItem holds the current choice and lastSelectedItem
 * the committed one, so callers can read the chosen effect's JSON config or revert to the last
 * committed choice.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.SubTitleEffectBody;
import cn.galvivo.modules.album_new.model.bean.TextEffectEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/******* 字幕效果页面 */
public class SubTitleEffectFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private TemplateDownloader downloader;
    /**
     * One GridView per page, indexed the same way as pageAdapters, so page i shows items 6*i up to
     * 6*i+5.
     */
    private List<GridView> pageViews = new ArrayList<>();
    private List<EffectGridAdapter> pageAdapters = new ArrayList<>();//处理subTitle item 更新
    /**
     * Created once and reused across rebuilds; it reads pageViews directly, so its count follows
     * the latest buildPages.
     */
    private EffectPagerAdapter pagerAdapter;

    /**
     * The item the user tapped most recently, which is not yet committed.
     */
    private SubTitleEffectBody.SubTitleEffectItem selectedItem;
    /**
     * The committed choice; it only changes in markSelection and getSelectedConfig(true), which
     * lets restoreSelection undo taps made after it.
     */
    private SubTitleEffectBody.SubTitleEffectItem lastSelectedItem;

    /**
     * Holds the default item at index 0 followed by saved or remote items; download positions and
     * page math index into this full list.
     */
    private List<SubTitleEffectBody.SubTitleEffectItem> items = Collections.synchronizedList(new ArrayList<SubTitleEffectBody.SubTitleEffectItem>());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subtitle_effect, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vp_subtitle);
        viewPager.setOnPageChangeListener(this);

        downloader = new TemplateDownloader();
        // Download messages are delivered to downloadHandler, which maps them back to entries of
        // items by position.
        downloader.handler = downloadHandler;

        //默认字幕效果
        SubTitleEffectBody.SubTitleEffectItem defaultEffect = new SubTitleEffectBody.SubTitleEffectItem();
        defaultEffect.isLocal = true;
        defaultEffect.isDefault = true;
        // Added before the saved items, so the default stays at index 0 and a stored download
        // position of 0 would refer to it.
        items.add(0, defaultEffect);

        //本地配置
        List<SubTitleEffectBody.SubTitleEffectItem> savedItems = loadSavedItems();
        if (savedItems != null && EmptyCheckUtil.hasCollectionItems(savedItems)) {
            // Flags are set before the items are appended, so the first grid bind already reflects
            // the previous choice.
            markSelection(savedItems);
            items.addAll(savedItems);
        }

        buildPages();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 遍历检测 标记当前自己选中的字幕
     */
    private void markSelection(List<SubTitleEffectBody.SubTitleEffectItem> items) {
        for (SubTitleEffectBody.SubTitleEffectItem item : items) {
            // An item matches when its style_id equals the globally remembered textEffectId; the
            // default item has no style_id and never matches here.
            if (item.style_id != null && item.style_id.equals(MediaSingleInstance.INSTANCE.textEffectId)) {
                item.isSelect = true;
                selectedItem = item;
                // Every match overwrites both fields, so if several items share the id, the last
                // one in the list wins.
                lastSelectedItem = selectedItem;
            } else {
                item.isSelect = false;
            }
        }
    }

    /***
     * 构建字幕效果页面
     */
    private void buildPages() {
        // Without a context no GridView can be created; the old pages stay in place.
        if (getContext() == null) {
            return;
        }
        pageViews.clear();
        pageAdapters.clear();
        // Example: 8 items give ceil(8/6) = 2 pages, with page 0 showing items 0 to 5 and page 1
        // showing items 6 and 7.
        int pagesNum = (int) Math.ceil(items.size() * 1.0f / 6);
        for (int i = 0; i < pagesNum; i++) {
            GridView pageView = new GridView(getContext());
            int fromIndex = 6 * i;
            int indexTo = 6 * (i + 1);
            // The last page is clamped to the list size, so 8 items give page 1 the range 6 to 8
            // (exclusive).
            indexTo = indexTo >= items.size() ? items.size() : indexTo;
            // The adapter receives a subList view backed by items, not a copy. Any time items is
            // restructured, as fetchRemoteItems does, buildPages must run again so the adapters
            // get new views.
            EffectGridAdapter adapter = new EffectGridAdapter(items.subList(fromIndex, indexTo));
            pageView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            pageView.setNumColumns(3);
            pageViews.add(pageView);
            pageAdapters.add(adapter);
        }
        if (pagerAdapter == null) {
            pagerAdapter = new EffectPagerAdapter();
        }
        // The adapter is set again even when it is reused, so the ViewPager drops old pages and
        // instantiates the rebuilt GridViews.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    public void saveBody(SubTitleEffectBody b) {
        if (b == null) {
            return;
        }
        Gson gson = new Gson();
        String str = gson.toJson(b);
        // Stored under the same key that loadSavedItems reads, so the next onCreateView starts
        // from the last server list.
        MyPreference.INSTANCE.setAttributeString("v1_subtitleffect", str);
    }

    private List<SubTitleEffectBody.SubTitleEffectItem> loadSavedItems() {
        String str = MyPreference.INSTANCE.getAttributeString("v1_subtitleffect", null);
        if (str != null) {
            Gson gson = new Gson();
            SubTitleEffectBody body = gson.fromJson(str, SubTitleEffectBody.class);
            // A stored body with an empty table counts the same as nothing stored, so the grid
            // shows only the default item.
            if (body != null && EmptyCheckUtil.hasCollectionItems(body.table)) {
                return body.table;
            }
        }

        return null;
    }

    @Override
    protected void loadData(ResultCallback callback, boolean needRefresh, boolean firstLoad) {
        super.loadData(callback, needRefresh, firstLoad);
        // Each load request triggers a server fetch; the saved list stays on screen until the
        // response arrives.
        fetchRemoteItems();
    }

    private void fetchRemoteItems() {
        String version = AlbumRenderContext.getRenererVersion();
        Call<BaseResponse<SubTitleEffectBody>> call = RetrofitManager.getInstance().getApi().getSubTitleEffects(1, version);
        call.enqueue(new retrofit2.Callback<BaseResponse<SubTitleEffectBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<SubTitleEffectBody>> call, Response<BaseResponse<SubTitleEffectBody>> response) {
                if (response.body() != null && response.body().data != null) {
                    // An empty or missing remote table leaves the current items and pages
                    // unchanged.
                    if (EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                        // Clearing makes the existing page adapters' subList views stale, which is
                        // why buildPages runs at the end of this block.
                        items.clear();

                        SubTitleEffectBody.SubTitleEffectItem defaultEffect = new SubTitleEffectBody.SubTitleEffectItem();
                        defaultEffect.isLocal = true;
                        defaultEffect.isDefault = true;
                        items.add(0, defaultEffect);

                        // Runs on the new server objects, so selectedItem and lastSelectedItem
                        // point into the fresh list. If no server item matches, both keep their
                        // old references.
                        markSelection(response.body().data.table);
                        items.addAll(response.body().data.table);
                        saveBody(response.body().data);
                        buildPages();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SubTitleEffectBody>> call, Throwable t) {
                // A failed request only cancels the call; the saved or default items stay on
                // screen.
                call.cancel();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获取数据
     */
    public JSONObject getConfigJson() {
        String path = null;
        // Unlike getSelectedConfig, this reads the uncommitted selection and never touches
        // lastSelectedItem. readConfig may still copy lastSelectedItem into style_data.
        if (this.selectedItem != null) {
            if (this.selectedItem.config_path != null) {
                path = this.selectedItem.config_path;
            }
        }

        if (path != null) {
            return readConfig(path);
        }
        return null;
    }

    //获取选中的配置
    public JSONObject getSelectedConfig(boolean updateLast) {
        String path = null;
        if (this.selectedItem != null && this.selectedItem.config_path != null) {
            // With updateLast true, the current tap is committed and its config returned. With
            // false, the previous committed config is returned, which lets a caller discard an
            // uncommitted tap.
            if (updateLast) {
                this.lastSelectedItem = this.selectedItem;
                path = this.lastSelectedItem.config_path;
                return readConfig(path);
            } else {
                if (lastSelectedItem != null) {
                    path = lastSelectedItem.config_path;
                    return readConfig(path);
                }
            }
        } else {
            // With no usable selection, only the revert path returns anything; committing with
            // nothing selected gives null and leaves lastSelectedItem unchanged.
            if (!updateLast) {
                if (lastSelectedItem != null && lastSelectedItem.config_path != null) {
                    path = lastSelectedItem.config_path;
                    return readConfig(path);
                }
            }
        }
        return null;
    }

    private JSONObject readConfig(String path) {
        if (path == null) {
            return null;
        }

        // As a side effect, style_data is set from the committed item even if the file below is
        // missing. The default item is skipped, so style_data keeps its previous value when the
        // default is committed.
        if (lastSelectedItem != null) {
            if (!lastSelectedItem.isDefault) {
                MediaSingleInstance.INSTANCE.style_data = lastSelectedItem;
            }
        }

        path = AppConfig.rootDir + path;
        // Every ".gz" in the path is removed, so a config_path of "sub/a.json.gz" becomes rootDir
        // + "sub/a.json".
        path = path.replace(".gz", "");
        File file = new File(path);
        String jsonStr = FileUtil.INS.readFile2String(file);
        // A missing or unreadable file gives null, and so does malformed JSON through the catch
        // below.
        if (jsonStr == null) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void selectItem(SubTitleEffectBody.SubTitleEffectItem item) {
        // Clears every flag first, so at most one item in items carries isSelect after this
        // method.
        for (SubTitleEffectBody.SubTitleEffectItem effectItem : items) {
            effectItem.isSelect = false;
        }
        item.isSelect = true;
        this.selectedItem = item;
        // Every page is refreshed, because the previously selected item may be on a different page
        // from the new one.
        for (EffectGridAdapter adapter : pageAdapters) {
            adapter.notifyDataSetChanged();
        }

        //记录选中的字幕效果
        MediaSingleInstance.INSTANCE.textEffectId = item.style_id;
        MediaSingleInstance.INSTANCE.textEffectCloudCode = item.cloud_code;

        // lastSelectedItem is left alone here; the choice is committed only when
        // getSelectedConfig(true) is called.
        EventBus.getDefault().post(new TextEffectEvent(""));
    }

    /**
     * 恢复之前的选择
     */
    public void restoreSelection() {
        if (EmptyCheckUtil.hasCollectionItems(items)) {
            for (SubTitleEffectBody.SubTitleEffectItem effectItem : items) {
                effectItem.isSelect = false;
            }
        }
        if (lastSelectedItem != null) {
            this.selectedItem = lastSelectedItem;
            this.selectedItem.isSelect = true;
            MediaSingleInstance.INSTANCE.textEffectId = lastSelectedItem.style_id;
            MediaSingleInstance.INSTANCE.textEffectCloudCode = lastSelectedItem.cloud_code;
        } else {
            this.selectedItem = null;
            // A null textEffectId makes getView mark the default item selected on the next bind.
            MediaSingleInstance.INSTANCE.textEffectId = null;
            MediaSingleInstance.INSTANCE.textEffectCloudCode = null;
        }
        if (EmptyCheckUtil.hasCollectionItems(pageAdapters)) {
            for (EffectGridAdapter adapter : pageAdapters) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    class EffectViewHolder {
        public ImageView thumbView;
        public RelativeLayout selectLayout;
        public ImageView downloadIcon;
        public TextView defaultLabel;
        public TextView progressLabel;
    }

    /**
     * 字幕效果item gridview adapter
     */
    class EffectGridAdapter extends BaseAdapter {

        private List<SubTitleEffectBody.SubTitleEffectItem> effects;

        public EffectGridAdapter(List<SubTitleEffectBody.SubTitleEffectItem> list) {
            this.effects = list;
        }

        @Override
        public int getCount() {

            // effects is a subList view into items, so its size follows the page range set in
            // buildPages.
            return effects != null ? effects.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SubTitleEffectBody.SubTitleEffectItem item = effects.get(position);
            EffectViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SubTitleEffectFragment.this.getContext()).inflate(R.layout.item_subtitle_effect, parent, false);
                holder = new EffectViewHolder();
                holder.thumbView = (ImageView) convertView.findViewById(R.id.tv_subtitle_effect);
                holder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_select);
                holder.downloadIcon = (ImageView) convertView.findViewById(R.id.iv_download);
                holder.defaultLabel = (TextView) convertView.findViewById(R.id.tv_default_effect);
                holder.progressLabel = (TextView) convertView.findViewById(R.id.tv_progress);
                convertView.setTag(holder);
            } else {
                holder = (EffectViewHolder) convertView.getTag();
            }

            // 用户上次选中的当前item  或者第一次运行  默认选中
            if (item.style_id == null && MediaSingleInstance.INSTANCE.textEffectId == null) {
                item.isSelect = true;
            }
            // 与上次选中字幕样式id匹配
            if (item.style_id != null && item.style_id.equals(MediaSingleInstance.INSTANCE.textEffectId)) {
                item.isSelect = true;
            }

            // Local status is recomputed on every bind from the file under storageDir, with ".gz"
            // removed, compared against config_etag. A tap that happens before a rebind uses the
            // last computed value.
            if (TemplateDownloader.isFileChanged((AppConfig.storageDir + item.config_path).replace(".gz", ""), item.config_etag)) {
                item.isLocal = false;
            } else {
                item.isLocal = true;
            }
            if (item.isLocal) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
            if (item.isDefault) {
                holder.thumbView.setVisibility(View.GONE);
                holder.defaultLabel.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                if (item.isSelect) {
                    holder.selectLayout.setBackgroundResource(R.drawable.photo_title_effect_bg);
                } else {
                    holder.selectLayout.setBackgroundResource(R.drawable.photo_title_effect_normal_bg);
                }
            } else {
                // While a download runs, the thumbnail is swapped for a percentage label. Example:
                // progress 40 shows "40%".
                if (item.isDownLoad) {
                    holder.thumbView.setVisibility(View.GONE);
                    holder.defaultLabel.setVisibility(View.GONE);
                    holder.progressLabel.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(item.progress + "%");
                } else {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.defaultLabel.setVisibility(View.GONE);
                    holder.progressLabel.setVisibility(View.GONE);
                }

                if (item.isSelect) {
                    holder.selectLayout.setBackgroundResource(R.drawable.photo_title_effect_bg);
                    // Selected items show pic_1 and unselected ones pic_0.
                    ImageLoader.loadBitmap(getContext(), item.pic_1, holder.thumbView);
                } else {
                    holder.selectLayout.setBackgroundResource(R.drawable.photo_title_effect_normal_bg);
                    ImageLoader.loadBitmap(getContext(), item.pic_0, holder.thumbView);
                }
            }

            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.isLocal) {
                        selectItem(item);
                    } else {
                        // isDownLoad guards against repeated taps, so one item never starts a
                        // second download while its first is running.
                        if (!item.isDownLoad) {
                            item.isDownLoad = true;
                            // The position passed is the index in the full items list, not in this
                            // page, and the handler messages use it that way.
                            downloader.downloadSubTitleEffect(item, items.indexOf(item));
                        }
                    }

                }
            });

            return convertView;
        }
    }

    class EffectPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are pre-built GridViews, so each one is added on demand and the same view
            // object is returned as its key.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }

    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DownLoadBean downLoadBean;
            switch (msg.what) {
                // Each message's DownLoadBean.position indexes the full items list, set by the
                // click handler through items.indexOf.
                case 134: // 开始下载
                    downLoadBean = (DownLoadBean) msg.obj;
                    if (downLoadBean != null) {
                        // Resets progress so the label starts at "0%" instead of showing a value
                        // from an earlier download.
                        items.get(downLoadBean.position).isDownLoad = true;
                        items.get(downLoadBean.position).progress = 0;
                        refreshPageAt(downLoadBean.position);
                    }
                    break;
                case 135: // 下载进度
                    downLoadBean = (DownLoadBean) msg.obj;
                    if (downLoadBean != null) {
                        items.get(downLoadBean.position).progress = downLoadBean.downLoadProgress;
                        refreshPageAt(downLoadBean.position);
                    }
                    break;
                case 136: // 下载结束
                    downLoadBean = (DownLoadBean) msg.obj;
                    if (downLoadBean != null) {
                        // Clearing isDownLoad lets the next bind recheck the file and show the
                        // thumbnail again; the item is not auto-selected.
                        items.get(downLoadBean.position).isDownLoad = false;
                        refreshPageAt(downLoadBean.position);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 刷新该位置所在的页面
    private void refreshPageAt(int position) {

        // Converts a full-list index to its page. Example: position 8 gives page 1, so only that
        // page's adapter is refreshed.
        int pageIndex = position / 6;
        // Ignores positions past the last page, for example when pages have not been built yet.
        if (pageIndex < pageAdapters.size()) {
            pageAdapters.get(pageIndex).notifyDataSetChanged();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
