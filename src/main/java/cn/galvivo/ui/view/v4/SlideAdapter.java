/*
 * Binds SlideItem models into a grid tile whose optional parts are switched by protected hooks
 * that subclasses override. Every hook's default leaves those parts hidden or empty. bindItem
 * picks one of three image sources for the logo, sets the texts, toggles the select, delete, mask,
 * count and head icon views, and fills a live block for LiveInfo2 models. Each bind attaches a
 * fresh SelectClickListener tied to that model; it either flips the selection and calls
 * onSelectChanged, or hands the model in a one-element list to onDelete. The holder reads getRatio
 * while it is being constructed to size the logo.
 */
package cn.galvivo.ui.view.v4;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.LiveInfo2;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.RatioImageView;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public abstract class SlideAdapter<T extends SlideAdapter.SlideItem, VH extends SlideAdapter.SlideViewHolder>
  extends BaseListLoader<T, VH> {

  @Override
  public int getLayoutId() {
    return R.layout.v4_grid_slide_item;
  }

  @Override
  public void bindItem(final VH holder, final int position, final T model, int itemCount) {

    // isLive is a hook and is separate from the LiveInfo2 check further down. Only the live path
    // prefixes AppConfig.rootDir to the logo path and loads it with Glide.
    if (isLive(model)) {
      // Live数据
      Glide.with(getLoaderContext())
        .load(AppConfig.rootDir + model.getLogoPath())
        .placeholder(R.drawable.placeholder_160_90)
        .into(holder.logoView);
    } else if (model instanceof Video) {
      // 视频
      ImageLoader.loadImageDirect(getLoaderContext(),
        ((Video) model).getLogoUrl(),
        R.drawable.placeholder_160_90,
        holder.logoView);
    } else {
      // Items that are neither live nor a Video resolve their logo path through
      // loadImageFromServer.
      ImageLoader.loadImageFromServer(getLoaderContext(),
        model.getLogoPath(),
        R.drawable.placeholder_160_90,
        holder.logoView);
    }

    // 名字、时间
    holder.nameView.setText(model.getName());
    // getSubtitle returns null by default, which leaves the time view empty.
    holder.timeView.setText(getSubtitle(model));


    // 显示select和delete
    if (isSelectMode()) {
      holder.selectView.setVisibility(View.VISIBLE);
      holder.deleteView.setVisibility(View.GONE);
    } else {
      holder.selectView.setVisibility(View.GONE);
      if (isDeletable()) {
        holder.deleteView.setVisibility(View.VISIBLE);
      } else {
        holder.deleteView.setVisibility(View.GONE);
      }
    }

    // 选择效果
    holder.selectView.setSelected(model.getSelected());
    // getSelected returns a Boolean that is unboxed here and on the previous line, so items must
    // never report null.
    if (model.getSelected()) {
      holder.maskView.setVisibility(View.VISIBLE);
    } else {
      holder.maskView.setVisibility(View.GONE);
    }

    // 显示次数
    if (showCount()) {
      holder.infoLineView.setVisibility(View.VISIBLE);
      // getCountValue defaults to 0, which is formatted like any other count.
      holder.playCountView.setText(TextFormatUtil.formatCount(getCountValue(model)));
    } else {
      holder.infoLineView.setVisibility(View.GONE);
    }

    // 头像效果
    if (showHeadIcon(holder.headIconView, model)) {
      holder.headIconView.setVisibility(View.VISIBLE);
    } else {
      holder.headIconView.setVisibility(View.GONE);
    }

    // Live的显示
    if (model instanceof LiveInfo2) {
      // This block runs after the count and time settings, so for live items infoLineView,
      // otherBox and timeView end up hidden whatever showCount returned.
      LiveInfo2 live = ((LiveInfo2) model);
      holder.liveDetailBox.setVisibility(View.VISIBLE);
      holder.liveBox.setVisibility(View.VISIBLE);
      // The date and time are joined with no separator.
      holder.liveStartTimeView.setText(live.date + live.time);
      // Concatenating with an empty string turns the count into text; passing the int itself to
      // setText would be taken as a resource id.
      holder.liveMemberCountView.setText("" + live.watchedCount);
      holder.liveTitleView.setText(live.liveName);
      ImageLoader.loadImageDirect(MyApplication.getContext(), live.countIconUrl,
        R.drawable.live_person, holder.liveIconView);

      // 隐藏掉
      holder.infoLineView.setVisibility(View.GONE);
      holder.otherBox.setVisibility(View.GONE);
      holder.timeView.setVisibility(View.GONE);
    }

    // 选择和删除的点击事件
    SelectClickListener listener = new SelectClickListener(model);
    holder.selectView.setOnClickListener(listener);
    holder.deleteView.setOnClickListener(listener);

    // This hook runs last, after every other view of the tile has been set.
    onLogoBound(holder.logoView, position, model, itemCount);
  }


  protected String getSubtitle(T model){
    return null;
  }

  protected void onLogoBound(ImageView imageView, int position, T model, int itemCount) {
    return;
  }

  protected void onDelete(List<T> models) {
    return;
  }

  protected boolean isDeletable() {
    return false;
  }

  protected boolean isSelectMode() {
    return false;
  }

  protected boolean showCount() {
    return false;
  }

  protected int getCountValue(T model) {
    return 0;
  }

  protected boolean showHeadIcon(HeadIconView headIconView, T model) {
    return false;
  }

  protected boolean isLive(T model) {
    return false;
  }


  protected void onSelectChanged(T model){
  }

  /**
   * 16 / 12f is about 1.333 and is passed to setWhRatio. Because the holder constructor calls this
   * method, an override must not rely on fields set after construction.
   */
  protected float getRatio(){
    return 16 / 12f;
  }


  /**
   * 继承这个接口, 并实现之
   */
  public interface SlideItem extends ListItem {
    /**
     * The logo path is used through rootDir for live items and through loadImageFromServer for the
     * fallback case.
     */
    String getLogoPath();

    String getSeq();

    String getName();

    Boolean getSelected();

    void setSelected(Boolean selected);
  }


  public class SlideViewHolder extends ItemViewHolder {
    public TextView nameView;
    public TextView timeView;

    public View deleteView;
    public ImageView selectView;
    public View maskView;

    public RatioImageView logoView;

    public View infoLineView;
    public TextView playCountView;
    public HeadIconView headIconView;


    // 直播相关
    public View liveBox; // 总盒子
    public View otherBox; // 非直播盒子

    public View liveDetailBox;
    public TextView liveTitleView;
    public TextView liveStartTimeView;
    public ImageView liveIconView;
    public TextView liveMemberCountView;

    public SlideViewHolder(View itemView, boolean isItem) {
      super(itemView, isItem);
      // Holders built with isItem false skip every lookup, so all their view fields stay null.
      if (isItem) {

        deleteView = itemView.findViewById(R.id.delete);
        nameView = ((TextView) itemView.findViewById(R.id.name));
        logoView = ((RatioImageView) itemView.findViewById(R.id.logo));
        logoView.setWhRatio(getRatio());
        timeView = ((TextView) itemView.findViewById(R.id.time));

        selectView = ((ImageView) itemView.findViewById(R.id.select_item));
        maskView = itemView.findViewById(R.id.mask);

        infoLineView = itemView.findViewById(R.id.info_line);
        playCountView = ((TextView) itemView.findViewById(R.id.play_count));
        headIconView = ((HeadIconView) itemView.findViewById(R.id.head_icon_view));

        liveBox = itemView.findViewById(R.id.ll_live_box);
        otherBox = itemView.findViewById(R.id.ll_other_box);
        liveDetailBox = itemView.findViewById(R.id.rl_live_detail);
        liveTitleView = ((TextView) itemView.findViewById(R.id.tv_live_title));
        liveStartTimeView = ((TextView) itemView.findViewById(R.id.tv_live_start_time));
        liveMemberCountView = ((TextView) itemView.findViewById(R.id.tv_live_member_count));
        liveIconView = (ImageView) itemView.findViewById(R.id.iv_icon_url);
      }
    }
  }


  public class SelectClickListener implements View.OnClickListener {
    private T model;

    public SelectClickListener(T model) {
      this.model = model;
    }

    @Override
    public void onClick(View v) {
      // One listener serves both views, so the clicked view's id decides between toggling and
      // deleting.
      if (v.getId() == R.id.select_item) {
        // The flag is flipped on the model in place. Any redraw is left to onSelectChanged, which
        // does nothing by default.
        model.setSelected(!model.getSelected());
        onSelectChanged(model);
      } else if (v.getId() == R.id.delete) {
        List<T> list = new ArrayList<>();
        list.add(model);
        onDelete(list);
      }
    }
  }

}
