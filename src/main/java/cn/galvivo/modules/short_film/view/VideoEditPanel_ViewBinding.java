/*
 * Connects a VideoEditPanel to its inflated layout. ButterKnife.bind locates this class by the
 * panel's class name plus the _ViewBinding suffix. The constructor looks up each of the eight ids,
 * casts it into the matching panel field and gives every view a click listener that forwards to
 * onViewClicked. It keeps its own reference to each view so unbind can later detach the listeners
 * and clear the panel's fields.
 */
package cn.galvivo.modules.short_film.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class VideoEditPanel_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind. A null value marks the binding as already cleared.
   */
  private VideoEditPanel target;

  /**
   * These eight references let unbind remove each listener without searching the layout again.
   */
  private View originSizeIvView;

  private View originSizeTvView;

  private View rectangleSizeIvView;

  private View rectangleSizeTvView;

  private View ratio169IvView;

  private View ratio169TvView;

  private View rotateIvView;

  private View rotateTvView;

  public VideoEditPanel_ViewBinding(final VideoEditPanel panel, View source) {
    this.target = panel;

    View view;
    // findRequiredView throws IllegalStateException when the id is absent from source. The
    // description string names the field and method in that message.
    view = Utils.findRequiredView(source, R.id.iv_origin_size, "field 'mOriginSizeIv' and method 'onViewClicked'");
    // castView throws if the found view is not an ImageView, so a layout change of view type fails
    // here at bind time.
    panel.mOriginSizeIv = Utils.castView(view, R.id.iv_origin_size, "field 'mOriginSizeIv'", ImageView.class);
    originSizeIvView = view;
    // ButterKnife's debouncing listener drops further clicks until a re-enable post has run on the
    // main thread. Its flag is shared, so a click on any debounced view briefly blocks clicks on
    // all of them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    // The label gets the same forwarding as its icon. onViewClicked switches on the id, so icon
    // and text of one option behave identically.
    view = Utils.findRequiredView(source, R.id.tv_origin_size, "field 'mOriginSizeTv' and method 'onViewClicked'");
    panel.mOriginSizeTv = Utils.castView(view, R.id.tv_origin_size, "field 'mOriginSizeTv'", TextView.class);
    originSizeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_rectangle_size, "field 'mRectangleSizeIv' and method 'onViewClicked'");
    panel.mRectangleSizeIv = Utils.castView(view, R.id.iv_rectangle_size, "field 'mRectangleSizeIv'", ImageView.class);
    rectangleSizeIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_rectangle_size, "field 'mRectangleSizeTv' and method 'onViewClicked'");
    panel.mRectangleSizeTv = Utils.castView(view, R.id.tv_rectangle_size, "field 'mRectangleSizeTv'", TextView.class);
    rectangleSizeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    // Same lookup, cast and forwarding for the 16:9 pair.
    view = Utils.findRequiredView(source, R.id.iv_16_9_size, "field 'm169SizeIv' and method 'onViewClicked'");
    panel.m169SizeIv = Utils.castView(view, R.id.iv_16_9_size, "field 'm169SizeIv'", ImageView.class);
    ratio169IvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_16_9_size, "field 'm169SizeTv' and method 'onViewClicked'");
    panel.m169SizeTv = Utils.castView(view, R.id.tv_16_9_size, "field 'm169SizeTv'", TextView.class);
    ratio169TvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    // The rotate pair is wired the same way. onViewClicked sends it to onRotateClicked instead of
    // a mode change.
    view = Utils.findRequiredView(source, R.id.iv_rotate, "field 'mRotateIv' and method 'onViewClicked'");
    panel.mRotateIv = Utils.castView(view, R.id.iv_rotate, "field 'mRotateIv'", ImageView.class);
    rotateIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_rotate, "field 'mRotateTv' and method 'onViewClicked'");
    panel.mRotateTv = Utils.castView(view, R.id.tv_rotate, "field 'mRotateTv'", TextView.class);
    rotateTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        panel.onViewClicked(v);
      }
    });
  }

  /**
   * Only one unbind is allowed. The target is cleared before anything else, so a second call
   * throws instead of touching nulled views.
   */
  @Override
  public void unbind() {
    VideoEditPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any panel method that touches these views, such as updateModeViews or
    // setScaleVisibility, would throw NullPointerException.
    target.mOriginSizeIv = null;
    target.mOriginSizeTv = null;
    target.mRectangleSizeIv = null;
    target.mRectangleSizeTv = null;
    target.m169SizeIv = null;
    target.m169SizeTv = null;
    target.mRotateIv = null;
    target.mRotateTv = null;

    // Removing each listener drops the anonymous class that captures the panel, so the views stop
    // referencing it.
    originSizeIvView.setOnClickListener(null);
    originSizeIvView = null;
    originSizeTvView.setOnClickListener(null);
    originSizeTvView = null;
    rectangleSizeIvView.setOnClickListener(null);
    rectangleSizeIvView = null;
    rectangleSizeTvView.setOnClickListener(null);
    rectangleSizeTvView = null;
    ratio169IvView.setOnClickListener(null);
    ratio169IvView = null;
    ratio169TvView.setOnClickListener(null);
    ratio169TvView = null;
    rotateIvView.setOnClickListener(null);
    rotateIvView = null;
    rotateTvView.setOnClickListener(null);
    rotateTvView = null;
  }
}
