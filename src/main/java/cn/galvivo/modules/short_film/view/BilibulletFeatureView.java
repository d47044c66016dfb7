/*
 * A selection panel that lets the user pick a text special effect, a font and a color, each shown
 * in its own horizontal RecyclerView, and reports each choice through a FeatureChangeListener. The
 * constructor inflates and binds the layout, hands the main-thread handler to the font downloader,
 * builds the three adapters, loads all three lists and then shows the effect tab. Effects come
 * from a local singleton, while fonts and colors come from network requests; fonts are also cached
 * in FontStorage, restored from it when a request fails, and checked on disk in a background task.
 * The current choices are kept in selectedEffect, selectedFont and selectedColor, which the
 * adapters compare by reference while binding rows, so each selection change is followed by a
 * notify call. Each font row carries a status: 0 not downloaded, 1 downloading, 2 downloaded, 3
 * selected.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.TextColorBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.bean.TextSpecialEffectBean;
import cn.galvivo.modules.short_film.effects.TextSpecialEffects;
import cn.galvivo.modules.short_film.manager.FontStorage;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.TemplateDownloader;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 弹幕特效、字体、颜色选择面板
 */

public class BilibulletFeatureView extends LinearLayout {


    /**
     * Container of the reset button; a click clears the color choice through onViewClicked().
     */
    @BindView(R.id.rl_refresh)
    RelativeLayout rlRefresh;
    @BindView(R.id.duang_rlv)
    RecyclerView duangRlv;
    @BindView(R.id.font_rlv)
    RecyclerView fontRlv;
    @BindView(R.id.rl_color)
    RelativeLayout rlColor;
    @BindView(R.id.tv_duang)
    TextView tvDuang;
    @BindView(R.id.tv_font)
    TextView tvFont;
    @BindView(R.id.tv_color)
    TextView tvColor;
    @BindView(R.id.color_rlv)
    RecyclerView colorRlv;
    @BindView(R.id.rotate_iv)
    ImageView rotateIv;
    /**
     * Hidden by updateEffectPanel() when it is asked for the Duang tab.
     */
    @BindView(R.id.rl_effect)
    RelativeLayout mEffectRl;
    /**
     * Tab indicators: switchTab() makes exactly one of the three hints VISIBLE and leaves the
     * other two INVISIBLE, so they keep their layout space.
     */
    @BindView(R.id.tv_color_hint)
    View mColorHint;
    @BindView(R.id.tv_duang_hint)
    View mDuangHint;
    @BindView(R.id.tv_font_hint)
    View mFontHint;

    private Context context;
    private ColorAdapter colorAdapter;
    private FontAdapter fontAdapter;
    private EffectAdapter effectAdapter;
    /**
     * Compared by identity in EffectAdapter.bindEffect(); set to the first effect when the effect
     * list loads, so that list starts with its first item highlighted.
     */
    private TextSpecialEffectBean selectedEffect;//当前选择的特效
    /**
     * Compared by reference in bindColor(), so only the same object taken from the adapter's data
     * shows as selected.
     */
    private TextColorBean.Color selectedColor;//当前选择的颜色 null表示默认颜色，即使跟随分镜
    /**
     * Row highlighting comes from status 3, not from this field; the field only records whether
     * the header ("no font") entry is the current choice, which decides whether the header
     * background must be reset.
     */
    private TextFontBean.Font selectedFont;//当前选择的字体 null 表示默认字体。即跟随分镜

    /**
     * Text color of the active tab label; colorGray is used for the two inactive labels.
     */
    private static final int colorPink = Color.parseColor("#f55a45");
    private static final int colorGray = Color.parseColor("#797979");

    /**
     * Shares this view's handler, through which it posts download results that arrive back in
     * handleMessage().
     */
    private TemplateDownloader fontDownloader;

    /**
     * Extra first row of the font list that stands for the default font; because it is a header,
     * the data item at index p sits at adapter position p + 1.
     */
    private View fontHeaderView;

    /**
     * Resets the color to the default (null) and reports -1 as the position, since no list item is
     * chosen; changeListener is called here without a null check, so it must already be set.
     */
    @OnClick(R.id.rl_refresh)
    public void onViewClicked() {
        selectedColor = null;
        //刷新
        colorAdapter.notifyDataSetChanged();
        changeListener.onColorSelected(null, -1);
    }

    /**
     * Effect and color item clicks check this for null; the reset button and the font clicks call
     * it directly.
     */
    private FeatureChangeListener changeListener;

    public void setOnChangeListener(FeatureChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * A null color or font means the default one, which follows the storyboard.
     */
    public interface FeatureChangeListener {

        void onColorSelected(TextColorBean.Color color, int position);

        void onFontSelected(TextFontBean.Font font, int position);

        void onEffectSelected(TextSpecialEffectBean effect, int position);

    }

    /**
     * Bound to the main looper so that download results posted by fontDownloader update the
     * adapter on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Download result from fontDownloader; bean.position is the data index that was
                // passed to downloadFont().
                case 126: {
                    DownLoadBean bean = (DownLoadBean) msg.obj;
                    TextFontBean.Font font = fontAdapter.getItem(bean.position);
                    if (bean.downLoadSuccess) {
                        ToastUtils.showShort("下载成功");
                        // On success the row goes back to "downloaded" (2), so a later cover tap
                        // selects it.
                        font.status = 2;//下载成功后显示拿到库里的图片
                    } else {
                        ToastUtils.showShort("下载失败");
                        // On failure the row returns to 0, which shows the download icon again and
                        // lets the user retry.
                        font.status = 0;
                    }
                    // Shift by one for the header row: a font at data index 2 is redrawn at
                    // adapter position 3.
                    fontAdapter.notifyItemChanged(bean.position + 1);

                    break;
                }
                default:
                    break;

            }

        }
    };

    public BilibulletFeatureView(Context context) {
        this(context, null);
    }

    public BilibulletFeatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: views are bound first, initViews() creates the adapters that
     * loadAllTabData() fills, and switchTab() then needs the bound tab views.
     */
    public BilibulletFeatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_bilibullet_feature, this);
        ButterKnife.bind(this, inflate);

        fontDownloader = new TemplateDownloader();
        fontDownloader.handler = handler;

        initViews();
        loadAllTabData();
        switchTab(TAB.Duang);
    }

    /**
     * Only hides the effect container; it does not change which list is visible.
     */
    public void selectDuangTab() {
        updateEffectPanel(TAB.Duang);
    }

    /**
     * Looks up the same view that is bound to tvDuang.
     */
    public void showDuangLabel() {
        findViewById(R.id.tv_duang).setVisibility(VISIBLE);
    }

    /**
     * Only the Duang case does anything; every other tab is a no-op.
     */
    private void updateEffectPanel(TAB tab) {
        switch (tab) {
            case Duang:
                mEffectRl.setVisibility(GONE);

                break;
            default:
                break;
        }
    }

    /**
     * 加载当前的所有Tab数据
     */
    private void loadAllTabData() {
        //加载字幕数据
        loadTabData(TAB.Font);

        //加载颜色数据
        loadTabData(TAB.Color);

        //加载弹幕特效数据
        loadTabData(TAB.Duang);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The adapters start with no data; loadTabData() supplies lists later through
        // setNewData().
        effectAdapter = new EffectAdapter(null);
        fontAdapter = new FontAdapter(null);
        colorAdapter = new ColorAdapter(null);

        LinearLayoutManager duangLayoutManager = new LinearLayoutManager(context);
        LinearLayoutManager fontLayoutManager = new LinearLayoutManager(context);
        // Two rows that scroll horizontally, so colors fill the grid column by column.
        GridLayoutManager colorLayoutManager = new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false);

        duangRlv.setLayoutManager(duangLayoutManager);
        effectAdapter.bindToRecyclerView(duangRlv);
        duangRlv.setAdapter(effectAdapter);

        fontRlv.setLayoutManager(fontLayoutManager);
        fontAdapter.bindToRecyclerView(fontRlv);
        fontRlv.setAdapter(fontAdapter);

        colorRlv.setLayoutManager(colorLayoutManager);
        colorAdapter.bindToRecyclerView(colorRlv);
        colorRlv.setAdapter(colorAdapter);

        // Both linear lists are switched to horizontal scrolling after they are attached.
        duangLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fontLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Only the child at layout position 0, the header, gets extra margins: 20dp on the left
        // and 10dp on the right.
        fontRlv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemPosition = parent.getChildLayoutPosition(view);
                if (itemPosition == 0) {
                    outRect.left = AppUtil.dp2px(20);
                    outRect.right = AppUtil.dp2px(10);
                }
            }
        });


        // Tapping the effect that is already selected is ignored, so the listener is not told
        // twice; any other tap moves the highlight by repainting every row.
        effectAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TextSpecialEffectBean item = (TextSpecialEffectBean) adapter.getItem(position);
                // Identity check: the items are the objects held in the adapter's list.
                if (selectedEffect == item) return;
                selectedEffect = item;
                effectAdapter.notifyDataSetChanged();
                if (changeListener != null) changeListener.onEffectSelected(item, position);
            }
        });

        // The header reuses the font row layout, shows the "no font" image, hides the download
        // button and starts with the selected background, matching selectedFont starting as null.
        fontHeaderView = LayoutInflater.from(context).inflate(R.layout.recyclerview_blibullet_feature_font, null);
        ImageView iv = fontHeaderView.findViewById(R.id.iv_cover_font);
        RelativeLayout imgContainer = fontHeaderView.findViewById(R.id.rl_img_container);
        iv.setImageResource(R.mipmap.short_film_text_non_def);
        imgContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));
        fontHeaderView.findViewById(R.id.iv_download_font).setVisibility(GONE);
        fontHeaderView.setMinimumHeight(AppUtil.dp2px(126));
        // Choosing the default font: restore the header's selected look, demote any selected font
        // (3) back to downloaded (2), clear selectedFont and report null with position 0.
        fontHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imgContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));
                for (TextFontBean.Font datum : fontAdapter.getData()) {
                    if (datum.status == 3) datum.status = 2;
                }
                fontAdapter.notifyDataSetChanged();

                selectedFont = null;
                changeListener.onFontSelected(null, 0);
            }
        });
        // The header is inserted at header index 0 with horizontal orientation, so it lines up
        // with the horizontal font list.
        fontAdapter.addHeaderView(fontHeaderView, 0, LinearLayout.HORIZONTAL);
        //字体下载
        fontAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Here position is the data index, without the header, which is why the notify
                // calls below add 1.
                TextFontBean.Font item = (TextFontBean.Font) adapter.getItem(position);
                if (item == null) return;
                int viewId = view.getId();
                switch (viewId) {
                    // A cover tap depends on status: 0 starts a download, 1 only shows a toast, 2
                    // selects the font, and 3 (already selected) does nothing.
                    case R.id.iv_cover_font: {
                        if (item.status == 0) {//未下载
                            if (NetworkUtils.isNetworkAvailable()) {
                                ToastUtils.showShort("开始下载");
                                // The data index goes to the downloader and comes back in
                                // DownLoadBean.position for handleMessage().
                                fontDownloader.downloadFont(item, position);
                                // Marking the row as downloading right away makes a second tap
                                // show the "downloading" toast instead of starting another
                                // download.
                                item.status = 1;
                                fontAdapter.notifyItemChanged(position + 1);
                            } else {
                                ToastUtils.showShort("无可用网络");
                            }
                        } else if (item.status == 1) {
                            //正在下载不做处理
                            ToastUtils.showShort("正在下载");
                        } else if (item.status == 2) {//已下载
                            //取消之前选择的字幕
                            if (selectedFont == null) {
                                ((RelativeLayout) fontHeaderView.findViewById(R.id.rl_img_container)).
                                        setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_pink));
                            }
                            // Demote the previous selection first so that at most one font holds
                            // status 3.
                            for (TextFontBean.Font datum : (List<TextFontBean.Font>) adapter.getData()) {
                                if (datum.status == 3) datum.status = 2;
                            }
                            item.status = 3;
                            selectedFont = item;
                            fontAdapter.notifyDataSetChanged();
                            changeListener.onFontSelected(item, position);
                        }
                        break;
                    }
                    // The download icon only reacts while the font is not downloaded, starting the
                    // same download as a cover tap with status 0.
                    case R.id.iv_download_font: {
                        if (item.status == 0) {//未下载
                            if (NetworkUtils.isNetworkAvailable()) {
                                ToastUtils.showShort("开始下载");
                                fontDownloader.downloadFont(item, position);
                                item.status = 1;
                                fontAdapter.notifyItemChanged(position + 1);
                            } else {
                                ToastUtils.showShort("无可用网络");
                            }
                        }
                        break;
                    }
                }

            }
        });
        // Unlike effects, picking the same color again still notifies the listener.
        colorAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TextColorBean.Color item = (TextColorBean.Color) adapter.getItem(position);
                selectedColor = item;
                colorAdapter.notifyDataSetChanged();
                if (changeListener != null) changeListener.onColorSelected(item, position);
            }
        });
    }

    /**
     * 加载特定Tab的数据
     *
     * @param tab
     */
    private void loadTabData(TAB tab) {
        // Effects load synchronously; fonts and colors are requested with enqueue() and fill their
        // adapters when the response arrives.
        List<TextSpecialEffectBean> effects;

        switch (tab) {
            case Duang:
                // get(0) requires a non-empty effect list; its first entry becomes the initial
                // selection.
                effects = TextSpecialEffects.getInstance().getEffects();
                selectedEffect = effects.get(0);
                effectAdapter.setNewData(effects);
                break;
            case Font:
                // The request takes 1 and the renderer version as arguments.
                RetrofitManager.getInstance().getApi().getTextFontList(1, FilmRenderContext.getRenererVersion()).enqueue(new Callback<BaseResponse<TextFontBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<TextFontBean>> call, Response<BaseResponse<TextFontBean>> response) {
                        // A usable reply needs a body, non-null data and state 200; anything else
                        // falls back to the cached fonts.
                        if (response.body() != null && response.body().data != null && response.body().state == 200) {
                            List<TextFontBean.Font> fontsTable = response.body().data.table;
                            // The rows are shown first with the status values they arrive with,
                            // and are redrawn once refreshFontStatus() has checked the files.
                            fontAdapter.setNewData(fontsTable);
                            //缓存
                            if (fontsTable != null) {
                                // Caching the table lets a later failed request still show these
                                // fonts.
                                FontStorage.saveFonts(fontsTable);
                                refreshFontStatus(fontsTable);
                            }
                        } else {
                            // loadFonts() may give null, in which case the adapter is given null
                            // and no status check runs.
                            List<TextFontBean.Font> localFonts = FontStorage.loadFonts();
                            fontAdapter.setNewData(localFonts);
                            if (localFonts != null) refreshFontStatus(localFonts);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<TextFontBean>> call, Throwable t) {
                        // On a network failure the cached fonts are shown with the statuses they
                        // were stored with; no disk check runs on this path.
                        List<TextFontBean.Font> localFonts = FontStorage.loadFonts();
                        fontAdapter.setNewData(localFonts);
                    }
                });
                break;
            case Color:
                // There is no cache for colors: if the request fails or the state is not 200, the
                // color list stays as it was.
                RetrofitManager.getInstance().getApi().getTextColorList(1, FilmRenderContext.getRenererVersion()).enqueue(new Callback<BaseResponse<TextColorBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<TextColorBean>> call, Response<BaseResponse<TextColorBean>> response) {
                        if (response.body() != null && response.body().data != null && response.body().state == 200) {
                            List<TextColorBean.Color> colorsTable = response.body().data.table;
                            colorAdapter.setNewData(colorsTable);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<TextColorBean>> call, Throwable t) {

                    }
                });
                break;
        }
    }

    /**
     * Runs the file reads and MD5 hashes on a background thread. A font becomes 2 only if its
     * config file exists, matches config_etag and lists resources that are all present and
     * unchanged; otherwise it becomes 0. Fonts with a null config_path keep their status.
     */
    public void refreshFontStatus(final List<TextFontBean.Font> fonts) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                for (TextFontBean.Font font : fonts) {

                    // A font without a config path keeps whatever status it already had.
                    if (font.config_path == null) continue;

                    // The check uses the path with ".gz" removed: for a config_path of
                    // "f/a.json.gz" it reads rootDir + "f/a.json".
                    String configPath = AppConfig.rootDir + font.config_path.replace(".gz", "");

                    if (CollectionUtil.isEmpty(font.config_path.replace(".gz", ""))) continue;
                    if (new File(configPath).exists()) {
                        // A hash that differs from config_etag marks the font as not downloaded,
                        // so it has to be fetched again.
                        if (Md5Util.fileMd5(configPath).equals(font.config_etag)) {//判读config文件是否有修改
                            //判断是否存在需要的资源文件
                            String configJson = ShortFilmJsonUtil.readFileToString(configPath);
                            ConfigJSONBean config = new Gson()
                                    .fromJson(configJson, ConfigJSONBean.class);

                            // The config lists the resource files the font needs; every one must
                            // be present and match its etag.
                            if (isResourcesReady(config.resource)) {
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
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after the loop finishes, redrawing every row with its new
                // status.
                fontAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Stops at the first resource whose unpacked file is missing or whose MD5 differs from its
     * etag; an empty list counts as ready.
     */
    private boolean isResourcesReady(List<ConfigJSONBean.Resource> resources) {
        for (ConfigJSONBean.Resource resource : resources) {
            String resourcePath = AppConfig.rootDir + resource.path;
            String unpackedPath = resourcePath.replace(".gz", "");
            if (!new File(unpackedPath).exists()) return false;
            if (!resource.etag.equals(Md5Util.fileMd5(unpackedPath))) return false;
        }
        return true;
    }

    /**
     * The three panels; switchTab() and loadTabData() each branch on this value.
     */
    public enum TAB {
        Duang, Font, Color
    }

    /**
     * Shows one panel, colors its label pink and the others gray, shows its hint and records a
     * stat event per tab; because the constructor calls this, the Duang event is recorded on
     * construction too.
     */
    public void switchTab(TAB tab) {
        switch (tab) {
            case Duang:
                StatUtils.recordEvent(20810);
                duangRlv.setVisibility(VISIBLE);
                fontRlv.setVisibility(GONE);
                // The color tab toggles the whole rlColor container rather than colorRlv itself.
                rlColor.setVisibility(GONE);

                tvDuang.setTextColor(colorPink);
                tvFont.setTextColor(colorGray);
                tvColor.setTextColor(colorGray);
                mDuangHint.setVisibility(VISIBLE);
                mColorHint.setVisibility(INVISIBLE);
                mFontHint.setVisibility(INVISIBLE);

                break;
            case Font:
                StatUtils.recordEvent(20811);
                duangRlv.setVisibility(GONE);
                fontRlv.setVisibility(VISIBLE);
                rlColor.setVisibility(GONE);

                tvDuang.setTextColor(colorGray);
                tvFont.setTextColor(colorPink);
                tvColor.setTextColor(colorGray);
                mDuangHint.setVisibility(INVISIBLE);
                mColorHint.setVisibility(INVISIBLE);
                mFontHint.setVisibility(VISIBLE);
                break;
            case Color:
                StatUtils.recordEvent(20812);
                duangRlv.setVisibility(GONE);
                fontRlv.setVisibility(GONE);
                rlColor.setVisibility(VISIBLE);

                tvDuang.setTextColor(colorGray);
                tvFont.setTextColor(colorGray);
                tvColor.setTextColor(colorPink);
                mDuangHint.setVisibility(INVISIBLE);
                mColorHint.setVisibility(VISIBLE);
                mFontHint.setVisibility(INVISIBLE);

                break;
        }
    }

    /**
     * Maps each tab label click to the matching switchTab() call.
     */
    @OnClick({R.id.tv_duang, R.id.tv_font, R.id.tv_color})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_duang:
                switchTab(TAB.Duang);
                break;
            case R.id.tv_font:
                switchTab(TAB.Font);
                break;
            case R.id.tv_color:
                switchTab(TAB.Color);
                break;
        }
    }

    /**
     * Draws each color as a rounded gradient swatch and outlines the swatch that is selectedColor.
     */
    private class ColorAdapter extends BaseQuickAdapter<TextColorBean.Color, BaseViewHolder> {

        public ColorAdapter(@Nullable List<TextColorBean.Color> data) {
            super(R.layout.recyclerview_blibullet_feature_color_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, TextColorBean.Color item) {
            bindColor(helper, item);
        }

        protected void bindColor(BaseViewHolder helper, TextColorBean.Color item) {
            String topColor = item.color1;
            String bottomColor = item.color2;
            // The swatch fades from color1 at the top to color2 at the bottom; Color.parseColor
            // throws IllegalArgumentException for a string it cannot read, which aborts the bind.
            GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(topColor), Color.parseColor(bottomColor)});//设置颜色填充
            gDrawable.setCornerRadius(AppUtil.dp2px(5));//设置四角弧度

            RelativeLayout inner = helper.getView(R.id.rl_inner);//内层容器
            inner.setBackground(gDrawable);
            RelativeLayout outer = helper.getView(R.id.rl_outer_selected);//外层容器
            // Reference comparison, so only the exact object stored in selectedColor is drawn with
            // the outline.
            if (selectedColor == item) {
                //显示被选择态
                outer.setBackground(getResources().getDrawable(R.drawable.rl_outer_color_bg));
            } else {//否则显示正常态
                // The plain white outer background hides the outline on rows that are not
                // selected.
                outer.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Draws each font row from its status field; the header row is added separately in
     * initViews().
     */
    private class FontAdapter extends BaseQuickAdapter<TextFontBean.Font, BaseViewHolder> {

        public FontAdapter(@Nullable List<TextFontBean.Font> data) {
            super(R.layout.recyclerview_blibullet_feature_font, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, TextFontBean.Font item) {
            bindFont(helper, item);
        }

        protected void bindFont(BaseViewHolder helper, TextFontBean.Font item) {
            // Registering these child views is what routes their taps to onItemChildClick() in
            // initViews().
            helper.addOnClickListener(R.id.iv_download_font);
            helper.addOnClickListener(R.id.iv_cover_font);

            String url;
            ImageView ivCover = helper.getView(R.id.iv_cover_font);//封面
            ImageView ivDownLoad = helper.getView(R.id.iv_download_font);//下载按钮
            RelativeLayout rlContainer = helper.getView(R.id.rl_img_container);//封面容器
            DownLoadProgressView progressView = helper.getView(R.id.progress_view);//下载进度
            // Status decides the look: 0 shows the download icon, 1 shows the progress view, 2
            // hides both, and 3 shows pic_1 with the selected background; any other value leaves
            // the recycled views untouched.
            switch (item.status) {
                case 0:
                    ivDownLoad.setVisibility(VISIBLE);
                    rlContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_pink));

                    // Cover images are loaded from the user root directory joined with the font's
                    // relative picture path.
                    url = AppConfig.getUserRootDir() + item.pic_0;
                    com.bumptech.glide.Glide.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.placeholder_100_100)
                            .into(ivCover);

                    progressView.setVisibility(GONE);
                    break;
                case 1:
                    rlContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_pink));
                    ivDownLoad.setVisibility(INVISIBLE);

                    url = AppConfig.getUserRootDir() + item.pic_0;
                    com.bumptech.glide.Glide.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.placeholder_100_100)
                            .into(ivCover);
                    progressView.setVisibility(VISIBLE);
                    break;
                case 2:
                    rlContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_pink));

                    url = AppConfig.getUserRootDir() + item.pic_0;
                    com.bumptech.glide.Glide.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.placeholder_100_100)
                            .into(ivCover);
                    ivDownLoad.setVisibility(INVISIBLE);
                    progressView.setVisibility(GONE);

                    break;
                case 3:
                    ivDownLoad.setVisibility(INVISIBLE);

                    // A selected font shows its second picture, pic_1, instead of pic_0.
                    url = AppConfig.getUserRootDir() + item.pic_1;
                    com.bumptech.glide.Glide.with(mContext)
                            .load(url)
                            .placeholder(R.drawable.placeholder_100_100)
                            .into(ivCover);
                    rlContainer.setBackground(getResources().getDrawable(R.drawable.radius4_rectangle_selected));
                    progressView.setVisibility(GONE);
                    break;

            }
        }
    }

    /**
     * Draws each effect preview with rounded corners and shows the outline layer only on the
     * selected effect.
     */
    private class EffectAdapter extends BaseQuickAdapter<TextSpecialEffectBean, BaseViewHolder> {

        public EffectAdapter(@Nullable List<TextSpecialEffectBean> data) {
            super(R.layout.recyclerview_blibullet_feature_duang, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, TextSpecialEffectBean item) {
            bindEffect(helper, item);
        }

        protected void bindEffect(BaseViewHolder helper, TextSpecialEffectBean item) {
            ImageView ivCover = helper.getView(R.id.iv_cover_duang);
            RelativeLayout rlOut = helper.getView(R.id.rl_outter);
            // Loads item.path with a rounded-corner transformation of radius 5.
            com.bumptech.glide.Glide.with(mContext)
                    .load(item.path)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new RoundedCornersTransformation(mContext, 5)})
                    .into(ivCover);
            // Identity comparison with selectedEffect; INVISIBLE rather than GONE keeps every row
            // the same size.
            if (item == selectedEffect) {
                //显示被选择态
                rlOut.setVisibility(VISIBLE);
            } else {//否则显示正常态
                rlOut.setVisibility(INVISIBLE);
            }
        }
    }
}
