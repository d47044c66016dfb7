/*
 * Binds User models into a row with a head icon, a name-and-medal view, an optional visit time and
 * a right button whose role depends on the mode. In follow mode, StateIconHelper styles the button
 * from the follow state, and a FollowClickListener is attached only when that call returns true.
 * In invite mode, a primary invite state takes precedence over a secondary one, each with its own
 * listener type, and the button is hidden when neither is set. By default the mode is follow and
 * both invite states are null.
 */
package cn.galvivo.ui.view.v4;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.InviteByCodeClickListener;
import cn.galvivo.ui.activity.follow.InviteClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;

/**
 * 关注界面和邀请界面 用同一个控件
 */
public abstract class UserAdapter<VH extends UserAdapter.UserViewHolder> extends BaseListLoader<User, VH> {

  @Override
  public int getLayoutId() {
    return R.layout.user_item_normal;
  }

  @Override
  public void bindItem(VH holder, int position, User model, int itemCount) {

    holder.headIconView.setHeadIcon(model.getIdInServer(), model.getIcon(), model.getVip());
    holder.nameMedalView.bindUser(model);

    // With no visit time, the time view is hidden rather than left showing a recycled row's text.
    if (model.getVisitTime() != null) {
      holder.timeView.setVisibility(View.VISIBLE);
      holder.timeView.setText(JsonFieldUtils.getMySringTime(model.getVisitTime()));
    } else {
      holder.timeView.setVisibility(View.GONE);
    }

    // In follow mode the server id is unboxed with intValue, so a user without an id would throw
    // here.
    if (isFollowMode()) {
      // 关注模式
      if (StateIconHelper.applyFollowState(model.getFollowState(), holder.rightButton, model.getIdInServer().intValue())) {
        // The cast requires getLoaderContext to be an Activity. The same holds for both invite
        // branches.
        FollowClickListener listener = new FollowClickListener((Activity) getLoaderContext(), model, holder.rightButton, getExtraText());
        holder.rightButton.setOnClickListener(listener);
      }
    } else {
      // 邀请模式
      if (getPrimaryInviteState() != null) {
        // The primary state is checked first, so it is used even when a secondary state is also
        // set.
        StateIconHelper.applyInviteState(model.getInviteState(), holder.rightButton, model.getIdInServer());
        InviteByCodeClickListener listener = new InviteByCodeClickListener(
            (Activity) getLoaderContext(), model, holder.rightButton, getExtraText(), getPrimaryInviteState());
        holder.rightButton.setOnClickListener(listener);
      } else if (getSecondaryInviteState() != null) {
        StateIconHelper.applyInviteState(model.getInviteState(), holder.rightButton, model.getIdInServer());
        InviteClickListener listener = new InviteClickListener(
            (Activity) getLoaderContext(), model, holder.rightButton, getExtraText(), getSecondaryInviteState());
        holder.rightButton.setOnClickListener(listener);
      } else {
        // The button is hidden when invite mode has neither state.
        holder.rightButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * This is private and always returns null, so every listener receives null extra text.
   */
  private String getExtraText() {
    return null;
  }


  protected boolean isFollowMode() {
    return true;
  }


  protected Integer getPrimaryInviteState() {
    return null;
  }

  protected Integer getSecondaryInviteState() {
    return null;
  }

  /**
   * ViewHolder
   */
  public class UserViewHolder extends ItemViewHolder {

    public HeadIconView headIconView;
    public NameMedalView nameMedalView;
    public TextView timeView;

    public ImageView rightButton;

    public UserViewHolder(View itemView, boolean isItem) {
      super(itemView, isItem);
      // Only item holders look up their views; other holders keep null fields.
      if (isItem) {
        headIconView = ((HeadIconView) itemView.findViewById(R.id.logo));
        nameMedalView = ((NameMedalView) itemView.findViewById(R.id.name_medal_view));
        rightButton = ((ImageView) itemView.findViewById(R.id.user_right_btn));
        timeView = ((TextView) itemView.findViewById(R.id.time));
      }
    }
  }

}
