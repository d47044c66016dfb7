/*
 * Wires the activity's annotated view fields to views found under a source root, and nulls them
 * all on unbind. The constructor looks up each id and casts it to the field's type; unbind clears
 * the target reference first, so a second call throws. The follow button and header like button
 * are not set here, since the activity finds them inside its content view.
 */
package cn.galvivo.modules.topic.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.views.TextAndEmojiInputView;
import cn.galvivo.modules.topic.view.TopicHeaderView;
import cn.galvivo.ui.view.likebutton.LikeTextButton;

public class TopicDetailActivity_ViewBinding implements Unbinder {
    private TopicDetailActivity target;

    public TopicDetailActivity_ViewBinding(TopicDetailActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type,
        // naming the field in the message.
        target.mTopicHeader = Utils.findRequiredViewAsType(source, R.id.header_topic, "field 'mTopicHeader'", TopicHeaderView.class);
        target.mCommentRlv = Utils.findRequiredViewAsType(source, R.id.rlv_comment, "field 'mCommentRlv'", RecyclerView.class);
        target.mCommentRl = Utils.findRequiredViewAsType(source, R.id.comment, "field 'mCommentRl'", RelativeLayout.class);
        target.ltbLike = Utils.findRequiredViewAsType(source, R.id.ltb_like, "field 'ltbLike'", LikeTextButton.class);
        target.likeBox = Utils.findRequiredViewAsType(source, R.id.like_box, "field 'likeBox'", LinearLayout.class);
        target.inputView = Utils.findRequiredViewAsType(source, R.id.input_view, "field 'inputView'", TextAndEmojiInputView.class);
        target.mShareBox = Utils.findRequiredViewAsType(source, R.id.forward_box, "field 'mShareBox'", LinearLayout.class);
        target.mShareTv = Utils.findRequiredViewAsType(source, R.id.forward, "field 'mShareTv'", TextView.class);
    }

    @Override
    public void unbind() {
        TopicDetailActivity target = this.target;
        // Guards against unbinding twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls each bound field in the same order they were assigned.
        target.mTopicHeader = null;
        target.mCommentRlv = null;
        target.mCommentRl = null;
        target.ltbLike = null;
        target.likeBox = null;
        target.inputView = null;
        target.mShareBox = null;
        target.mShareTv = null;
    }
}
