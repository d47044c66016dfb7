/*
 * Binds Honour records into the honour_list_item row and opens a screen chosen by the record's
 * kind when a row is tapped. bindItem fills in the name, the date after a localized prefix, the
 * message and the logo. It then sets the two divider lines from the row's position and the list
 * size. onItemClick compares getKind with three literal strings, and any other kind does nothing.
 */
package cn.galvivo.ui.view.v4;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.Honour;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.ui.activity.PostPopularActivity;
import cn.galvivo.ui.activity.UserPopularActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.RatioImageView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

/**
 * Honour 界面的 adapter
 */
public abstract class HonourAdapter<VH extends HonourAdapter.HonourViewHolder> extends BaseListLoader<Honour, VH> {

  @Override
  public int getLayoutId() {
    return R.layout.honour_list_item;
  }

  @Override
  public void bindItem(VH holder, int position, Honour model, int itemCount) {

    holder.nameView.setText(model.getName());
    holder.dateView.setText(getLoaderContext().getString(R.string.shangbang_time) + " " + model.getDate());
    holder.descView.setText(model.getMessage());

    // A logo URL with text is loaded directly. Otherwise the logo path goes through the helper
    // ImageLoader. Both use the same placeholder.
    if (EmptyCheckUtil.hasText(model.getLogoUrl())) {
      ImageLoader.loadImageDirect(
        holder.iconView.getContext(),
        model.getLogoUrl(),
        R.drawable.placeholder_160_90,
        holder.iconView);
    } else {
      cn.galvivo.util.helper.ImageLoader.loadImage(
        holder.iconView, model.getLogoPath(), null,
        Integer.valueOf(R.drawable.placeholder_160_90), false);
    }

    // With itemCount 3, row 0 shows both lines, row 1 shows only bottomLine and row 2 shows
    // neither. This is why a list change must rebind every row, not just the new ones.
    holder.headLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    holder.bottomLine.setVisibility(position != itemCount - 1 ? View.VISIBLE : View.GONE);
  }


  @Override
  public void onItemClick(View view, Honour model) {
    // equals is called on getKind, so each Honour must carry a non-null kind.
    if (model.getKind().equals("video")) {
      UnifyJumpHandler.INS.jumpToVideo(getLoaderContext(), ColorvPlace.honour.name(), model.getVideo().getIdInServer(), null);
    } else if (model.getKind().equals("post_ranking")) {
      Intent vIntent = new Intent(getLoaderContext(), PostPopularActivity.class);
      // Post rankings need only the channel type; the user ranking below also passes the date and
      // the channel id.
      vIntent.putExtra("sub_type", model.getChannelType());
      getLoaderContext().startActivity(vIntent);
    } else if (model.getKind().equals("channel_user")) {
      Intent vIntent = new Intent(getLoaderContext(), UserPopularActivity.class);
      vIntent.putExtra("date", model.getDate());
      vIntent.putExtra("category_id", model.getChannelId());
      vIntent.putExtra("sub_type", model.getChannelType());
      getLoaderContext().startActivity(vIntent);
    }
  }


  public class HonourViewHolder extends ItemViewHolder {
    public TextView dateView;
    public TextView nameView;
    public TextView descView;
    public RatioImageView iconView;
    public View headLine;
    public View bottomLine;

    public HonourViewHolder(View itemView, boolean isItem) {
      super(itemView, isItem);
      // The views are looked up whatever isItem says, so the layout must contain all six ids.
      dateView = ((TextView) itemView.findViewById(R.id.date));
      nameView = ((TextView) itemView.findViewById(R.id.name));
      descView = ((TextView) itemView.findViewById(R.id.desc));
      headLine = itemView.findViewById(R.id.head_line);
      bottomLine = itemView.findViewById(R.id.bottom_line);
      iconView = (RatioImageView) itemView.findViewById(R.id.icon);
    }
  }
}
