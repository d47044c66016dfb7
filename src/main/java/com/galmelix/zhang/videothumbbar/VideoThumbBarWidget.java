/*
 * Compound view that inflates the thumb bar layout into itself and wires its parts: a
 * VideoThumbBarView holding the cursor times, two crop cursor views dragged by one shared
 * DragCursorListener, a play cursor and a crop duration label. Drag percents are turned into times
 * on the thumb bar view, the label is refreshed, and then the outside ThumbBarListener is told.
 * Touches on the thumb bar view itself go to the same listener. setVideoParams must come before
 * setRightCursorTime, which divides by the stored video's duration.
 */
package com.galmelix.zhang.videothumbbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.util.TextFormatUtil;

/**
 * 视频缩略图条控件：左右裁剪游标、播放游标和裁剪时长显示
 */
public class VideoThumbBarWidget extends RelativeLayout {

    private VideoThumbBarView thumbBarView;

    private View mask;
    private View playCursorBox;
    private View playCursor;
    private View cropCursorBox;
    private View leftCursor;
    private View rightCursor;
    private TextView cropTime;

    private VideoInfo2 videoInfo;

    private DragCursorListener dragListener;

    private ThumbBarListener listener;

    public VideoThumbBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoThumbBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as root attaches the inflated children to the widget and returns the widget
        // itself, so the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(
                ResIds.Layout2.widget_video_thumb_bar, this
        );
        thumbBarView = (VideoThumbBarView) view.findViewById(
                ResIds.Id.video_thumb_bar_view
        );
        mask = view.findViewById(ResIds.Id.mask);
        playCursorBox = view.findViewById(ResIds.Id.play_cursor_box);
        playCursor = view.findViewById(ResIds.Id.play_cursor);
        cropCursorBox = view.findViewById(ResIds.Id.crop_cursor_box);
        leftCursor = view.findViewById(ResIds.Id.left_cursor);
        rightCursor = view.findViewById(ResIds.Id.right_cursor);
        cropTime = (TextView) view.findViewById(ResIds.Id.crop_time);

        thumbBarView.setLeftCursorColor(Color.parseColor("#f55a45"));
        thumbBarView.setRightCursorColor(Color.parseColor("#f55a45"));
        thumbBarView.setMaskColor(Color.parseColor("#b3d8d8d8"));
        mask.setBackgroundColor(Color.parseColor("#b3d8d8d8"));


        // Both cursors take their bounds from cropCursorBox's width, so they move only within that
        // box.
        dragListener = new DragCursorListener(cropCursorBox, leftCursor, rightCursor) {
            @Override
            public void onDragStart(View dragCursor, float leftPercent, float rightPercent) {
                if (listener == null) {
                    return;
                }
                if (dragCursor == leftCursor) {
                    listener.onCursorStart(dragCursor, thumbBarView.getLeftCursorTime());
                } else if (dragCursor == rightCursor) {
                    listener.onCursorStart(dragCursor, thumbBarView.getRightCursorTime());
                }
            }

            @Override
            public void onDragging(View dragCursor, float leftPercent, float rightPercent) {
                if (dragCursor == leftCursor) {
                    thumbBarView.setLeftCursorTimeByPercent(leftPercent);
                } else if (dragCursor == rightCursor) {
                    thumbBarView.setRightCursorTimeByPercent(rightPercent);
                }
                // The label shows right minus left time; for example 12.5 - 4 gives 8.5 before
                // formatting.
                setCropTimeText(thumbBarView.getRightCursorTime() - thumbBarView.getLeftCursorTime());
                // The thumb bar and the label update even with no outside listener; only the
                // notification is skipped.
                if (listener == null) {
                    return;
                }
                if (dragCursor == leftCursor) {
                    listener.onCursorMove(dragCursor, thumbBarView.getLeftCursorTime());
                } else if (dragCursor == rightCursor) {
                    listener.onCursorMove(dragCursor, thumbBarView.getRightCursorTime());
                }
            }

            @Override
            public void onDragEnd(View dragCursor, float leftPercent, float rightPercent) {
                if (listener == null) {
                    return;
                }
                if (dragCursor == leftCursor) {
                    listener.onCursorEnd(dragCursor, thumbBarView.getLeftCursorTime());
                } else if (dragCursor == rightCursor) {
                    listener.onCursorEnd(dragCursor, thumbBarView.getRightCursorTime());
                }
            }
        };
        // One listener instance serves both cursors, so its recorded press point and bounds belong
        // to whichever cursor was pressed last.
        leftCursor.setOnTouchListener(dragListener);
        rightCursor.setOnTouchListener(dragListener);

        // Touches on the thumb bar reach the same outside callbacks, with whatever view and time
        // the thumb bar reports.
        thumbBarView.setListener(new VideoThumbBarView.OnThumbBarListener() {
            @Override
            public void onTouchDown(View view, float time) {
                if (listener != null) {
                    listener.onCursorStart(view, time);
                }
            }

            @Override
            public void onTouchMove(View view, float time) {
                if (listener != null) {
                    listener.onCursorMove(view, time);
                }
            }

            @Override
            public void onTouchUp(View view, float time) {
                if (listener != null) {
                    listener.onCursorEnd(view, time);
                }
            }
        });
    }

    public void setPlayCursor(float time) {
        float percent = thumbBarView.toPercent(time);
        // Example: box 600, cursor 4 and percent 0.5 give a margin of 298; intValue truncates any
        // fraction.
        Float margin = (playCursorBox.getWidth() - playCursor.getWidth()) * percent;
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) playCursor.getLayoutParams();
        layoutParams.setMargins(margin.intValue(), 0, 0, 0);
        playCursor.setLayoutParams(layoutParams);
    }

    public void setListener(ThumbBarListener listener) {
        this.listener = listener;
    }

    public void setVideoParams(VideoInfo2 videoInfo) {
        this.videoInfo = videoInfo;

        thumbBarView.setVideoParams(videoInfo);

        // The ratio sets the minimum cursor gap: position 3 and duration 30 give 0.1, a tenth of
        // the travel width. A zero duration yields Infinity or NaN in float division rather than
        // an exception.
        dragListener.setRatio(videoInfo.position / videoInfo.duration);
    }

    public void setRightCursorTime(float time) {
        thumbBarView.setRightCursorTime(time);
        // Asks for a redraw so the new time is drawn.
        thumbBarView.invalidate();
        // Moves the right cursor view to match; this throws NullPointerException if setVideoParams
        // was never called.
        dragListener.setEndPercent(time / videoInfo.duration);
        // The label shows the right time itself, not the span from the left cursor.
        setCropTimeText(time);
    }

    private void setCropTimeText(float time) {
        cropTime.setText(TextFormatUtil.formatFloat(time) + "秒");
    }

    public float getLeftCursorTime() {
        return thumbBarView.getLeftCursorTime();
    }

    public float getRightCursorTime() {
        return thumbBarView.getRightCursorTime();
    }

    public float getDuration() {
        return thumbBarView.getDuration();
    }

    /**
     * Receives the cursor view or the thumb bar's reported view plus a time, from both crop cursor
     * drags and thumb bar touches.
     */
    public interface ThumbBarListener {
        public void onCursorStart(View cursor, float time);

        public void onCursorMove(View cursor, float time);

        public void onCursorEnd(View cursor, float time);
    }
}
