/*
 * Lets the user pick a start and end time on a video by dragging two cursor views over a thumbnail
 * strip, or by nudging the selected cursor in 0.1 steps with two buttons. Drags run one way: the
 * cursor's left margin is turned into a fraction of the thumb box width, which the thumb box turns
 * into a time, and the CropListener is told on start, move and end. The public time setters run
 * the other way: they write the time into the thumb box, then place the cursor view from time /
 * video length. The thumb box holds the cursor times, so setVideoParams must run before either
 * setter. A separate play cursor is placed from a millisecond playback progress.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.videothumbbar.VideoInfo2;

/**
 * Crop bar with two draggable cursors over a thumbnail strip. The cursor views' left margins and
 * the thumb box times are kept in step: margin = thumb width × time / video length (height). The selected cursor
 * decides which one the back and forward buttons move.
 */
public class VideoCropThumbBarWidget extends RelativeLayout implements View.OnClickListener {

    /**
     * Holds the left and right cursor times; every getter here reads them from it, and the cursor
     * views only mirror them as margins.
     */
    private VideoCropThumbBarView thumbBox;

    private RelativeLayout cursorBox;
    private View playCursor;
    private ImageView leftCursor;
    private ImageView rightCursor;
    private ImageView leftBack;
    private ImageView rightGo;
    private CursorTouchListener touchListener;
    private TextView cropTimeText;
    private TextView cursorTimeText;

    /**
     * Its height field is used as the video length in every time-to-fraction division, so it must
     * be non-null before setLeftCursorTime, setRightCursorTime or any drag.
     */
    private VideoInfo2 videoParams;
    private CropListener listener;

    public VideoCropThumbBarWidget(Context context) {
        super(context);
        initViews(context);
    }

    public VideoCropThumbBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoCropThumbBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout into this widget and wires the two step buttons to onClick and both
     * cursors to one shared CursorTouchListener, which tells them apart by view identity.
     */
    private void initViews(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_video_crop_thumb_bar, this);
        thumbBox = (VideoCropThumbBarView) v.findViewById(R.id.vctbv_thumb_box);
        cropTimeText = (TextView) v.findViewById(R.id.tv_crop_time);
        playCursor = v.findViewById(R.id.iv_play_cursor);
        cursorBox = (RelativeLayout) v.findViewById(R.id.crop_cursor_box);
        cursorTimeText = (TextView) v.findViewById(R.id.tv_cursor_time);
        leftCursor = (ImageView) v.findViewById(R.id.iv_left_cursor);
        rightCursor = (ImageView) v.findViewById(R.id.iv_right_cursor);
        leftBack = (ImageView) v.findViewById(R.id.iv_left_back);
        rightGo = (ImageView) v.findViewById(R.id.iv_right_go);
        leftBack.setOnClickListener(this);
        rightGo.setOnClickListener(this);
        leftBack.setImageResource(R.drawable.left_back_gray);

        touchListener = new CursorTouchListener();
        leftCursor.setOnTouchListener(touchListener);
        rightCursor.setOnTouchListener(touchListener);
        thumbBox.setMaskColor(Color.parseColor("#80000000"));
    }

    /**
     * Sets the back button's drawable from the flag; onClick and the touch listener also change
     * it, so the last caller wins.
     */
    public void setBackEnable(boolean enable){
        if(enable){
            leftBack.setImageResource(R.drawable.left_back_gray);
        }else{
            leftBack.setImageResource(R.drawable.left_back);
        }
    }

    @Override
    public void onClick(View view) {
        // Moves the selected cursor by 0.1 in the thumb box time unit and reports the new time
        // through onCropEnd. If neither cursor has been touched yet, neither is selected and
        // nothing happens.
        switch (view.getId()) {
            case R.id.iv_left_back:
                if (leftCursor.isSelected()) {
                    // The left cursor only steps back while above 0.1. At 0.1 or below the button
                    // turns gray and the time stays, so it never goes below zero.
                    if (getLeftCursorTime() > 0.1f) {
                        setLeftCursorTime(getLeftCursorTime()-0.1F);
                        leftBack.setImageResource(R.drawable.left_back);
                        listener.onCropEnd(view, thumbBox.getLeftCursorTime(), false);
                    } else {
                        leftBack.setImageResource(R.drawable.left_back_gray);
                    }
                } else if (rightCursor.isSelected()) {
                    // Checks the gap after the step. For example, right 10.0 and left 6.9 give
                    // 10.0 - 0.1 - 6.9 = 3.0, so right becomes 9.9; with left at 7.0 the gap would
                    // be 2.9 and a toast is shown instead.
                    if (thumbBox.getRightCursorTime()-0.1f - thumbBox.getLeftCursorTime() >= 3.0f) {
                        setRightCursorTime(getRightCursorTime() - .1f);
                        leftBack.setImageResource(R.drawable.left_back);
                        rightGo.setImageResource(R.drawable.right_back);
                        listener.onCropEnd(view, getRightCursorTime(), true);
                    } else {
                        ToastUtil.showToast(getContext(), "截取长度最少" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "秒");
                    }
                }
                break;
            case R.id.iv_right_go:
                if (leftCursor.isSelected()) {
                    // Moving the left cursor forward shrinks the gap by 0.1, tested here as right
                    // - 0.1 - left. With right 10.0 and left 6.9 the test gives 3.0, and left
                    // becomes 7.0.
                    if (getRightCursorTime() - 0.1f - thumbBox.getLeftCursorTime() >= 3.0f) {
                        setLeftCursorTime(getLeftCursorTime() + 0.1f);
                        rightGo.setImageResource(R.drawable.right_back);
                        leftBack.setImageResource(R.drawable.left_back);
                        listener.onCropEnd(view, getLeftCursorTime(), false);
                    } else {
                        ToastUtil.showToast(getContext(), "截取长度最少" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "秒");
                    }
                } else if (rightCursor.isSelected()) {
                    // The right cursor steps forward only while the new time stays strictly below
                    // the thumb box's right border time; otherwise the button turns gray.
                    if (getRightCursorTime() + 0.1f < thumbBox.getRightBorderTime()) {
                        setRightCursorTime(getRightCursorTime()+0.1F);
                        rightGo.setImageResource(R.drawable.right_back);
                        listener.onCropEnd(view, getRightCursorTime(), true);
                    } else {
                        rightGo.setImageResource(R.drawable.right_back_gray);
                    }
                }
                break;
        }
    }

    /**
     * Passes the params to the thumb box first, so the strip can use them before the gap fraction
     * is derived. For example, position 3 and height 60 give a gap of 0.05, which is 30px on a
     * 600px thumb box.
     */
    public void setVideoParams(VideoInfo2 videoParams) {
        this.videoParams = videoParams;
        thumbBox.setVideoParams(videoParams);
        // The division is skipped when there are no params or the video length is not positive. The touch
        // listener then keeps its previous gap.
        if (videoParams != null && videoParams.height > 0.0F) {
            touchListener.setMinGapPercent(videoParams.position / videoParams.height);
        }
    }

    public void setListener(CropListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is in milliseconds, since the cursor times are scaled by 1000 before comparing.
     * Outside the selected span the play cursor is left where it is and its visibility is not
     * changed.
     */
    public void setPlayCursor(float progress) {
        float startTime = thumbBox.getLeftCursorTime() * 1000f;
        float endTime = thumbBox.getRightCursorTime() * 1000f;
        if (progress >= startTime && progress <= endTime) {
            showPlayCursor();
            int[] leftLocation = new int[2];
            leftCursor.getLocationOnScreen(leftLocation);
            int[] rightLocation = new int[2];
            rightCursor.getLocationOnScreen(rightLocation);
            int[] idvLocation = new int[2];
            playCursor.getLocationOnScreen(idvLocation);
            // The bounds come from on-screen x positions: the left cursor's x plus 20dp, and the
            // right cursor's x.
            int minMargin = leftLocation[0] + AppUtil.dp2px(20.0F);
            int maxMargin = rightLocation[0];
            RelativeLayout.LayoutParams params = (LayoutParams) playCursor.getLayoutParams();
            // For example, left 2s and right 8s give a range of 2000 to 8000. A progress of 5000
            // gives 0.5, so the margin is halfway between the bounds.
            float progressPercent = (progress - startTime) / (endTime - startTime);
            int currentMargin = (int) ((maxMargin - minMargin) * progressPercent);
            params.setMargins(minMargin + currentMargin, 0, 0, 0);
            playCursor.setLayoutParams(params);
        }
    }

    /**
     * Returns whatever string the thumb box's captureFrame gives for this value.
     */
    public String formatTime(int seconds) {
        return thumbBox.captureFrame(seconds);
    }

    /**
     * Writes the time into the thumb box before placing the view. The span text is then figured
     * from the thumb box's current left time.
     */
    public void setRightCursorTime(float rightCursorTime) {
        thumbBox.setRightCursorTime(rightCursorTime);
        thumbBox.invalidate();
        // Converts the time to a fraction of the video length so the cursor view can be placed by
        // setRightPercent.
        touchListener.setRightPercent(rightCursorTime / videoParams.height);
        setCropTimeText(rightCursorTime - thumbBox.getLeftCursorTime());
    }

    /**
     * For example, thumb width 600px, length 60 and time 15 give a fraction of 0.25 and a left
     * margin of 150px.
     */
    public void setLeftCursorTime(float leftCursorTime) {
        thumbBox.setLeftCursorTime(leftCursorTime);
        thumbBox.invalidate();
        touchListener.setLeftPercent(leftCursorTime / videoParams.height);
        setCropTimeText(thumbBox.getRightCursorTime() - leftCursorTime);
    }

    public void showPlayCursor() {
        playCursor.setVisibility(View.VISIBLE);
    }

    public void hidePlayCursor() {
        playCursor.setVisibility(View.GONE);
    }

    public float getLeftCursorTime() {
        return thumbBox.getLeftCursorTime();
    }

    public float getRightCursorTime() {
        return thumbBox.getRightCursorTime();
    }

    public float getDuration() {
        return thumbBox.getDuration();
    }

    /**
     * Delegates to the thumb box's release; the cursor times and margins here are not touched.
     */
    public void resetThumbs() {
        thumbBox.release();
    }

    private void setCropTimeText(float duration) {
        // The shown span is capped at the video length, so drift between margins and times cannot show more than
        // that.
        duration = duration>videoParams.height ? videoParams.height : duration;
        // The text is a fixed prefix, the formatted seconds and a trailing double quote.
        String durationText = VideoUtils.formatSecondsFloat(duration);
        this.cropTimeText.setText("已经选择" + durationText + "\"");
    }

    /**
     * Keeps per-drag state for whichever cursor is touched. The drag bounds are computed once on
     * ACTION_DOWN from the other cursor's margin at that moment.
     */
    class CursorTouchListener implements OnTouchListener {

        /**
         * The raw screen x is used because the cursor view moves under the finger, so a
         * view-relative x would shift as the margin changes.
         */
        private float downRawX;
        private float startMargin;
        /**
         * Clamp range for the dragged cursor's left margin, set on ACTION_DOWN and applied on each
         * ACTION_MOVE.
         */
        private float minMargin;
        private float maxMargin;
        /**
         * Minimum gap between the cursors as a fraction of the thumb box width. setVideoParams
         * replaces it with position / height.
         */
        private float minGapPercent = 0.05f; // 截取区间最小长度占时间轴长度的百分比
        /**
         * An extra pixel gap added on top of the minimum gap fraction, so the two cursor views
         * cannot touch even when that fraction is zero.
         */
        private float handleGap = AppUtil.dp2px(1.0F); // 两个游标最少1dp以上

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for every action, including ACTION_DOWN, makes this listener receive
            // the later MOVE and UP events for the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    cursorTimeText.setVisibility(View.VISIBLE);
                    updateCursorLabel(v);
                    // Touching a cursor selects it and deselects the other, so the step buttons in
                    // onClick act on the last touched cursor.
                    if (v == rightCursor) {
                        rightCursor.setSelected(true);
                        leftCursor.setSelected(false);
                    } else if (v == leftCursor) {
                        rightCursor.setSelected(false);
                        leftCursor.setSelected(true);
                    }
                    if (v == leftCursor) {
                        RelativeLayout.LayoutParams leftParams = (LayoutParams) v.getLayoutParams();
                        startMargin = leftParams.leftMargin;
                        RelativeLayout.LayoutParams rightParams = (LayoutParams) rightCursor.getLayoutParams();
                        minMargin = 0;
                        // For example, right margin 400px, width 600px, gap 0.05 and handleGap 3px
                        // give a maximum left margin of 400 - 30 - 3 = 367px.
                        maxMargin = rightParams.leftMargin - thumbBox.getWidth() * minGapPercent - handleGap;
                        rightGo.setImageResource(R.drawable.right_back);
                    } else if (v == rightCursor) {
                        RelativeLayout.LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
                        startMargin = layoutParams.leftMargin;
                        RelativeLayout.LayoutParams leftParams = (LayoutParams) leftCursor.getLayoutParams();
                        // The right cursor's lower bound mirrors the left's upper bound. Its upper
                        // bound keeps the whole view inside the cursor box.
                        minMargin = handleGap + leftParams.leftMargin + thumbBox.getWidth() * minGapPercent;
                        maxMargin = cursorBox.getWidth() - v.getWidth();
                        leftBack.setImageResource(R.drawable.left_back);
                    }
                    // Both fractions are read back from the current margins, and only the one for
                    // the touched cursor is used.
                    startDrag(v, getCursorPercent(leftCursor), getCursorPercent(rightCursor));
                    break;
                case MotionEvent.ACTION_MOVE:
                    float rawX = event.getRawX();
                    // The new margin is the margin at touch-down plus the finger's total movement,
                    // not an increment per event.
                    float moveX = rawX - downRawX;
                    float margin = startMargin + moveX;
                    // The minimum clamp is applied first and the maximum second, so if the bounds
                    // cross, the maximum wins.
                    if (margin <= minMargin) {
                        margin = minMargin;
                        if (v == leftCursor) {
                            leftBack.setImageResource(R.drawable.left_back_gray);
                        } else {
                            ToastUtil.showToast(getContext(), "截取长度最少3秒");
                        }
                    } else {
                        if (v == leftCursor) {
                            leftBack.setImageResource(R.drawable.left_back);
                        }
                    }
                    if (margin >= maxMargin) {
                        margin = maxMargin;
                        if (v == rightCursor) {
                            rightGo.setImageResource(R.drawable.right_back_gray);
                        } else {
                            ToastUtil.showToast(getContext(), "截取长度最少3秒");
                        }
                    } else {
                        if (v == rightCursor) {
                            rightGo.setImageResource(R.drawable.right_back);
                        }
                    }
                    // The margin is written before updateDrag so that getCursorPercent reads the
                    // clamped position.
                    setCursorMargin(v, margin);
                    updateDrag(v, getCursorPercent(leftCursor), getCursorPercent(rightCursor));
                    break;
                case MotionEvent.ACTION_UP:
                    cursorTimeText.setVisibility(View.INVISIBLE);
                    endDrag(v, getCursorPercent(leftCursor), getCursorPercent(rightCursor));
                    break;
            }
            return true;
        }

        /**
         * Snaps the thumb box time to the cursor's current margin before reporting it, so the
         * start time matches the view.
         */
        public void startDrag(View v, float leftPercent, float rightPercent) {
            if (v == leftCursor) {
                thumbBox.setLeftCursorTimeByPercent(leftPercent);
                listener.onCropStart(v, thumbBox.getLeftCursorTime(), false);
            } else if (v == rightCursor) {
                thumbBox.setRightCursorTimeByPercent(rightPercent);
                listener.onCropStart(v, thumbBox.getRightCursorTime(), true);
            }
        }

        /**
         * Called on every move. It refreshes the span text and reports the new time only when a
         * listener is set.
         */
        public void updateDrag(View v, float leftPercent, float rightPercent) {
            if (v == leftCursor) {
                thumbBox.setLeftCursorTimeByPercent(leftPercent);
            } else if (v == rightCursor) {
                thumbBox.setRightCursorTimeByPercent(rightPercent);
            }
            setCropTimeText(thumbBox.getRightCursorTime() - thumbBox.getLeftCursorTime());
            if (listener != null) {
                if (v == leftCursor) {
                    listener.onCropMove(v, thumbBox.getLeftCursorTime(), false);
                } else if (v == rightCursor) {
                    listener.onCropMove(v, thumbBox.getRightCursorTime(), true);
                }
            }
        }

        /**
         * Same as updateDrag, but reports through onCropEnd once the finger lifts.
         */
        public void endDrag(View v, float leftPercent, float rightPercent) {
            if (v == leftCursor) {
                thumbBox.setLeftCursorTimeByPercent(leftPercent);
            } else if (v == rightCursor) {
                thumbBox.setRightCursorTimeByPercent(rightPercent);
            }
            setCropTimeText(thumbBox.getRightCursorTime() - thumbBox.getLeftCursorTime());
            if (listener != null) {
                if (v == leftCursor) {
                    listener.onCropEnd(v, thumbBox.getLeftCursorTime(), false);
                } else if (v == rightCursor) {
                    listener.onCropEnd(v, thumbBox.getRightCursorTime(), true);
                }
            }
        }

        /**
         * Turns a fraction of the thumb box width into a left margin; it does not change the thumb
         * box time.
         */
        public void setRightPercent(float rightPercent) {
            float margin = thumbBox.getWidth() * rightPercent;
            setCursorMargin(rightCursor, margin);
        }

        public void setLeftPercent(float leftPercent) {
            float margin = thumbBox.getWidth() * leftPercent;
            setCursorMargin(leftCursor, margin);
        }

        /**
         * The float margin is cut to an int, so the time read back from it later can differ
         * slightly from the time that was set.
         */
        private void setCursorMargin(View v, float margin) {
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            params.setMargins((int) margin, 0, 0, 0);
            v.setLayoutParams(params);
            updateCursorLabel(v);
        }

        /**
         * Puts the floating time label 6dp right of the given cursor's margin and shows that
         * cursor's thumb box time.
         */
        private void updateCursorLabel(View v) {
            if (v == leftCursor) {
                cursorTimeText.setText(VideoUtils.formatSecondsFloat(thumbBox.getLeftCursorTime()));
                int currentMargin = ((LayoutParams) leftCursor.getLayoutParams()).leftMargin;
                LayoutParams params = (LayoutParams) cursorTimeText.getLayoutParams();
                params.setMargins(currentMargin + AppUtil.dp2px(6.0F), 0, 0, 0);
            } else if (v == rightCursor) {
                cursorTimeText.setText(VideoUtils.formatSecondsFloat(thumbBox.getRightCursorTime()));
                int currentMargin = ((LayoutParams) rightCursor.getLayoutParams()).leftMargin;
                LayoutParams params = (LayoutParams) cursorTimeText.getLayoutParams();
                params.setMargins(currentMargin + AppUtil.dp2px(6.0F), 0, 0, 0);
            }
        }

        /**
         * Used as a fraction of the thumb box width when the next drag's bounds are computed.
         */
        public void setMinGapPercent(float minGapPercent) {
            this.minGapPercent = minGapPercent;
        }

        /**
         * Both cursors divide their left margin by the thumb box width. Only the right fraction is
         * capped at 1.0, so a margin of 620px on a 600px box still gives 1.0.
         */
        private float getCursorPercent(View view) {
            float percent;
            if (view == leftCursor) {
                percent = ((LayoutParams) view.getLayoutParams()).leftMargin * 1f / thumbBox.getWidth();
            } else {
                percent = ((LayoutParams) view.getLayoutParams()).leftMargin * 1f / thumbBox.getWidth();
                percent = percent > 1.0f ? 1.0f : percent;
            }
            return percent;
        }
    }

    /**
     * Each callback gets the view involved, the cursor's thumb box time and true for the right
     * cursor or false for the left.
     */
    public interface CropListener {
        void onCropStart(View view, float cursorTime, boolean isRightCursor);

        void onCropMove(View view, float cursorTime, boolean isRightCursor);

        void onCropEnd(View view, float cursorTime, boolean isRightCursor);
    }

}
