/*
 * Shows a three-tab picker (special effect, font, color) for a text element in the video detail
 * editor. Each tab is a horizontal RecyclerView whose list and selected index live in a shared
 * singleton manager (INS), so a choice is written to the manager and then the host
 * VideoDetailEditActivity is asked to refresh its preview. Managers must be set up before the
 * views because the adapters read their sizes. The font and color managers call back into this
 * fragment to re-notify their adapters. A font not yet on disk is fetched on tap by an AsyncTask
 * that downloads a config file, then the resources it lists, then flips the font's flags.
 */
package cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.TextColorBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.manager.TextColorListManager;
import cn.galvivo.modules.short_film.manager.TextFontListManager;
import cn.galvivo.modules.short_film.manager.TextSpecialEffectListManager;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.view.DownloadingIconView;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.Gson;

import java.io.File;

/**
 * 字体颜色、字体、特效选择页
 */
public class EditorPage2Fragment extends BaseFragment implements View.OnClickListener ,
        TextColorListManager.ColorListRefreshListener ,
        TextFontListManager.FontListRefreshListener {

    // 上下文
    private Context context;
    private Handler handler;
    // 本地上传的资源类型
    private String localType;

    // 特效选中索引
    private int specialEffectIndex;
    // 字体选中索引
    private int fontIndex;
    // 颜色选中索引
    private int colorIndex;

    // 特效tab
    private LinearLayout specialEffectSelector;
    // 字体tab
    private LinearLayout fontSelector;
    // 颜色tab
    private LinearLayout colorSelector;

    // 特效tab的文字
    private TextView specialEffectSelectorText;
    // 字体tab的文字
    private TextView fontSelectorText;
    // 颜色tab的文字
    private TextView colorSelectorText;

    // 特效tab的条
    private View specialEffectSelectorBottom;
    // 字体tab的条
    private View fontSelectorBottom;
    // 颜色tab的条
    private View colorSelectorBottom;

    // 默认颜色bar
    private View defaultColorButton;

    // 特效内容布局
    private LinearLayout specialEffectContent;
    // 字体内容
    private LinearLayout fontContent;
    // 颜色内容
    private LinearLayout colorContent;

    // 特效recycle
    private RecyclerView specialEffectRecyclerView;
    // 字体recycle
    private RecyclerView fontRecyclerView;
    // 颜色recycle
    private RecyclerView colorRecyclerView;

    // 特效適配器
    private SpecialEffectAdapter specialEffectAdapter;
    // 字体適配器
    private FontAdapter fontAdapter;
    // 颜色適配器
    private ColorAdapter colorAdapter;

    // 特效管理类
    private TextSpecialEffectListManager specialEffectManager;
    // 字体管理类
    private TextFontListManager fontManager;
    // 颜色管理类
    private TextColorListManager colorManager;

    /**
     * Reads the required arguments bundle; "local_type" must be present, because initViews and
     * onClick call equals and switch on it, and both throw on null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        handler = new Handler();

        localType = getArguments().getString("local_type");

        // Bundle.getInt yields 0 when a key is absent, so a missing index reads as the first item.
        specialEffectIndex = getArguments().getInt("special_effect_index");
        fontIndex = getArguments().getInt("font_index");
        colorIndex = getArguments().getInt("colorIndex");
    }

    /**
     * The order matters: initManagers runs before initViews, so the adapters created there find
     * initialised managers when the RecyclerViews first ask for item counts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_page2, container, false);
        initManagers();
        initViews(view);

        return view;
    }

    /**
     * The effect and font managers are process-wide singletons; destroy releases their state here,
     * and the next fragment instance calls init on them again in initManagers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        specialEffectManager.destroy();
        fontManager.destroy();
    }

    /**
     * Each manager is the shared INS instance. The font and color listeners are registered before
     * init, so any refresh they report from then on reaches this fragment. The effect manager has
     * no listener, so its list is only re-bound after a tap on one of its items.
     */
    private void initManagers() {
        specialEffectManager = TextSpecialEffectListManager.INS;
        specialEffectManager.init();

        fontManager = TextFontListManager.INS;
        fontManager.setOnTextFontListRefreshListener(this);
        fontManager.init();

        colorManager = TextColorListManager.INS;
        colorManager.setOnTextColorListRefreshListener(this);
        colorManager.init();
    }

    /**
     * Builds the three lists, wires the tab and default-color clicks, then opens the initial tab
     * according to localType.
     */
    private void initViews(View view) {
        LinearLayoutManager specialEffectlinearLayoutManager = new LinearLayoutManager(context);
        specialEffectlinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager fontLinearLayoutManager = new LinearLayoutManager(context);
        fontLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager colorLinearLayoutManager = new LinearLayoutManager(context);
        colorLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The effect tab gets its click listener only in the final else branch below, so when it
        // is hidden it has no handler at all.
        specialEffectSelector = (LinearLayout) view.findViewById(R.id.special_effect_selector);

        fontSelector = (LinearLayout) view.findViewById(R.id.font_selector);
        fontSelector.setOnClickListener(this);

        colorSelector = (LinearLayout) view.findViewById(R.id.color_selector);
        colorSelector.setOnClickListener(this);

        defaultColorButton = view.findViewById(R.id.default_color_btn);
        defaultColorButton.setOnClickListener(this);

        specialEffectSelectorText = (TextView) view.findViewById(R.id.special_effect_selector_text);
        fontSelectorText = (TextView) view.findViewById(R.id.font_selector_text);
        colorSelectorText = (TextView) view.findViewById(R.id.color_selector_text);

        specialEffectSelectorBottom = view.findViewById(R.id.special_effect_selector_bottom);
        fontSelectorBottom = view.findViewById(R.id.font_selector_bottom);
        colorSelectorBottom = view.findViewById(R.id.color_selector_bottom);

        specialEffectContent = (LinearLayout) view.findViewById(R.id.special_effect_content);
        fontContent = (LinearLayout) view.findViewById(R.id.font_content);
        colorContent = (LinearLayout) view.findViewById(R.id.color_content);

        specialEffectRecyclerView = (RecyclerView) view.findViewById(R.id.special_effect_recycle_view);
        fontRecyclerView = (RecyclerView) view.findViewById(R.id.font_recycle_view);
        colorRecyclerView = (RecyclerView) view.findViewById(R.id.color_recycle_view);
        // Each RecyclerView needs its own LayoutManager instance, because one LayoutManager cannot
        // be attached to two RecyclerViews at once; that is why three were built above.
        specialEffectRecyclerView.setLayoutManager(specialEffectlinearLayoutManager);
        fontRecyclerView.setLayoutManager(fontLinearLayoutManager);
        colorRecyclerView.setLayoutManager(colorLinearLayoutManager);
        specialEffectAdapter = new SpecialEffectAdapter();
        fontAdapter = new FontAdapter();
        colorAdapter = new ColorAdapter();
        specialEffectRecyclerView.setAdapter(specialEffectAdapter);
        fontRecyclerView.setAdapter(fontAdapter);
        colorRecyclerView.setAdapter(colorAdapter);

        // 初始化的时候设置特效、字体
        // 片头片尾和文字没有特效tab，默认显示字体
        if (localType.equals("header")) {
            // "header" and "text" are handled the same way: the effect tab is removed from the
            // layout and the font tab opens. Any other value, such as "video" or "photo", falls to
            // the else branch and starts on the effect tab.
            specialEffectSelector.setVisibility(View.GONE);
            showFontTab();
        } else if (localType.equals("text")){
            specialEffectSelector.setVisibility(View.GONE);
            showFontTab();
        } else {
            specialEffectSelector.setOnClickListener(this);
            showSpecialEffectTab();
        }
    }

    /**
     * Each show method first calls resetTabs, so after the call exactly one content panel is
     * visible and exactly one tab is highlighted.
     */
    private void showSpecialEffectTab() {
        resetTabs();
        specialEffectSelectorText.setTextColor(Color.parseColor("#FFFFFFFF"));
        specialEffectSelectorBottom.setVisibility(View.VISIBLE);
        specialEffectContent.setVisibility(View.VISIBLE);
    }

    private void showFontTab() {
        resetTabs();
        fontSelectorText.setTextColor(Color.parseColor("#FFFFFFFF"));
        fontSelectorBottom.setVisibility(View.VISIBLE);
        fontContent.setVisibility(View.VISIBLE);
    }

    private void showColorTab() {
        resetTabs();
        colorSelectorText.setTextColor(Color.parseColor("#FFFFFFFF"));
        colorSelectorBottom.setVisibility(View.VISIBLE);
        colorContent.setVisibility(View.VISIBLE);
    }

    /**
     * Puts all three tabs into the unselected state. The underlines become INVISIBLE so they keep
     * their space and the tab row height stays fixed, while the content panels become GONE so only
     * the chosen panel takes up room.
     */
    private void resetTabs() {
        // 文字
        specialEffectSelectorText.setTextColor(Color.parseColor("#FF797979"));
        fontSelectorText.setTextColor(Color.parseColor("#FF797979"));
        colorSelectorText.setTextColor(Color.parseColor("#FF797979"));

        // 下划线
        specialEffectSelectorBottom.setVisibility(View.INVISIBLE);
        fontSelectorBottom.setVisibility(View.INVISIBLE);
        colorSelectorBottom.setVisibility(View.INVISIBLE);

        // 内容隐藏
        specialEffectContent.setVisibility(View.GONE);
        fontContent.setVisibility(View.GONE);
        colorContent.setVisibility(View.GONE);
    }

    /**
     * Finds the tapped view by identity against the stored fields, switches tab and records a
     * statistics event chosen by localType. A localType with no matching case records nothing,
     * because these switches have no default.
     */
    @Override
    public void onClick(View v) {
        if (v == specialEffectSelector) {
            showSpecialEffectTab();

            // 打点
            switch (localType) {
                // Only "video" and "photo" have effect events; "header" and "text" never get here,
                // since their effect tab is hidden and has no listener.
                case "video":
                    // 视频片特效
                    StatUtils.recordEvent(20311);
                    break;
                case "photo":
                    // 照片片特效
                    StatUtils.recordEvent(20416);
                    break;
            }
        } else if (v == fontSelector) {
            showFontTab();

            // 打点
            switch (localType) {
                // Each of the four known local types records its own font-tab event.
                case "text":
                    // 文字字体
                    StatUtils.recordEvent(20510);
                    break;
                case "header":
                    // 片头片尾字体
                    StatUtils.recordEvent(20612);
                    break;
                case "video":
                    // 视频片字体
                    StatUtils.recordEvent(20312);
                    break;
                case "photo":
                    // 照片片字体
                    StatUtils.recordEvent(20417);
                    break;
            }

        } else if (v == colorSelector) {
            showColorTab();

            // 打点
            switch (localType) {
                // Same per-type mapping as the font tab, using the color-tab events.
                case "text":
                    // 文字颜色
                    StatUtils.recordEvent(20511);
                    break;
                case "header":
                    // 片头片尾颜色
                    StatUtils.recordEvent(20613);
                    break;
                case "video":
                    // 视频片颜色
                    StatUtils.recordEvent(20313);
                    break;
                case "photo":
                    // 照片片颜色
                    StatUtils.recordEvent(20418);
                    break;
            }
        } else if (v == defaultColorButton){
            // -1 matches no palette index in bindColorItem, so after the re-bind every selection
            // mark in the color list is hidden.
            colorManager.setSelectedIndex(-1);
            colorAdapter.notifyDataSetChanged();

            // The preview refresh happens only when the host is a VideoDetailEditActivity; under
            // any other host only the list changes.
            FragmentActivity activity = getActivity();
            if (activity instanceof VideoDetailEditActivity) {
                ((VideoDetailEditActivity)activity).refreshPreview();
            }
        }
    }

    /**
     * Font manager callback. The null check covers a refresh that arrives before initViews has
     * created the adapter.
     */
    @Override
    public void onRefresh() {
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Color manager callback, guarded the same way against an adapter that does not exist yet.
     */
    @Override
    public void onColorListRefresh() {
        if (colorAdapter != null) {
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Packs the palette two colors per row: row r shows palette indices 2r and 2r+1.
     */
    private class ColorAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createColorViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindColorItem((ItemColorViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Rounds up so an odd palette still gets a row for its last color. For example, 7
            // colors give (7+1)/2 = 4 rows, 6 colors give 3 rows, and 0 colors give 0 rows.
            return  (colorManager.getListSize() + 1) / 2;
        }

        public ItemColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_color_recycle_view, parent, false);
            return new ItemColorViewHolder(view);
        }

        public void bindColorItem(ItemColorViewHolder holder, final int position) {
            // Converts the row to the absolute palette index of the first cell. For example, row 2
            // shows indices 4 and 5.
            final TextColorBean.Color color1 = colorManager.getColorItem(position * 2);
            // Each entry carries two color strings drawn as a top-to-bottom gradient.
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            int[] colors1 = new int[]{Color.parseColor(color1.color1), Color.parseColor(color1.color2)};
            GradientDrawable gradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors1);
            // GradientDrawable takes the corner radius in pixels, not dp.
            gradientDrawable1.setCornerRadius(5); //设置圆角大小
            holder.item1Content.setBackground(gradientDrawable1);

            // The mark is shown when the manager's selected index equals this cell's palette
            // index. Re-binding after notifyDataSetChanged is what moves the mark from one cell to
            // another.
            if (colorManager.getSelectedIndex() == position * 2){
                holder.item1SelectView.setVisibility(View.VISIBLE);
            } else {
                holder.item1SelectView.setVisibility(View.INVISIBLE);
            }

            // Stores the absolute palette index, not the row. With the final position captured at
            // bind time, a tap on row 3's first cell selects index 6.
            holder.item1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorManager.setSelectedIndex(position * 2);
                    colorAdapter.notifyDataSetChanged();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof VideoDetailEditActivity) {
                        ((VideoDetailEditActivity)activity).refreshPreview();
                    }
                }
            });


            // With an odd palette, the last row has no second color. That cell is made INVISIBLE
            // so the first cell keeps its place, and the return skips binding it. The else branch
            // is needed because ViewHolders are recycled: a holder hidden for the short row can
            // later be reused for a full row.
            if (position * 2 + 1 >= colorManager.getListSize()) {
                holder.item2Layout.setVisibility(View.INVISIBLE);
                return;
            } else {
                holder.item2Layout.setVisibility(View.VISIBLE);
            }
            final TextColorBean.Color color2 = colorManager.getColorItem(position * 2 + 1);
            int[] colors2 = new int[]{Color.parseColor(color2.color1), Color.parseColor(color2.color2)};
            GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
            gradientDrawable2.setCornerRadius(5); //设置圆角大小
            holder.item2Content.setBackground(gradientDrawable2);

            // Same selection test as above, for index 2r+1.
            if (colorManager.getSelectedIndex() == position * 2 + 1){
                holder.item2SelectView.setVisibility(View.VISIBLE);
            } else {
                holder.item2SelectView.setVisibility(View.INVISIBLE);
            }

            // Click handling for the second cell, storing index position*2+1 the same way.
            holder.item2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorManager.setSelectedIndex(position * 2 + 1);
                    colorAdapter.notifyDataSetChanged();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof VideoDetailEditActivity) {
                        ((VideoDetailEditActivity)activity).refreshPreview();
                    }
                }
            });

        }
    }

    /**
     * Holds the views for the two cells of one color row: the clickable container, the gradient
     * swatch and the selection mark of each.
     */
    private class ItemColorViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item1Layout;
        public RelativeLayout item2Layout;
        public View item1Content;
        public View item2Content;
        public View item1SelectView;
        public View item2SelectView;

        public ItemColorViewHolder(View view) {
            super(view);
            item1Layout = (RelativeLayout) view.findViewById(R.id.item_1);
            item2Layout = (RelativeLayout) view.findViewById(R.id.item_2);
            item1Content = view.findViewById(R.id.item_1_content);
            item2Content = view.findViewById(R.id.item_2_content);
            item1SelectView = view.findViewById(R.id.item_1_select_view);
            item2SelectView = view.findViewById(R.id.item_2_select_view);
        }
    }

    /**
     * One font per item. Item 0 always shows a bundled "no font" logo under AppConfig.rootDir
     * instead of the font's own pictures.
     */
    private class FontAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFontViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFontItem((FontItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return fontManager.getSize();
        }

        public FontItemViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_font_reccycle_view, parent, false);
            return new FontItemViewHolder(view);
        }

        public void bindFontItem(final FontItemViewHolder holder, final int position) {
            // The font's isDownload and isDownloading flags drive the icons below, and the click
            // listener captures this same object.
            final TextFontBean.Font font = fontManager.getFontItem(holder.getAdapterPosition());

            // A selected font shows pic_1 and any other font shows pic_0, both paths relative to
            // the user root directory. Item 0 shows the same local logo either way, so only its
            // selection mark changes.
            if (fontManager.getSelectedIndex() == position) {
                holder.selectedView.setVisibility(View.VISIBLE);
                String picPath;
                if (position == 0) {
                    picPath = AppConfig.rootDir + "local/none_font_logo.png";
                } else {
                    picPath = AppConfig.getUserRootDir() + font.pic_1;
                }
                // The images get 5-pixel rounded corners, and DiskCacheStrategy.ALL lets Glide
                // keep them in its disk cache between binds.
                Glide.with(context).load(picPath)
                        .transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, 5)})
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
            } else {
                holder.selectedView.setVisibility(View.GONE);
                String picPath;
                if (position == 0) {
                    picPath = AppConfig.rootDir + "local/none_font_logo.png";
                } else {
                    picPath = AppConfig.getUserRootDir() + font.pic_0;
                }
                Glide.with(context).load(picPath)
                        .transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, 5)})
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
            }

            // While a download is running, isDownload is still false and isDownloading is true, so
            // the download icon and the downloading icon are both shown.
            if (font.isDownload) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }

            if (font.isDownloading) {
                holder.downloadingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.downloadingIcon.setVisibility(View.GONE);
            }

            // A tap does one of three things depending on the font's state: select it if it is
            // downloaded, show a toast if it is downloading, or start a download otherwise.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a font already on disk can become the selection; the preview is then
                    // refreshed through the host activity.
                    if (font.isDownload) { // 改变选中
                        fontManager.setSelectedIndex(position);
                        notifyDataSetChanged();

                        FragmentActivity activity = getActivity();
                        if (activity instanceof VideoDetailEditActivity) {
                            ((VideoDetailEditActivity) activity).refreshPreview();
                        }
                    } else if (font.isDownloading) {
                        // The toast is skipped when the fragment has no context.
                        if (context != null) {
                            ToastUtil.showToast(context, "正在下载中");
                        }
                    } else { // 下载
                        // The flag is set before the task starts, so further taps on this item
                        // reach the "正在下载中" branch instead of launching a second download.
                        font.isDownloading = true;
                        fontAdapter.notifyDataSetChanged();
                        // config_path is relative, so the config file is saved under
                        // AppConfig.rootDir.
                        downloadFont(position, font.config_url, AppConfig.rootDir + font.config_path);
                    }
                }
            });
        }

        /**
         * Downloads the font's files on an AsyncTask: runDownload runs on a background thread, and
         * applyDownloadResult runs on the UI thread with its Boolean result.
         */
        private void downloadFont(final int position, final String url, final String configPath) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return runDownload(objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    applyDownloadResult((Boolean) o);
                }

                // After the config file downloads, the file at configPath is deleted and the JSON
                // is read from the same path with ".gz" removed. For example, "a/b/config.json.gz"
                // is read as "a/b/config.json". String.replace removes every ".gz" in the path,
                // not just the suffix.
                protected Boolean runDownload(Object[] objects) {
                    boolean ifDownloadConfig = false; //下载配置文件是否成功
                    boolean ifDownloadResource = false; //下载资源文件是否成功
                    boolean ifDownloadSuccess; //资源是否都下载成功
                    // 执行下载操作
                    File file = new File(configPath);
                    boolean downloaded = DownloadUtil.downloadFile(url, file, true);
                    //判断是否下载成功
                    if (downloaded) {
                        ifDownloadConfig = true; //下载配置文件成功
                        DownloadUtil.deleteFile(configPath);
                        // 读取去掉.gz后缀的配置文件
                        String jsonStr = ShortFilmJsonUtil.readFileToString(configPath.replace(".gz", ""));
                        // Gson returns null for null or empty input; in that case no resources are
                        // fetched and the task reports failure.
                        ConfigJSONBean configJSONBean = new Gson().fromJson(jsonStr, ConfigJSONBean.class);
                        if (configJSONBean != null) {
                            ifDownloadResource = DownloadUtil.downloadResources(configJSONBean.resource);//下载资源
                        }
                    }
                    // Success needs both steps to succeed. A failed config download leaves both
                    // flags false, so the result is false.
                    ifDownloadSuccess = (ifDownloadConfig && ifDownloadResource);
                    return ifDownloadSuccess;
                }

                // Looks the font up again by position in the manager and clears isDownloading in
                // both outcomes so the downloading icon goes away. On failure isDownload stays
                // false, so the next tap tries the download again.
                protected void applyDownloadResult(Boolean success) {
                    super.onPostExecute(success);
                    // Without a manager there is nothing to update, so the list is not refreshed.
                    if (fontManager == null) {
                        return;
                    }

                    TextFontBean.Font f = fontManager.getFontItem(position);
                    if (f != null) {
                        if (success) { //设置成下载成功
                            f.isDownloading = false;
                            f.isDownload = true;
                        } else { //设置成下载失败
                            f.isDownloading = false;
                            f.isDownload = false;
                            if (context != null) {
                                ToastUtil.showToast(context, "下载失败");
                            }
                        }
                    }

                    // 刷新UI
                    fontAdapter.notifyDataSetChanged();
                }
            }.execute();
        }

    }

    /**
     * Holds the font picture, the selection mark and the two download-state icons for one font
     * item.
     */
    private class FontItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View selectedView;
        public ImageView downloadIcon;
        public DownloadingIconView downloadingIcon;

        public FontItemViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            downloadIcon = (ImageView) view.findViewById(R.id.download_icon);
            downloadingIcon = (DownloadingIconView) view.findViewById(R.id.downloading_icon);
            selectedView = view.findViewById(R.id.selected_view);
        }
    }


    /**
     * Lists the special effects with no download state; the image path and the selected index both
     * come from specialEffectManager.
     */
    private class SpecialEffectAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSpecialEffectViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSpecialEffectItem((SpecialEffectViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return specialEffectManager.getSize();
        }

        public SpecialEffectViewHolder createSpecialEffectViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_special_effect_reccycle_view, parent, false);
            return new SpecialEffectViewHolder(view);
        }

        public void bindSpecialEffectItem(final SpecialEffectViewHolder holder, final int position) {
            // Loads the effect thumbnail from the manager's path with 5-pixel rounded corners.
            Glide.with(context).load(specialEffectManager.getPath(position))
                    .transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, 5)})
                    .into(holder.imageView);

            // Only the effect whose index equals the manager's selected index shows its mark.
            if (specialEffectManager.getSelectIndex() == position) {
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reads the item's position at tap time rather than the
                    // position captured at bind time.
                    specialEffectManager.setSelectIndex(holder.getAdapterPosition());
                    notifyDataSetChanged();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof VideoDetailEditActivity) {
                        ((VideoDetailEditActivity) activity).refreshPreview();
                    }
                }
            });
        }
    }

    /**
     * Holds the thumbnail and the selection mark for one special-effect item.
     */
    private class SpecialEffectViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View selectedView;

        public SpecialEffectViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            selectedView = view.findViewById(R.id.selected_view);
        }
    }
}
