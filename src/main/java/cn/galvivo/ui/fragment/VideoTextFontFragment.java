/*
 * Lists the cached fonts in a horizontal strip, where tapping a font that is not yet on disk
 * downloads it and tapping a local font selects it. loadFonts builds the items and preselects the
 * font whose unpacked .ttf path equals the "fontPath" argument and is current. onBindViewHolder
 * recomputes each item's downloaded flag from disk on every bind. downloadFont fetches and unpacks
 * on a background thread, then posts back through the handler to clear the downloading flag and
 * rebind.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.bean.Font;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.handler.FontCache;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageLoader;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoTextFontFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FontAdapter adapter;
    private List<FontItem> fontItems;

    /**
     * A Handler built without a Looper attaches to the thread that constructs the fragment.
     * Download results are posted back to that thread before the list is touched.
     */
    private Handler handler = new Handler();

    /**
     * The argument is an absolute .ttf path and is compared against each font's local path.
     * selectedFont is the current pick, and initialFont is the font matched at load time.
     */
    private String fontPath;
    private Font selectedFont;
    private Font initialFont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        fontPath = bundle.getString("fontPath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Builds fontItems before the adapter exists so that the first count and bind see the full
        // list.
        loadFonts();

        View root = inflater.inflate(R.layout.fragment_video_text_effect, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.rcv_text_effect);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new FontAdapter();
        recyclerView.setAdapter(adapter);


        return root;
    }

    private void loadFonts() {
        fontItems = new ArrayList<>();

        List<Font> fonts = FontCache.getInstance().getFonts();

        for (Font font : fonts) {
            FontItem fontItem = new FontItem();
            fontItem.font = font;
            fontItem.downloaded = false;
            fontItem.selected = false;
            fontItem.downloading = false;

            if (fontPath != null) {
                // The font's path is stored compressed and the usable file is its .ttf twin. For
                // example, a path "fonts/a.gz" maps to storageDir + "fonts/a.ttf".
                String absolutePath = (AppConfig.storageDir + fontItem.font.getPath()).replace(".gz", ".ttf");

                if (fontPath.equals(absolutePath)) {
                    // A true result is treated as needing a download. The argument's font is
                    // preselected only when the local file is current.
                    boolean download = TemplateDownloader.isFileChanged(absolutePath,
                            fontItem.font.getEtag());

                    if (!download) {
                        selectedFont = font;
                        initialFont = font;
                        fontItem.selected = true;
                    }
                }
            }

            fontItems.add(fontItem);
        }
    }

    /**
     * Only downloaded fonts reach this method, because the click handler routes other fonts to
     * downloadFont instead.
     */
    private void selectFont(FontItem fontItem) {
        for (FontItem item : fontItems) {
            item.selected = false;
        }

        fontItem.selected = true;
        selectedFont = fontItem.font;

        adapter.notifyDataSetChanged();
    }


    class FontAdapter extends BaseRecyclerAdapter<FontViewHolder> {

        @Override
        public FontViewHolder getViewHolder(View root) {
            return new FontViewHolder(root, false);
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup vg, int i, boolean b) {
            return new FontViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_video_text_font, vg, false), true);
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, int itemPosition, boolean b) {

            // The position is read from the holder and captured by the click listener below. The
            // download callback later uses the same index to find the item.
            final int adapterPosition = holder.getAdapterPosition();
            final FontItem item = fontItems.get(adapterPosition);

            // Only the first cell shows the leading spacer block. Other cells hide it, since
            // holders are recycled.
            if (adapterPosition == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
            } else {
                holder.blockView.setVisibility(View.GONE);
            }

            ImageLoader.loadImageRounded(getContext(), item.font.getLogoPath(), 0,
                    2, holder.fontImage);

            // The downloaded flag is refreshed from disk on each bind. A font therefore becomes
            // selectable on the first rebind after its .ttf appears.
            boolean download = TemplateDownloader.isFileChanged((AppConfig.storageDir + item.font.getPath()).replace(".gz", ".ttf"),
                    item.font.getEtag());
            if (download) {
                holder.downloadIcon.setVisibility(View.VISIBLE);
                item.downloaded = false;
            } else {
                holder.downloadIcon.setVisibility(View.GONE);
                item.downloaded = true;
            }

            if (item.downloading) {
                // Every notifyDataSetChanged rebinds this cell, so the visibility check makes
                // startProgress run only once per download. It also hides the download icon that
                // was just shown above.
                if (holder.progressView.getVisibility() == View.GONE) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.progressView.startProgress();
                }
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.progressView.stopProgress();
            }

            // The selected state is applied on each bind, and the listener is replaced so it
            // refers to the item at this position.
            holder.fontLayout.setSelected(item.selected);
            holder.fontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap selects a font that is already on disk. Otherwise it starts one
                    // download, and the downloading flag blocks repeat taps until the callback
                    // clears it.
                    if (item.downloaded) {
                        selectFont(item);
                    } else {
                        if (!item.downloading) {
                            item.downloading = true;
                            downloadFont(item.font.getPath(), item.font.getEtag(), adapterPosition);
                            // The rebind after setting the flag is what shows the progress view
                            // for this cell.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });



        }

        @Override
        public int getAdapterItemCount() {
            return fontItems.size();
        }
    }

    class FontViewHolder extends ItemViewHolder{
        public View blockView;
        public RelativeLayout fontLayout;
        public ImageView fontImage;
        public DownLoadProgressView progressView;
        public ImageView downloadIcon;

        public FontViewHolder(View root, boolean isItem) {
            super(root, isItem);
            if (isItem) {
                blockView = root.findViewById(R.id.view_block);
                fontLayout = (RelativeLayout) root.findViewById(R.id.rl_font_bg);
                fontImage = (ImageView) root.findViewById(R.id.iv_font);
                progressView = (DownLoadProgressView) root.findViewById(R.id.pgb_download);
                progressView.setColors("#e6FF2344", "#80FF2344");
                downloadIcon = (ImageView) root.findViewById(R.id.iv_download);
            }
        }
    }

    /**
     * Runs the network and disk work off the calling thread. All changes to fontItems and the
     * adapter happen in the handler callback.
     */
    public void downloadFont(final String path, final String etag, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The compressed file is written to local storage under the same relative path it
                // has under the user root directory on the remote side.
                String sdcardFile = AppConfig.storageDir + path;
                String videoFile = AppConfig.getUserRootDir() + path;
                FileUtil.mkParentDir(sdcardFile);
                File dest = new File(sdcardFile);
                boolean success = TemplateDownloader.downloadWithRetry(videoFile, dest, 1);
                if (success) {
                    // The archive is unpacked only after a successful download. On failure nothing
                    // is unpacked, and the next bind shows whatever isFileChanged reports, so a
                    // later tap can try again.
                    FileUtil.INS.unpackGZipToCurrentDir(sdcardFile, sdcardFile.replace(".gz", ".ttf"));
                }

                // The callback is posted whether or not the download succeeded, so the progress
                // indicator always stops.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FontItem fontItem = fontItems.get(position);
                        fontItem.downloading = false;
                        adapter.notifyDataSetChanged();

                    }
                });





            }
        }).start();

    }

    /**
     * downloaded is recalculated from disk on every bind. downloading is set by the click handler
     * and cleared only by the download callback.
     */
    public class FontItem {
        public Font font;
        public boolean downloaded;
        public boolean selected;

        public boolean downloading;
    }




}
