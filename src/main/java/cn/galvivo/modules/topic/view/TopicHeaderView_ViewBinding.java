/*
 * Looks up and type-checks the six TopicHeaderView child views by id, assigning them to the view's
 * fields. unbind can run only once: it releases the target reference and nulls every bound field.
 */
package cn.galvivo.modules.topic.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class TopicHeaderView_ViewBinding implements Unbinder {
  private TopicHeaderView target;

  /**
   * Each lookup throws if its id is absent from the layout or the view has a different type. A
   * layout change therefore fails at construction rather than at first use.
   */
  public TopicHeaderView_ViewBinding(TopicHeaderView target, View source) {
    this.target = target;

    target.mBackIv = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mBackIv'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_topic_title, "field 'mTitle'", TextView.class);
    target.iMoreIv = Utils.findRequiredViewAsType(source, R.id.iv_more, "field 'iMoreIv'", ImageView.class);
    target.mPeopleCountTv = Utils.findRequiredViewAsType(source, R.id.tv_people_count, "field 'mPeopleCountTv'", TextView.class);
    target.mJoinBtn = Utils.findRequiredViewAsType(source, R.id.btn_join_topic, "field 'mJoinBtn'", Button.class);
    target.mNoTopicTv = Utils.findRequiredViewAsType(source, R.id.tv_title_no_topic, "field 'mNoTopicTv'", TextView.class);
  }

  /**
   * Clears the target first, so a second call reaches the exception instead of touching fields
   * again.
   */
  @Override
  public void unbind() {
    TopicHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any click listener or bindTopic call that touches these fields would hit null
    // references.
    target.mBackIv = null;
    target.mTitle = null;
    target.iMoreIv = null;
    target.mPeopleCountTv = null;
    target.mJoinBtn = null;
    target.mNoTopicTv = null;
  }
}
