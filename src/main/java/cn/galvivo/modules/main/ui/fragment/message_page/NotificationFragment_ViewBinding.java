/*
 * Wires a NotificationFragment to its inflated layout. The constructor looks up each required view
 * by id, casts it to the field's type and stores it on the fragment. It also gives the comment,
 * like and fans bubbles click listeners that all forward to the fragment's single onViewClicked
 * handler, which has to tell them apart by the clicked view. The bubble views are kept here as
 * well, so that unbind, which may run only once, can detach those listeners after nulling every
 * bound field on the fragment.
 */
package cn.galvivo.modules.main.ui.fragment.message_page;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.message_page.view.BubbleText;
import cn.galvivo.ui.view.LoginView;

public class NotificationFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind is detected.
   */
  private NotificationFragment target;

  /**
   * Kept only so unbind can remove the click listener; the like and fans fields below serve the
   * same purpose.
   */
  private View commentBubbleView;

  private View likeBubbleView;

  private View fansBubbleView;

  public NotificationFragment_ViewBinding(final NotificationFragment target, View source) {
    this.target = target;

    View view;
    target.mRlv = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRlv'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb, "field 'mProgressBar'", ProgressBar.class);
    // findRequiredView fails with an error quoting this description if the layout lacks the id;
    // castView then checks that the view is a BubbleText before it is stored.
    view = Utils.findRequiredView(source, R.id.bt_comment, "field 'mCommentBubble' and method 'onViewClicked'");
    target.mCommentBubble = Utils.castView(view, R.id.bt_comment, "field 'mCommentBubble'", BubbleText.class);
    commentBubbleView = view;
    // The debouncing listener drops rapid repeat taps and passes the tapped view on, so
    // onViewClicked can branch on its id; the same wiring repeats for the like and fans bubbles.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_like, "field 'mLikeBubble' and method 'onViewClicked'");
    target.mLikeBubble = Utils.castView(view, R.id.bt_like, "field 'mLikeBubble'", BubbleText.class);
    likeBubbleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_fans, "field 'mFansBubble' and method 'onViewClicked'");
    target.mFansBubble = Utils.castView(view, R.id.bt_fans, "field 'mFansBubble'", BubbleText.class);
    fansBubbleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The remaining views are only assigned and get no handler.
    target.mSwfLayout = Utils.findRequiredViewAsType(source, R.id.srf_container, "field 'mSwfLayout'", SwipeRefreshLayout.class);
    target.mLoginView = Utils.findRequiredViewAsType(source, R.id.login_view, "field 'mLoginView'", LoginView.class);
    target.mContainerFl = Utils.findRequiredViewAsType(source, R.id.fl_content, "field 'mContainerFl'", FrameLayout.class);
    target.mCommentBubbleIv = Utils.findRequiredViewAsType(source, R.id.iv_bubble_comment, "field 'mCommentBubbleIv'", ImageView.class);
    target.mLikeBubbleIv = Utils.findRequiredViewAsType(source, R.id.iv_bubble_like, "field 'mLikeBubbleIv'", ImageView.class);
    target.mFansBubbleIV = Utils.findRequiredViewAsType(source, R.id.iv_bubble_fans, "field 'mFansBubbleIV'", ImageView.class);
  }

  @Override
  public void unbind() {
    NotificationFragment target = this.target;
    // A second call finds target already null and throws rather than touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRlv = null;
    target.mProgressBar = null;
    target.mCommentBubble = null;
    target.mLikeBubble = null;
    target.mFansBubble = null;
    target.mSwfLayout = null;
    target.mLoginView = null;
    target.mContainerFl = null;
    target.mCommentBubbleIv = null;
    target.mLikeBubbleIv = null;
    target.mFansBubbleIV = null;

    // Clearing the listeners stops the bubble views from keeping the fragment reachable through
    // the anonymous listener classes.
    commentBubbleView.setOnClickListener(null);
    commentBubbleView = null;
    likeBubbleView.setOnClickListener(null);
    likeBubbleView = null;
    fansBubbleView.setOnClickListener(null);
    fansBubbleView = null;
  }
}
