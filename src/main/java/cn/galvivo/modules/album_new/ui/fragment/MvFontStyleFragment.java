/*
 * Shows a horizontal list of subtitle style templates and applies the chosen one to one of two
 * shared holders: ShortFilmJSONManager when the "category" argument is 1, MediaSingleInstance
 * otherwise. initData seeds the list from the preference cache plus two built-in local templates
 * at positions 0 and 1, and onCreateView then builds the list and starts the network fetch. A
 * non-empty response replaces the list, re-caches it, re-adds the built-ins and recomputes
 * selection. Tapping a template that is not local starts a TemplateDownloader job, whose messages
 * come back through downloadHandler and redraw that row.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.views.DownLoadProgressView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MvFontStyleFragment extends BaseFragment {
  private ShortFilmTemplateListBean.ShortFilmTemplateItemBean defaultItem;
  private List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> templateItems = new ArrayList<>();

  private TypefaceAdapter typefaceAdapter;
  /**
   * Reports progress through downloadHandler, which indexes templateItems by position, and is
   * released in onDestroy.
   */
  private TemplateDownloader downloadManager;

  /**
   * Read once from the arguments and defaults to 0; 1 picks the video config paths and
   * ShortFilmJSONManager, and any other value picks the album paths and MediaSingleInstance.
   */
  private int category;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mv_template, container, false);
    // Must run before initRecyclerView, because the adapter and refreshSelection read
    // templateItems and the selected id set here.
    initData();
    initRecyclerView(view);
    fetchTemplates();
    return view;
  }

  private void initRecyclerView(View view) {
    RecyclerView rcv_template_list = (RecyclerView) view.findViewById(R.id.rcv_template_list);
    rcv_template_list.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    typefaceAdapter = new TypefaceAdapter();
    rcv_template_list.setAdapter(typefaceAdapter);
    SimpleItemAnimator animator = (SimpleItemAnimator) rcv_template_list.getItemAnimator();
    // Disabling change animations stops a row from cross-fading on every notifyItemChanged sent
    // during a download.
    animator.setSupportsChangeAnimations(false);

    refreshSelection();
  }

  private void initData() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      category = bundle.getInt("category", 0);
    }

    downloadManager = new TemplateDownloader();
    downloadManager.handler = downloadHandler;

    List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> templates = loadSavedTemplates();
    if (EmptyCheckUtil.hasCollectionItems(templates)) {
      templateItems.addAll(templates);
    }

    // Runs after the cached items are added, so the built-ins are inserted in front of them and
    // always end up at positions 0 and 1.
    addDefaultTemplates();

    // Only applies the default when no template id is stored yet, so a selection made earlier
    // survives reopening the fragment.
    if (category == 1) {
      if (TextUtils.isEmpty(ShortFilmJSONManager.INS.getMvFontStyleSelectId())) {
        applyTemplate(defaultItem);
      }
    } else {
      if (TextUtils.isEmpty(MediaSingleInstance.INSTANCE.mvTemplateId)) {
        applyTemplate(defaultItem);
      }
    }
  }

  /**
   * Builds the two local templates and inserts them at indices 0 and 1; onBindViewHolder relies on
   * these positions to show their bundled preview images. The cloud code joins a fixed prefix, the
   * config path and the file's MD5 with commas.
   */
  private void addDefaultTemplates() {
    defaultItem = new ShortFilmTemplateListBean.ShortFilmTemplateItemBean();
    defaultItem.template_id = "mv_default";

    if (category == 1) {
      defaultItem.config_path = "version/video_mv.json";
    } else {
      defaultItem.config_path = "version/album_mv.json";
    }

    String md5 = Md5Util.fileMd5(AppConfig.rootDir + defaultItem.config_path);
    defaultItem.cloud_code = "d007" + "," + defaultItem.config_path + "," + md5;
    defaultItem.isLocal = true;
    defaultItem.name = "默认";
    defaultItem.available = true;

    templateItems.add(0, defaultItem);

    ShortFilmTemplateListBean.ShortFilmTemplateItemBean defaultItem1 = new ShortFilmTemplateListBean.ShortFilmTemplateItemBean();
    defaultItem1.template_id = "mv_default1";
    if (category == 1) {
      defaultItem1.config_path = "version/video_mv_colorful.json";
    } else {
      defaultItem1.config_path = "version/album_mv_colorful.json";
    }

    String md5StringForFile = Md5Util.fileMd5(AppConfig.rootDir + defaultItem1.config_path);
    defaultItem1.cloud_code = "d008" + "," + defaultItem1.config_path + "," + md5StringForFile;
    defaultItem1.isLocal = true;
    defaultItem1.name = "彩虹";
    defaultItem1.available = true;
    templateItems.add(1, defaultItem1);
  }

  /**
   * Marks as selected each item whose template_id equals the stored id for the current category,
   * so at most the items sharing that id are highlighted.
   */
  private void refreshSelection() {
    for (ShortFilmTemplateListBean.ShortFilmTemplateItemBean item : templateItems) {
      if (category == 1) {
        item.isSelect = item.template_id.equals(ShortFilmJSONManager.INS.getMvFontStyleSelectId());
      } else {
        item.isSelect = item.template_id.equals(MediaSingleInstance.INSTANCE.mvTemplateId);
      }
    }

    // The adapter is null when initData applies the default, so this guard lets refreshSelection
    // run before the list exists.
    if (typefaceAdapter != null) {
      typefaceAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  protected void loadData(ResultCallback rc, boolean clear, boolean cacheFirst) {
    super.loadData(rc, clear, cacheFirst);
  }

  private void fetchTemplates() {
    (category == 1 ? RetrofitManager.getInstance().getApi().getTemplateList("video_mv", FilmRenderContext.getRenererVersion())
        : RetrofitManager.getInstance().getApi().getTemplateList("album_mv", AlbumRenderContext.getRenererVersion()))
        .enqueue(new Callback<BaseResponse<ShortFilmTemplateListBean>>() {
          @Override
          public void onResponse(Call<BaseResponse<ShortFilmTemplateListBean>> call, Response<BaseResponse<ShortFilmTemplateListBean>> response) {
            if (response.body() != null && response.body().data != null && EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
              // The list is only replaced when the response has at least one item; an empty or
              // failed response keeps the cached and built-in entries on screen.
              templateItems.clear();
              templateItems.addAll(response.body().data.table);

              // Caches only the server data, before the built-ins are added, so loading this cache
              // and calling addDefaultTemplates again never duplicates them.
              saveTemplates(response.body().data);

              addDefaultTemplates();

              refreshSelection();
            }
          }

          @Override
          public void onFailure(Call<BaseResponse<ShortFilmTemplateListBean>> call, Throwable t) {

          }
        });
  }

  /**
   * Serialises the whole list bean to JSON under one preference key; loadSavedTemplates reads it
   * back.
   */
  public void saveTemplates(ShortFilmTemplateListBean data) {
    if (data == null) {
      return;
    }

    Gson gson = new Gson();
    MyPreference.INSTANCE.setAttributeString("mv_subtitletypeface", gson.toJson(data));
  }

  /**
   * Returns null when nothing is cached or the cached list is empty, and initData checks for that
   * before adding the items.
   */
  private List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> loadSavedTemplates() {
    String str = MyPreference.INSTANCE.getAttributeString("mv_subtitletypeface", null);

    if (str != null) {
      Gson gson = new Gson();
      ShortFilmTemplateListBean data = gson.fromJson(str, ShortFilmTemplateListBean.class);

      if (data != null && EmptyCheckUtil.hasCollectionItems(data.table)) {
        return data.table;
      }
    }
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    downloadManager.release();
  }

  private void applyTemplate(ShortFilmTemplateListBean.ShortFilmTemplateItemBean mvData) {
    if (category == 1) {
      ShortFilmJSONManager.INS.setMvFontStyleSelectId(mvData.template_id);
      // Any ".gz" suffix is stripped here, so the path becomes the uncompressed file name, e.g.
      // "a/b.json.gz" becomes "a/b.json".
      ShortFilmJSONManager.INS.setMvPath(mvData.config_path.replace(".gz",""));
      ShortFilmJSONManager.INS.setMvAvailableState(mvData.available);
      ShortFilmJSONManager.INS.setMvAlertMsg(mvData.alert_msg);
      ShortFilmJSONManager.INS.setMvCloudCode(mvData.cloud_code);
      ShortFilmJSONManager.INS.setMvTemplateInfo(mvData);
    } else {
      MediaSingleInstance.INSTANCE.mvTemplateId = mvData.template_id;
      MediaSingleInstance.INSTANCE.mvTemplatePath = mvData.config_path;
      MediaSingleInstance.INSTANCE.mvTemplateCloudCode = mvData.cloud_code;
      // The album holder stores the inverse flag, so an available template is saved as false.
      MediaSingleInstance.INSTANCE.mvNotAvalible = !mvData.available;
      MediaSingleInstance.INSTANCE.mvAlertMsg = mvData.alert_msg;
      MediaSingleInstance.INSTANCE.mv_data = mvData;
    }
  }

  private Handler downloadHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      DownLoadBean downLoadBean = (DownLoadBean) msg.obj;
      // The item is looked up by the position passed in when the download started, so
      // templateItems must keep the same order until that download's messages arrive.
      ShortFilmTemplateListBean.ShortFilmTemplateItemBean downloadMv = templateItems.get(downLoadBean.position);
      switch (msg.what) {
        case 126://下载完成
          downloadMv.isDownLoad = false;
          // On completion the row stops showing progress and becomes local only if the download
          // succeeded, so a failed download shows the download icon again.
          downloadMv.isLocal = downLoadBean.downLoadSuccess;
          break;
        case 125:
          downloadMv.isDownLoad = true;
          break;
        case 124:
          downloadMv.isDownLoad = true;
          break;
      }

      typefaceAdapter.notifyItemChanged(downLoadBean.position);
    }
  };

  class TypefaceAdapter extends BaseRecyclerAdapter<MvFontStyleFragment.TypefaceViewHolder> {
    @Override
    public int getAdapterItemCount() {
      return templateItems.size();
    }

    @Override
    public TypefaceViewHolder getViewHolder(View itemView) {
      return new TypefaceViewHolder(itemView, false);
    }

    @Override
    public TypefaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean headerItem) {
      return new TypefaceViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_mv_subtitle_typeface, parent, false), true);
    }

    @Override
    public void onBindViewHolder(TypefaceViewHolder holder, final int position, boolean headerItem) {
      final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = templateItems.get(position);
      // isLocal is recomputed on every bind by comparing the uncompressed file under storageDir
      // with the item's etag, which overrides the value set in addDefaultTemplates.
      item.isLocal = !TemplateDownloader.isFileChanged((AppConfig.storageDir + item.config_path).replace(".gz", ""), item.config_etag);
      if (position == 0) {
        holder.blockView.setVisibility(View.VISIBLE);
      } else {
        holder.blockView.setVisibility(View.GONE);
      }
      // The download icon shows only for a template that is not local and not downloading.
      if (item.isLocal) {
        holder.downloadIcon.setVisibility(View.GONE);
      } else {
        if (item.isDownLoad) {
          holder.downloadIcon.setVisibility(View.GONE);
        } else {
          holder.downloadIcon.setVisibility(View.VISIBLE);
        }
      }

      holder.descText.setText(item.name);

      if (item.isSelect) {
        holder.descText.setTextColor(Color.parseColor("#F55A45"));
        holder.typefaceBg.setBackgroundResource(R.drawable.shape_gray_red_5roundrect);
      } else {
        holder.typefaceBg.setBackgroundResource(R.drawable.shape_gray_mv_5round_rect);
        holder.descText.setTextColor(Color.parseColor("#999999"));
      }

      holder.tagIcon.setVisibility(View.INVISIBLE);
      if (position == 0) {
        holder.typefaceImage.setImageResource(R.drawable.mv_subtitle_style_blue);
      } else if (position == 1) {
        holder.typefaceImage.setImageResource(R.drawable.mv_subtitle_style_gradient);
      } else {
        holder.tagIcon.setVisibility(View.VISIBLE);
        ImageLoader.loadImageDirect(MvFontStyleFragment.this.getContext(), item.logo_url, 0, holder.typefaceImage);
        ImageLoader.loadImageDirect(MvFontStyleFragment.this.getContext(), item.left_tag_url, 0, holder.tagIcon);
      }

      if (item.isDownLoad) {
        // Progress is started only when it goes from hidden to visible, so rebinding a row that is
        // already downloading does not restart the animation.
        if (holder.downloadProgress.getVisibility() == View.GONE) {
          holder.downloadProgress.setVisibility(View.VISIBLE);
          holder.downloadProgress.startProgress();
        }
      } else {
        holder.downloadProgress.setVisibility(View.GONE);
        holder.downloadProgress.stopProgress();
      }

      holder.typefaceBg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {//选中
          // A local template is applied at once, a tap during its download is ignored, and
          // otherwise the item is flagged before the download starts so repeated taps cannot queue
          // a second download.
          if (item.isLocal) {
            applyTemplate(item);
            refreshSelection();
          } else {
            if (item.isDownLoad) { //下载中
              return;
            } else {
              item.isDownLoad = true;
              downloadManager.downloadShortFilmTemplate(item, position);
            }
          }
        }
      });
    }
  }

  class TypefaceViewHolder extends ItemViewHolder {
    public TextView descText;
    public ImageView downloadIcon, tagIcon;
    public RelativeLayout typefaceBg;
    public View blockView;
    public ImageView typefaceImage;
    public DownLoadProgressView downloadProgress;

    /**
     * Child views are looked up only when isInflate is true, so a holder built through
     * getViewHolder leaves every view field null.
     */
    public TypefaceViewHolder(View itemView, boolean isInflate) {
      super(itemView, isInflate);

      if (isInflate) {
        blockView = (View) itemView.findViewById(R.id.view_block);
        typefaceBg = (RelativeLayout) itemView.findViewById(R.id.rl_typeface_bg);
        typefaceImage = (ImageView) itemView.findViewById(R.id.iv_typeface);
        downloadProgress = (DownLoadProgressView) itemView.findViewById(R.id.pgb_download);
        downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
        tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
        descText = (TextView) itemView.findViewById(R.id.tv_desc);
      }
    }
  }
}
