/*
 * Shows a horizontal, selectable list of subtitle typefaces. The list is first filled from a JSON
 * copy saved in preferences, then replaced and re-saved when the server request made by loadData
 * succeeds. A tapped item is selected if its config file on disk still matches its etag; otherwise
 * the tap starts a download, and the downloader reports back through downloadHandler, which
 * updates that item's flags and redraws its row. A selection is written to MediaSingleInstance
 * (fontId, fontCloudCode) and announced with a TypeFaceEvent. selectedIndex tracks the current
 * pick and appliedIndex the font matched when the list was loaded, which resetSelection and
 * getTypefaceSelection(false) fall back to.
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
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TypeFaceEvent;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MyPreference;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubTitleTypefaceFragment extends BaseFragment {
    /**
     * Preference key under which cacheBody stores the last server body as JSON and
     * loadCachedTypefaces reads it back.
     */
    private static String cacheKey = "v1_subtitletypeface";
    private SubTitleAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter; positions in it are what selectedIndex, appliedIndex and
     * download messages refer to.
     */
    private List<SubTitleTypeFaceBody.SubTitleTypeFace> typefaces = new ArrayList<>();
    /**
     * Position of the current pick, or -1 for none; set by markSelection, selectFont and
     * resetSelection.
     */
    private int selectedIndex = -1;
    /**
     * Position whose font_id matched MediaSingleInstance.fontId when a list was loaded, or -1;
     * only markSelection sets it, so tapping another font leaves it unchanged.
     */
    private int appliedIndex = -1;
    private TemplateDownloader downloader;
    /**
     * msg.obj must be a DownLoadBean whose position is still in range for typefaces, or get
     * throws.
     */
    private Handler downloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownLoadBean downLoadBean = (DownLoadBean) msg.obj;
            SubTitleTypeFaceBody.SubTitleTypeFace typeface = typefaces.get(downLoadBean.position);
            switch (msg.what) {
                // Messages 124 and 125 both keep the item marked as downloading, so its progress
                // view stays running.
                case 124:
                    typeface.isDownLoad = true;
                    break;
                case 125:
                    typeface.isDownLoad = true;
                    break;
                // Message 126 ends the download: the downloading flag is cleared and isLocal
                // records whether it succeeded.
                case 126:
                    typeface.isDownLoad = false;
                    typeface.isLocal = downLoadBean.downLoadSuccess;
                    break;
            }
            // Only this row is rebound; with change animations turned off below, it redraws
            // without a cross-fade.
            adapter.notifyItemChanged(downLoadBean.position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_template, container, false);
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.rcv_template_list);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The cached list is shown straight away, before the network reply; it is null when
        // nothing is stored or the stored table is empty.
        List<SubTitleTypeFaceBody.SubTitleTypeFace> bgmData = loadCachedTypefaces();
        if(bgmData != null && EmptyCheckUtil.hasCollectionItems(bgmData)) {
            // Selection flags and indices are set before the items enter typefaces.
            markSelection(bgmData);
            typefaces.addAll(bgmData);
        }

        adapter = new SubTitleAdapter();
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Created here because item clicks call downloadSubTitleTypeFace on it and onDestroy
        // releases it.
        downloader = new TemplateDownloader();
        // Download callbacks reach the list through downloadHandler.
        downloader.handler = downloadHandler;

        return fragmentView;
    }

    /**
     * Marks the item whose font_id equals the stored fontId and sets both indices to its position;
     * all other items are unmarked. For example, with fontId "b" and items a, b, c, both indices
     * become 1. If nothing matches, both indices keep their previous values. Each font_id must be
     * non-null, since equals is called on it.
     */
    private void markSelection(List<SubTitleTypeFaceBody.SubTitleTypeFace> data) {
        for(SubTitleTypeFaceBody.SubTitleTypeFace typeface : data) {
            if(typeface.font_id.equals(MediaSingleInstance.INSTANCE.fontId)) {
                typeface.isSelect = true;
                selectedIndex = data.indexOf(typeface);
                appliedIndex = selectedIndex;
            } else {
                typeface.isSelect = false;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected void loadData(ResultCallback callback, boolean refresh, boolean append) {
        super.loadData(callback, refresh, append);

        // Every call sends a new request, whatever refresh and append are.
        fetchTypefaces();
    }

    private void fetchTypefaces() {
        RetrofitManager.getInstance().getApi().getSubTitleTypefaces(1, AlbumRenderContext.getRenererVersion())
                .enqueue(new Callback<BaseResponse<SubTitleTypeFaceBody>>(){
                    @Override
                    public void onResponse(Call<BaseResponse<SubTitleTypeFaceBody>> call, Response<BaseResponse<SubTitleTypeFaceBody>> response) {
                        // The list is replaced only when the reply has a non-empty table;
                        // otherwise the cached or earlier list stays.
                        if(response.body() != null && response.body().data != null && EmptyCheckUtil.hasCollectionItems(response.body().data.table)){
                            // Clearing first makes positions in the new table equal to positions
                            // in typefaces, so the indices from markSelection point at the right
                            // items.
                            typefaces.clear();
                            markSelection(response.body().data.table);
                            typefaces.addAll(response.body().data.table);
                            adapter.notifyDataSetChanged();
                            // Saved after display so the next view creation can show this list
                            // before the network answers.
                            cacheBody(response.body().data);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<SubTitleTypeFaceBody>> call, Throwable t) {

                    }
                });
    }

    /**
     * Stores the whole body as JSON through Gson; a null body writes nothing.
     */
    public void cacheBody(SubTitleTypeFaceBody body) {
        if(body == null)
            return;
        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString(cacheKey, gson.toJson(body));
    }

    /**
     * Returns null when no JSON is stored, when it parses to null, or when its table is empty;
     * Gson throws on malformed JSON.
     */
    private List<SubTitleTypeFaceBody.SubTitleTypeFace> loadCachedTypefaces() {
        List<SubTitleTypeFaceBody.SubTitleTypeFace> cachedTypefaces = null;
        String cachedString = MyPreference.INSTANCE.getAttributeString(cacheKey, null);
        if(cachedString != null) {
            Gson gson = new Gson();
            SubTitleTypeFaceBody body = gson.fromJson(cachedString, SubTitleTypeFaceBody.class);
            if(body != null && EmptyCheckUtil.hasCollectionItems(body.table))
                cachedTypefaces = body.table;
        }

        return cachedTypefaces;
    }


    /**
     * With forceIgnoreApplied true, returns the current pick and copies it into
     * MediaSingleInstance.font_data. With false, returns the applied item and leaves font_data
     * alone. Both return null when the list is empty or selectedIndex is -1; false also returns
     * null when appliedIndex is -1.
     */
    public SubTitleTypeFaceBody.SubTitleTypeFace getTypefaceSelection(boolean forceIgnoreApplied) {
        if(EmptyCheckUtil.hasCollectionItems(typefaces) && selectedIndex > -1) {
            if(forceIgnoreApplied) {
                SubTitleTypeFaceBody.SubTitleTypeFace typefaceItem = typefaces.get(selectedIndex);
                MediaSingleInstance.INSTANCE.font_data = typefaceItem;
                return typefaceItem;
            } else {
                if(appliedIndex > -1)
                    return typefaces.get(appliedIndex);
            }
        }
        return null;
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
        // The downloader exists only after onCreateView, so this relies on the view having been
        // created.
        downloader.release();
    }

    /**
     * Same result as getTypefaceSelection(true): returns the current pick and stores it in
     * font_data.
     */
    public SubTitleTypeFaceBody.SubTitleTypeFace getSelectedTypeface() {
        if(EmptyCheckUtil.hasCollectionItems(typefaces) && selectedIndex > -1) {
            SubTitleTypeFaceBody.SubTitleTypeFace typefaceItem = typefaces.get(selectedIndex);
            MediaSingleInstance.INSTANCE.font_data = typefaceItem;
            return typefaceItem;
        }
        return null;
    }

    // Puts the selection back on the last applied font, or clears it when none was applied.
    public void resetSelection() {
        // An empty list leaves MediaSingleInstance unchanged; unlike selectFont, no TypeFaceEvent
        // is posted.
        if(EmptyCheckUtil.hasCollectionItems(typefaces)) {
            for(SubTitleTypeFaceBody.SubTitleTypeFace typeface : typefaces) {
                typeface.isSelect = false;
            }
            if(appliedIndex >= 0) {
                typefaces.get(appliedIndex).isSelect = true;
                selectedIndex = appliedIndex;
                MediaSingleInstance.INSTANCE.fontId = typefaces.get(appliedIndex).font_id;
                MediaSingleInstance.INSTANCE.fontCloudCode = typefaces.get(appliedIndex).cloud_code;
            } else {
                selectedIndex = -1;
                MediaSingleInstance.INSTANCE.fontId = null;
                MediaSingleInstance.INSTANCE.fontCloudCode = null;
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the fragment's typefaces list directly, so any change to it must be followed by a
     * notify call.
     */
    class SubTitleAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isForDefault) {
            bindHolder((SubTitleViewHolder) holder, position, isForDefault);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View itemView) {
            return createHolder(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean alwaysFullSpan) {
            return createHolder(parent, viewType, alwaysFullSpan);
        }

        /**
         * needBind false leaves the holder's view fields null; this path is used by getViewHolder.
         */
        public SubTitleViewHolder createHolder(View itemView) {
            return new SubTitleViewHolder(itemView, false);
        }

        public SubTitleViewHolder createHolder(ViewGroup parent, int viewType, boolean alwaysFullSpan) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_subtitle_typeface, parent, false);
            return new SubTitleViewHolder(view, true);
        }

        public void bindHolder(SubTitleViewHolder holder, int position, boolean isForDefault) {
            // pos is captured by the click listener below, and the listener is rebuilt on every
            // bind.
            final int pos = holder.getAdapterPosition();
            final SubTitleTypeFaceBody.SubTitleTypeFace item = typefaces.get(pos);
            // Only the first item shows the leading block view.
            if (pos == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
            } else {
                holder.blockView.setVisibility(View.GONE);
            }

            // Selection is recomputed from MediaSingleInstance.fontId on each bind, so isSelect
            // set elsewhere is overwritten here.
            if (item.font_id.equals(MediaSingleInstance.INSTANCE.fontId)) {
                item.isSelect = true;
            } else {
                item.isSelect = false;
            }

            // The local path is storageDir plus config_path with every ".gz" removed; for example,
            // "fonts/a.json.gz" becomes storageDir + "fonts/a.json".
            String configPath = AppConfig.storageDir + item.config_path;
            configPath = configPath.replace(".gz", "");
            // isLocal is re-read from disk on every bind and overrides the value set by downloadHandler.
            if (TemplateDownloader.isFileChanged(configPath, item.config_etag)) {
                item.isLocal = false;
            } else {
                item.isLocal = true;
            }

            // The download icon appears only for items that are neither on disk nor downloading.
            if (item.isLocal) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                if (item.isDownLoad) {
                    holder.downloadIcon.setVisibility(View.GONE);
                } else {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                }
            }


            // A selected item gets the red-stroke background and pic_1; otherwise it gets the
            // plain background and pic_0.
            if (item.isSelect) {
                holder.background.setBackgroundResource(R.drawable.shape_gray_red_stroke_5roundrect);
                ImageLoader.loadImageNoPlaceholder(getContext(), item.pic_1, holder.typefaceImage);
            } else {
                holder.background.setBackgroundResource(R.drawable.shape_gray_5round_rect);
                ImageLoader.loadImageNoPlaceholder(getContext(), item.pic_0, holder.typefaceImage);
            }

            if (item.isDownLoad) {
                // startProgress runs only when the view was hidden, so rebinding during a download
                // does not call it again.
                if (holder.progressView.getVisibility() == View.GONE) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.startProgress();
                }
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.progressView.stopProgress();
            }

            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting isDownLoad before calling the downloader makes repeated taps during
                    // a download do nothing. The downloader's messages refer back to this item by
                    // pos.
                    if (item.isLocal) {
                        selectFont(pos);
                    } else {
                        if (!item.isDownLoad) {
                            item.isDownLoad = true;
                            downloader.downloadSubTitleTypeFace(item, pos);
                        }
                    }
                }
            });

        }

        /**
         * Clears every flag, marks pos, stores its font_id and cloud_code, and posts a
         * TypeFaceEvent with an empty string. appliedIndex is left unchanged, so resetSelection
         * can return to the font that was matched at load.
         */
        private void selectFont(int pos) {
            for (SubTitleTypeFaceBody.SubTitleTypeFace typeface : typefaces) {
                typeface.isSelect = false;
            }
            typefaces.get(pos).isSelect = true;
            adapter.notifyDataSetChanged();
            selectedIndex = pos;
            MediaSingleInstance.INSTANCE.fontId = typefaces.get(pos).font_id;
            MediaSingleInstance.INSTANCE.fontCloudCode = typefaces.get(pos).cloud_code;
            EventBus.getDefault().post(new TypeFaceEvent(""));
        }

        @Override
        public int getAdapterItemCount() {
            return typefaces.size();
        }
    }

    /**
     * The view fields are looked up only when needBind is true; otherwise they stay null.
     */
    class SubTitleViewHolder extends ItemViewHolder {
        public View blockView;
        public RelativeLayout background;
        public ImageView typefaceImage;
        public DownLoadProgressView progressView;
        public ImageView downloadIcon;

        public SubTitleViewHolder(View rootView, boolean needBind) {
            super(rootView, needBind);
            if(needBind) {
                blockView = rootView.findViewById(R.id.view_block);
                background = (RelativeLayout) rootView.findViewById(R.id.rl_typeface_bg);
                typefaceImage = (ImageView) rootView.findViewById(R.id.iv_typeface);
                progressView = (DownLoadProgressView) rootView.findViewById(R.id.pgb_download);
                downloadIcon = (ImageView) rootView.findViewById(R.id.iv_download);
            }
        }
    }
}
