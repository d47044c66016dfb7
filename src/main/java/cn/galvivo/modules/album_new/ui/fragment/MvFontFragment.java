/*
 * Shows a horizontal row of text fonts for an MV, led by a header cell that stands for "no font",
 * and lets the user download fonts and pick one. The stored list from FontStorage is shown at once
 * and then replaced by the server list, after which a background task recomputes each font's
 * status from the files on disk. Each font's status drives its cell: 0 is not on disk, 1 is
 * downloading, 2 is on disk and 3 is selected. Clicks move items between these states, and
 * TemplateDownloader reports results through downloadHandler. Every selection change, including
 * choosing the header, is posted as an MvFontChangeEvent, while an MvMusicChangeEvent swaps in a
 * new music bean and its font.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.msgevent.MvFontChangeEvent;
import cn.galvivo.modules.album_new.model.msgevent.MvMusicChangeEvent;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.manager.FontStorage;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.TemplateDownloader;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.NetworkUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class MvFontFragment extends BaseFragment {
    @BindView(R.id.font_rlv)
    RecyclerView mFontRlv;

    /**
     * Header cell inflated from the same layout as the font items. It is added as adapter header
     * index 0, so each font's data index is one less than its layout position.
     */
    private View headerView;
    private FontAdapter adapter;

    private TemplateDownloader fontDownloader;
    /**
     * Font currently shown as selected, or null when the header "no font" option is active. The
     * item-click branch checks for null to know it must clear the header's highlight.
     */
    private TextFontBean.Font selectedFont;
    /**
     * Music being edited. Its fontInfo decides which font refreshFontStatus marks as selected and
     * whether the header starts out highlighted.
     */
    private MusicNetBeanResponse.MusicBean mvMusicBean;
    /**
     * Background container of the header cell. It is set in setupRecycler and switched to the
     * selected drawable whenever no font is chosen.
     */
    private RelativeLayout imgContainer;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mv_font, container, false);
        headerView = inflater.inflate(R.layout.recyclerview_blibullet_feature_font, null);

        fontDownloader = new TemplateDownloader();
        // downloadHandler is a field initializer, so it already exists here. Download results come back
        // through it on the main looper.
        fontDownloader.handler = downloadHandler;

        // Views must be bound before setupRecycler, which uses mFontRlv. Arguments are read before
        // setup because the header's first highlight depends on mvMusicBean, and the adapter must
        // exist before bindListeners attaches click handlers to it.
        ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);

        readArguments();
        setupRecycler();
        bindListeners();
        loadFonts();

        return view;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mvMusicBean = args.getParcelable("mMvMusicBean");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    //切换背景音乐
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MvMusicChangeEvent event) {
        // The new bean replaces the current one and its fontInfo becomes selectedFont. The loop
        // only turns every status 3 back to 2; no item is marked 3 here.
        MusicNetBeanResponse.MusicBean mvMusicBean = event.getMvMusicBean();
        if (mvMusicBean != null) {
            this.mvMusicBean = mvMusicBean;
            selectedFont = this.mvMusicBean.fontInfo;
            if (adapter != null) {
                List<TextFontBean.Font> fonts = adapter.getData();
                if (CollectionUtil.isNotEmpty(fonts)) {
                    for (TextFontBean.Font font : fonts) {
                        if (font.status == 3) {
                            font.status = 2;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

        // When the music has no font, the header's "no font" cell is highlighted. A music that has
        // a font leaves the header background as it is.
        if (this.mvMusicBean == null || this.mvMusicBean.fontInfo == null) {
            imgContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));
        }
    }

    private void bindListeners() {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the header means no font: highlight it, drop every selected font back
                // to 2, clear selectedFont and post a change event with a null font and index 0.
                imgContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));

                List<TextFontBean.Font> fonts = adapter.getData();
                for (TextFontBean.Font font : fonts) {
                    if (font.status == 3)
                        font.status = 2;
                }
                adapter.notifyDataSetChanged();

                selectedFont = null;
                dispatchFontChange(selectedFont, 0);
            }
        });

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position is a data index, since getItem uses it directly, so notifyItemChanged
                // adds 1 to skip past the header cell.
                TextFontBean.Font item = (TextFontBean.Font) adapter.getItem(position);
                if (item == null) return;
                switch (view.getId()) {
                    case R.id.iv_cover_font://点击封面区域的操作
                        // Status 0 starts a download and marks the item 1, so a second tap only
                        // shows a toast. Without a network nothing changes.
                        if (item.status == 0) {
                            if (NetworkUtils.isNetworkAvailable()) {
                                ToastUtils.showShort("开始下载");
                                fontDownloader.downloadFont(item, position);
                                item.status = 1;
                                MvFontFragment.this.adapter.notifyItemChanged(position + 1);
                            } else {
                                ToastUtils.showShort("无可用网络");
                            }
                        } else if (item.status == 1) {
                            ToastUtils.showShort("正在下载");
                        } else if (item.status == 2) {
                            // If the header held the selection, its highlight is reset to the
                            // unselected pink background before the font takes over.
                            if (selectedFont == null) {
                                RelativeLayout rl_img_container = headerView.findViewById(R.id.rl_img_container);
                                rl_img_container.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_pink));
                            }
                            // Only one font may hold status 3. Every selected font goes back to 2
                            // before this item becomes 3, then the whole list is redrawn and the
                            // choice is posted with its data index.
                            List<TextFontBean.Font> fonts = adapter.getData();
                            for (TextFontBean.Font font : fonts) {
                                if (font.status == 3)
                                    font.status = 2;
                            }

                            item.status = 3;
                            selectedFont = item;
                            MvFontFragment.this.adapter.notifyDataSetChanged();
                            dispatchFontChange(item, position);
                        }
                        break;

                    case R.id.iv_download_font://点击下载按钮的操作
                        // The download button acts only on status 0. In the other states
                        // bindFontItem makes it INVISIBLE, so it takes no taps.
                        if (item.status == 0) {
                            if (NetworkUtils.isNetworkAvailable()) {
                                ToastUtils.showShort("开始下载");
                                fontDownloader.downloadFont(item, position);

                                item.status = 1;
                                MvFontFragment.this.adapter.notifyItemChanged(position + 1);
                            } else {
                                ToastUtils.showShort("无可用网络");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Wraps the font (null for the header choice) and its data index in an MvFontChangeEvent and
     * posts it on the default EventBus.
     */
    private void dispatchFontChange(TextFontBean.Font item, int index){
        MvFontChangeEvent event = new MvFontChangeEvent(item,index);
        EventBus.getDefault().post(event);
    }

    /**
     * Receives download results from TemplateDownloader on the main looper, so item status and the
     * adapter change on the UI thread. Only messages whose what is 126 are handled, each carrying
     * a DownLoadBean with the data index and the outcome.
     */
    private Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 126) {
                DownLoadBean downLoadBean = (DownLoadBean) msg.obj;
                //下载结束了，刷新对应的item
                TextFontBean.Font item = adapter.getItem(downLoadBean.position);
                if (item != null) {
                    // Success makes the font selectable (2), and failure resets it to 0 so a tap
                    // retries the download. The cell at index + 1 is redrawn even when no item is
                    // found.
                    if (downLoadBean.downLoadSuccess) {
                        ToastUtils.showShort("下载成功");
                        item.status = 2;
                    } else {
                        ToastUtils.showShort("下载失败");
                        item.status = 0;
                    }
                }

                adapter.notifyItemChanged(downLoadBean.position + 1);
            }
        }
    };


    private void setupRecycler() {
        // Starts empty until loadFonts fills it. bindToRecyclerView links the adapter to the view
        // before the header is added below.
        adapter = new FontAdapter(null);
        adapter.bindToRecyclerView(mFontRlv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFontRlv.setLayoutManager(layoutManager);
        mFontRlv.setAdapter(adapter);
        mFontRlv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Layout position 0 is the header cell, so only it gets the extra 20dp left and
                // 10dp right margins.
                int position = parent.getChildLayoutPosition(view);
                if (position == 0) {
                    outRect.left = AppUtil.dp2px(20);
                    outRect.right = AppUtil.dp2px(10);
                }
            }
        });

        //处理HeaderView
        ImageView iv_cover_font = (ImageView) headerView.findViewById(R.id.iv_cover_font);
        // The header reuses the font item layout but shows a fixed image and a hidden download
        // icon. It is highlighted when the music has no font.
        imgContainer=headerView.findViewById(R.id.rl_img_container);
        iv_cover_font.setImageResource(R.mipmap.short_film_text_non_def);
        if (mvMusicBean == null || mvMusicBean.fontInfo == null) {
            imgContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));
        }

        ImageView iv_download_font = (ImageView) headerView.findViewById(R.id.iv_download_font);
        iv_download_font.setVisibility(View.GONE);
        headerView.setMinimumHeight(AppUtil.dp2px(126));

        // Inserted at header index 0. The last argument 0 is LinearLayout.HORIZONTAL, matching the
        // horizontal list.
        adapter.addHeaderView(headerView, 0, 0);
    }

    private void loadFonts() {
        // The stored list is shown at once so the row isn't empty while the request runs. Its
        // statuses stay as stored until refreshFontStatus runs.
        adapter.setNewData(FontStorage.loadFonts());
        RetrofitManager.getInstance().getApi().getTextFontList(1, FilmRenderContext.getRenererVersion()).enqueue(new retrofit2.Callback<BaseResponse<TextFontBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<TextFontBean>> call, Response<BaseResponse<TextFontBean>> response) {
                List<TextFontBean.Font> fonts;
                // A missing body, missing data or a state other than 200 falls back to the stored
                // list. A good response is saved, replacing the stored list.
                if (response.body() == null || response.body().data == null || response.body().state != 200) {
                    fonts = FontStorage.loadFonts();
                } else {
                    fonts = response.body().data.table;
                    FontStorage.saveFonts(fonts);
                }

                // Both branches recompute statuses in the background. onFailure, by contrast,
                // shows the stored list without refreshing its statuses.
                if (fonts != null) {
                    adapter.setNewData(fonts);
                    refreshFontStatus(fonts);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<TextFontBean>> call, Throwable t) {
                List<TextFontBean.Font> fonts = FontStorage.loadFonts();
                adapter.setNewData(fonts);
            }
        });
    }

    //后台刷新字体的下载状态
    public void refreshFontStatus(final List<TextFontBean.Font> fonts) {
        // Runs the disk checks on a background thread and changes the same Font objects the
        // adapter holds. The row is redrawn once, in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (TextFontBean.Font font : fonts) {
                    if (font.config_path == null) {
                        continue;
                    }
                    // Every ".gz" is dropped from the config path and the result is put under
                    // AppConfig.rootDir. For example, "fonts/a/config.json.gz" becomes rootDir +
                    // "fonts/a/config.json". An empty stripped path is skipped.
                    String configPath = AppConfig.rootDir + font.config_path.replace(".gz", "");
                    if (CollectionUtil.isEmpty(font.config_path.replace(".gz", ""))) {
                        continue;
                    }
                    File config = new File(configPath);
                    // A font becomes 2 only when the unpacked config exists, its MD5 equals
                    // config_etag and areResourcesReady accepts its resources. Every other case
                    // sets it to 0.
                    if (config.exists()) {
                        String etag = Md5Util.fileMd5(configPath);
                        if (etag.equals(font.config_etag)) {
                            String json = ShortFilmJsonUtil.readFileToString(configPath);
                            ConfigJSONBean configBean = new Gson().fromJson(json, ConfigJSONBean.class);
                            if (areResourcesReady(configBean.resource)) {
                                font.status = 2;
                            } else {
                                font.status = 0;
                            }
                        } else {
                            font.status = 0;
                        }
                    } else {
                        font.status = 0;
                    }

                    // The font whose font_id matches the music's fontInfo is marked 3, overriding
                    // the disk result even when the font isn't on disk.
                    if (mvMusicBean != null && mvMusicBean.fontInfo != null) {
                        if (mvMusicBean.fontInfo.font_id.equals(font.font_id)) {
                            font.status = 3;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    //只根据第一个资源判断是否就绪，没有资源时视为就绪
    private boolean areResourcesReady(List<ConfigJSONBean.Resource> resourceList) {
        // For a ".gz" resource, an existing unpacked file counts as ready with no MD5 check.
        // Otherwise the archive must exist and match its etag, and the result is whatever
        // unzipGzipFile returns. A plain resource must exist and match its etag.
        Iterator<ConfigJSONBean.Resource> iterator = resourceList.iterator();
        if (iterator.hasNext()) {
            ConfigJSONBean.Resource resource = iterator.next();
            String path = AppConfig.rootDir + resource.path;
            if (path.endsWith(".gz")) {
                File unzipFile = new File(path.replace(".gz", ""));
                if (unzipFile.exists()) {
                    return true;
                }
                File file = new File(path);
                if (file.exists() && resource.etag.equals(Md5Util.fileMd5(path))) {
                    return GzipUtils.unzipGzipFile(file);
                }
                return false;
            }
            File file = new File(path);
            return file.exists() && resource.etag.equals(Md5Util.fileMd5(path));
        }
        return true;
    }

    /**
     * Binds each font cell. The header cell is held separately by the adapter and isn't bound
     * here.
     */
    class FontAdapter extends BaseQuickAdapter<TextFontBean.Font, BaseViewHolder> {

        FontAdapter(List<TextFontBean.Font> data) {
            super(R.layout.recyclerview_blibullet_feature_font, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, TextFontBean.Font item) {
            bindFontItem(helper, item);
        }

        protected void bindFontItem(BaseViewHolder helper, TextFontBean.Font item) {
            // Registering both ids makes taps on them reach the OnItemChildClickListener set in
            // bindListeners.
            helper.addOnClickListener(R.id.iv_download_font);
            helper.addOnClickListener(R.id.iv_cover_font);

            ImageView iv_cover_font = (ImageView) helper.getView(R.id.iv_cover_font);
            ImageView iv_download_font = (ImageView) helper.getView(R.id.iv_download_font);
            RelativeLayout rl_img_container = (RelativeLayout) helper.getView(R.id.rl_img_container);
            DownLoadProgressView progress_view = (DownLoadProgressView) helper.getView(R.id.progress_view);

            // Statuses 0 and 1 show pic_0, while 2 and 3 show pic_1. Only 3 gets the selected
            // background, only 1 shows the progress ring and only 0 shows the download icon. An
            // unknown status leaves the recycled views as they were.
            switch (item.status) {
                case 0:
                    //显示下载按钮
                    iv_download_font.setVisibility(View.VISIBLE);
                    //取消色块选中状态
                    rl_img_container.setBackgroundResource(R.drawable.radius4_rectangle_pink);
                    //加载非选中图片
                    Glide.with(mContext).load(AppConfig.getUserRootDir() + item.pic_0).placeholder(R.drawable.placeholder_100_100).into(iv_cover_font);
                    //圆环进度不显示
                    progress_view.setVisibility(View.GONE);
                    break;
                case 1:
                    //取消色块选中状态
                    rl_img_container.setBackgroundResource(R.drawable.radius4_rectangle_pink);
                    //下载按钮不显示
                    iv_download_font.setVisibility(View.INVISIBLE);
                    //加载非选中图片
                    Glide.with(mContext).load(AppConfig.getUserRootDir() + item.pic_0).placeholder(R.drawable.placeholder_100_100).into(iv_cover_font);
                    //圆环进度显示
                    progress_view.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //取消色块选中状态
                    rl_img_container.setBackgroundResource(R.drawable.radius4_rectangle_pink);
                    //加载选中图片
                    Glide.with(mContext).load(AppConfig.getUserRootDir() + item.pic_1).placeholder(R.drawable.placeholder_100_100).into(iv_cover_font);
                    //下载按钮不显示
                    iv_download_font.setVisibility(View.INVISIBLE);
                    //圆环进度不显示
                    progress_view.setVisibility(View.GONE);
                    break;
                case 3:
                    //下载按钮不显示
                    iv_download_font.setVisibility(View.INVISIBLE);
                    //加载选中图片
                    Glide.with(mContext).load(AppConfig.getUserRootDir() + item.pic_1).placeholder(R.drawable.placeholder_100_100).into(iv_cover_font);
                    //选中背景
                    rl_img_container.setBackgroundResource(R.drawable.radius4_rectangle_selected);
                    //圆环进度不显示
                    progress_view.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
}
