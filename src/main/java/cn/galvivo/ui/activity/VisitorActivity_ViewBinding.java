/*
 * Looks up seven views in the inflated layout by resource id and stores each one in a field of the
 * VisitorActivity, then clears those same fields on unbind. The constructor needs the layout to
 * already exist. Unbind works only once, because it nulls the target and a second call throws.
 */
package cn.galvivo.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class VisitorActivity_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the activity; it is set to null on the first unbind, which marks
   * the bindings as cleared.
   */
  private VisitorActivity target;

  public VisitorActivity_ViewBinding(VisitorActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type fails here, and the quoted
    // field name is used in the error text.
    target.mVisitorRlv = Utils.findRequiredViewAsType(source, R.id.rlv_visitor, "field 'mVisitorRlv'", RecyclerView.class);
    target.mGuideUserRl = Utils.findRequiredViewAsType(source, R.id.rl_guide_user, "field 'mGuideUserRl'", RelativeLayout.class);
    target.mIntroTv = Utils.findRequiredViewAsType(source, R.id.tv_intro, "field 'mIntroTv'", TextView.class);
    target.mLeftIntroCiv = Utils.findRequiredViewAsType(source, R.id.civ_intro_left, "field 'mLeftIntroCiv'", CircleImageView.class);
    target.mMidIntroCiv = Utils.findRequiredViewAsType(source, R.id.civ_intro_mid, "field 'mMidIntroCiv'", CircleImageView.class);
    target.mRightIntroCiv = Utils.findRequiredViewAsType(source, R.id.civ_intro_right, "field 'mRightIntroCiv'", CircleImageView.class);
    target.mLimitVisitorActiveVipTv = Utils.findRequiredViewAsType(source, R.id.tv_limit_visitor_active_vip, "field 'mLimitVisitorActiveVipTv'", TextView.class);
  }

  @Override
  public void unbind() {
    VisitorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated call hits the check above instead of reaching a
    // null activity.
    this.target = null;

    target.mVisitorRlv = null;
    target.mGuideUserRl = null;
    target.mIntroTv = null;
    target.mLeftIntroCiv = null;
    target.mMidIntroCiv = null;
    target.mRightIntroCiv = null;
    target.mLimitVisitorActiveVipTv = null;
  }
}
