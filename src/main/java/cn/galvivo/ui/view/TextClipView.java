/*
 * Timeline strip for clipping a video: a horizontally scrolling grid of thumbnails, one cell per
 * two seconds, under three draggable handles (left, middle, right) that mark a time range. Pixels
 * map to time at trackWidth pixels per 20 seconds. Thumbnails load from jpg files in thumbDir on
 * one background thread and are posted back through the handler. Touch listeners feed each
 * handle's GestureDetector, and dragTo moves and clamps the handles and notifies the
 * SlideListener. When a user scroll settles, the handles are placed over the UserText whose range
 * contains the grid's start time. setVideoInfo must run before the grid has any cells, since
 * getCount depends on duration.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.UserText;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageUtil;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextClipView extends RelativeLayout implements View.OnClickListener {
    /**
     * One instance per handle; lastRawX lets each move apply only the distance since the previous
     * event.
     */
    class HandGestureListener implements GestureDetector.OnGestureListener {
        private View hand;
        private float lastRawX;
        public HandGestureListener(View hand_) {
            hand = hand_;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what makes the GestureDetector go on to deliver
            // onScroll for this gesture.
            return startDrag(e.getRawX());
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return dragTo(e2.getRawX());
        }

        public boolean startDrag(float rawX) {
            lastRawX = rawX;
            return true;
        }

        public boolean dragTo(float rawX) {
            RelativeLayout.LayoutParams leftHandLp;
            RelativeLayout.LayoutParams rightHandLp;
            RelativeLayout.LayoutParams midHandLp;
            float dx = rawX - lastRawX;
            // Stores only this step's movement in seconds, not a running total; with trackWidth
            // 1000 and dx 50, deltaTime is 1.0.
            deltaTime = dx / trackWidth * 20.0f;
            leftHandLp = (RelativeLayout.LayoutParams)leftHand.getLayoutParams();
            rightHandLp = (RelativeLayout.LayoutParams)rightHand.getLayoutParams();
            if(hand == leftHand) {
                // The left handle stays between 0 and minHandGap to the left of the right handle.
                float x = leftHandLp.leftMargin + dx;
                if(x < 0) x = 0;
                // left can not be larger than right
                if(x > rightHandLp.leftMargin - minHandGap) x = rightHandLp.leftMargin - minHandGap;
                leftHandLp.leftMargin = Math.round(x);
                leftHand.setLayoutParams(leftHandLp);
                if(slideListener != null) {
                    slideListener.onLeftHandMoved();
                }
            } else if(hand == rightHand) {
                float x = rightHandLp.leftMargin + dx;
                // The right handle's right edge is kept inside the track. The gap check runs after
                // this one, so it wins if the two limits conflict.
                if(x + rightHandLp.width > trackWidth) {
                    x = trackWidth - rightHandLp.width;
                }
                if(x < leftHandLp.leftMargin + minHandGap) x = leftHandLp.leftMargin + minHandGap;
                rightHandLp.leftMargin = Math.round(x);
                rightHand.setLayoutParams(rightHandLp);
                if(slideListener != null) {
                    slideListener.onRightHandMoved();
                }
            }
            midHandLp = (RelativeLayout.LayoutParams)midHand.getLayoutParams();
            // The middle box fills the space between the handles. For example, left at 100, right
            // at 400 and handWidth 36 give a width of 264; its margin adds handWidth plus the same
            // 45dp offset used throughout.
            midHandLp.width = Math.round(rightHandLp.leftMargin - leftHandLp.leftMargin - handWidth);
            midHandLp.leftMargin = (leftHandLp.leftMargin + handWidth + AppUtil.dp2px(45));
            midHand.setLayoutParams(midHandLp);
            // Updated after the move, so the next delta is measured from this event.
            lastRawX = rawX;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

    /**
     * Supplies the thumbnail cells and also listens to grid scrolling. The single-thread executor
     * loads thumbnails one at a time, in the order they are requested.
     */
    class ThumbAdapter extends BaseAdapter implements TwoWayAbsListView.OnScrollListener, TwoWayAdapterView.OnItemClickListener {
        private ExecutorService executor;
        private boolean scrolling;

        public ThumbAdapter() {
            executor = Executors.newFixedThreadPool(1);
            scrolling = false;
        }

        @Override
        public int getCount() {
            // One cell per two seconds, rounded; a 7-second video gives round(3.5) = 4 cells, and
            // duration 0 gives none.
            return Math.round(duration / 2.0f);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_video_clip_thumb, parent, false);
            }
            // Cell width depends on the grid width, so until the grid is measured the cell is
            // returned without a thumbnail.
            if (thumbGrid.getMeasuredWidth() <= 0) {
                return v;
            }
            final ImageView thumbView = v.findViewById(R.id.vclip_thumb_iv);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
            // Ten cells span the grid's width, that is, 20 seconds of video.
            lp.width = (int) ((1f * thumbGrid.getMeasuredWidth()) / 10);
            thumbView.setLayoutParams(lp);

            // Time of the cell in whole seconds, e.g. position 3 gives 6.
            final int imgTime = (int)(2.0f * position + 0.5f) ;
            thumbView.setTag(imgTime);

            // The plain tag holds the time this cell now wants, and tag_imgPath holds the time
            // whose bitmap is shown. A load runs only when they differ, so a recycled cell showing
            // another time is cleared and reloaded.
            if ((thumbView.getTag(R.id.tag_imgPath) == null)
                || (((Integer) thumbView.getTag(R.id.tag_imgPath)).intValue() != imgTime)) {
                thumbView.setImageBitmap(null);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Files are named by second, e.g. thumbDir + "6.jpg". A missing or
                        // undecodable file ends the task without posting, so the cell stays blank.
                        String imgPath = thumbDir + imgTime + ".jpg";
                        Bitmap bm = null;
                        File file = new File(imgPath);
                        if (file.exists()) {
                            bm = BitmapFactory.decodeFile(imgPath);
                        }
                        if (null == bm) {
                            if (null == bm) {
                                return;
                            }
                            FrameLayout.LayoutParams thumbLp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
                            float scale = Math.max((thumbLp.width * 2.0f) / bm.getWidth(), (thumbLp.height * 2.0f) / bm.getHeight());
                            bm = ImageUtil.INS.reSizeBitmap(bm, scale);
                            ImageUtil.INS.saveBitmapToFile(bm, imgPath, 80);
                        }
                        final Bitmap loadedBitmap = bm;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // By the time this runs, the cell may have been recycled for
                                // another time. The bitmap is applied only if the tag still asks
                                // for this time.
                                int imageTag = (int) thumbView.getTag();
                                if (imageTag == imgTime) {
                                    thumbView.setImageBitmap(loadedBitmap);
                                    thumbView.setTag(R.id.tag_imgPath, imgTime);
                                }
                            }
                        });
                    }
                });
            }
            // 第一帧针对手显示位置针对性 针对midHand
            v.setPadding((position == 0 ? (screenWidth / 2 - AppUtil.dp2px(45) ) : 0), 0, 0, 0);
            return v;
        }

        /**
         * Only touch scrolls and flings set scrolling, so the handles move to the text under the
         * grid only after a user-driven scroll. onScrollIdle fires on every idle state.
         */
        @Override
        public void onScrollStateChanged(TwoWayAbsListView view, int scrollState) {
            // 1: touch scroll, 2: fling
            if(scrollState == 1 || scrollState == 2) {
                scrolling = true;

                // show current time when touch scroll/fling
                float startTime = getGridStartPoint();
                // Adds timeOffset, the left padding offset expressed in seconds, to the grid's
                // start time.
                lineTimeView.setText(String.format("%.1f 秒", startTime + timeOffset));
            }
            // 0: idle
            if(scrollState == 0) {
                if(scrolling) {
                    // change highlight when touch scrolled
                    float startTime = getGridStartPoint();
                    highlightTextAt(startTime);
                }
                scrolling = false;
                if(slideListener != null) {
                    slideListener.onScrollIdle();
                }
            }
        }

        @Override
        public void onScroll(TwoWayAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Remembered for getGridStartPoint; it stays -1 until the first scroll callback.
            gridPosition = firstVisibleItem;
            if(scrolling && slideListener != null) {
                slideListener.onThumbScrolled();
            }
        }

        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {

        }
    }

    public TextClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.text_clip_thumb_box_view, this, true);
        this.context = context;
        // Created on the thread that builds the view, so posted thumbnail results run there.
        handler = new Handler();

        lineTimeView = findViewById(R.id.line_time);
        lineTimeView.setText("0 秒");

        styleView = findViewById(R.id.style);
        styleView.setOnClickListener(this);

        findViewById(R.id.play_btn).setOnClickListener(this);
        durationView = findViewById(R.id.duration);
        thumbGrid = findViewById(R.id.vclip_thumb_grid);

        thumbAdapter = new ThumbAdapter();
        thumbGrid.setAdapter(thumbAdapter);
        thumbGrid.setOnItemClickListener(thumbAdapter);
        thumbGrid.setOnScrollListener(thumbAdapter);

        leftHand = findViewById(R.id.left_hand);
        midHand = findViewById(R.id.mid_hand);
        rightHand = findViewById(R.id.right_hand);

        // Each handle gets its own listener and detector, so their drag positions are tracked
        // separately.
        leftGestureListener = new HandGestureListener(leftHand);
        leftGestureDetector = new GestureDetector(context, leftGestureListener);

        rightGestureListener = new HandGestureListener(rightHand);
        rightGestureDetector = new GestureDetector(context, rightGestureListener);

        leftHand.setOnTouchListener(leftTouchListener);
        rightHand.setOnTouchListener(rightTouchListener);
    }

    /**
     * 三个拖动框的位置改动
     *
     * @param duration 中间框宽度为最小间距的倍数, 为 0 时不做处理
     */
    public void setHandBoxPosition(int duration) {
        if (duration != 0) {
            leftHand.setVisibility(View.VISIBLE);
            midHand.setVisibility(View.VISIBLE);
            rightHand.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams handlp;
            handlp = (LayoutParams) leftHand.getLayoutParams();
            // The same offset the first grid cell uses as left padding.
            int leftLeftMargin = screenWidth / 2 - AppUtil.dp2px(45);
            handlp.leftMargin = leftLeftMargin;
            leftHand.setLayoutParams(handlp);

            RelativeLayout.LayoutParams midhandlp;
            midhandlp = (LayoutParams) midHand.getLayoutParams();
            // For example, minHandGap 189 and duration 3 give a middle box 567 px wide.
            midhandlp.width = minHandGap * (duration);
            midhandlp.leftMargin = (handlp.leftMargin + handWidth + AppUtil.dp2px(45));
            midHand.setLayoutParams(midhandlp);

            RelativeLayout.LayoutParams rightHandLp;
            rightHandLp = (LayoutParams) rightHand.getLayoutParams();
            rightHandLp.leftMargin = handlp.leftMargin + midhandlp.width + handWidth;
            midHand.setLayoutParams(midhandlp);
        }
    }

    public void setVideoInfo(LocalVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        duration = videoInfo.getDuration();
        durationView.setText(String.format("%.1f 秒", duration));

        // Thumbnails are named only by second, so the folder is emptied for each new video.
        // notifyDataSetChanged then rebuilds the cells with the new count.
        thumbDir = AppConfig.videoDir + "clip_thumbs/";
        deleteThumbs();

        thumbAdapter.notifyDataSetChanged();
    }

    public void deleteThumbs() {
        FileUtil.INS.deleteFolder(thumbDir);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.play_btn) {
            if (slideListener != null) {
                slideListener.onPlayClicked();
            }
        } else if(v == styleView) {
            if(slideListener != null) {
                slideListener.onStyleClicked();
            }
        }
    }

    public void setUserTextList(List<UserText> texts) {
        this.userTexts = texts;
    }

    /**
     * Text times are in milliseconds and are converted to seconds. The first text whose range
     * contains startTime (both ends inclusive) gets the handles. If none does, or there are no
     * texts, the handles end up hidden.
     */
    private void highlightTextAt(float startTime) {
        if (EmptyCheckUtil.hasCollectionItems(userTexts)) {
            for (UserText userText : userTexts) {
                float textStart = userText.getStartTime() / 1000f;
                float textEnd = userText.getEndTime() / 1000f;
                hideHands();
                if(startTime >= textStart && startTime <= textEnd) {
                    positionHands(textStart, textEnd, startTime);
                    break;
                }
            }
        } else {
            hideHands();
        }
    }

    public void hideHands() {
        leftHand.setVisibility(View.GONE);
        midHand.setVisibility(View.GONE);
        rightHand.setVisibility(View.GONE);
    }

    /**
     * 当时间轴条在 guide块内时 他们之间的位置关系
     * @param textStart 起始时间
     * @param textEnd 结束时间
     * @param startTime 当前位置时间
     */
    private void positionHands(float textStart, float textEnd, float startTime) {
        leftHand.setVisibility(View.VISIBLE);
        midHand.setVisibility(View.VISIBLE);
        rightHand.setVisibility(View.VISIBLE);

        // Seconds become pixels at trackWidth per 20 s. With trackWidth 1000, a text spanning 5–9
        // s and startTime 6: difLeft 50, seqWidth 250, left margin 200, and the middle width is
        // 200 minus two handle widths.
        int difLeft = (int) ((startTime - textStart) * trackWidth / 20.f);
        int width = (int) ((textEnd - textStart) * trackWidth / 20.f) - 2 * handWidth; // middle
        int seqWidth = (int) ((textStart * trackWidth) / 20.f); //对应应该在轨道上的起始点位置

        // left-hand
        RelativeLayout.LayoutParams leftHandLp = (RelativeLayout.LayoutParams) leftHand.getLayoutParams();
        leftHandLp.leftMargin = seqWidth - difLeft;
        leftHand.setLayoutParams(leftHandLp);

        // mid-hand
        RelativeLayout.LayoutParams midHandLp = (RelativeLayout.LayoutParams) midHand.getLayoutParams();
        midHandLp.width = width;
        midHandLp.leftMargin = (leftHandLp.leftMargin + handWidth + AppUtil.dp2px(45));
        midHand.setLayoutParams(midHandLp);

        // right-hand
        RelativeLayout.LayoutParams rightHandLp = (RelativeLayout.LayoutParams) rightHand.getLayoutParams();
        rightHandLp.leftMargin = leftHandLp.leftMargin + midHandLp.width + handWidth;
        midHand.setLayoutParams(midHandLp);
    }

    // Start and End in seconds
    public float[] getClipStartAndEndPoint() {
        float[] ret = new float[2];
        ret[0] = getGridStartPoint();
        ret[1] = duration;
        return ret;
    }

    /**
     *
     * @return 播放指示 块左侧是第几秒
     */
    public float getGridStartPoint() {
        View child = thumbGrid.getChildAt(0);
        if (child == null) {
            return 0.0f;
        }
        String log =  "Grid Start Poiont:" +gridPosition+ "\n";
        System.out.printf(log);
        // Two seconds times the first visible index plus the fraction of that cell scrolled off.
        // With index 4, child left -50 and width 100, the result is 2 × (4 + 0.5) = 9 s. It falls
        // back to the grid's own first visible position while gridPosition is still -1.
        float startPoint = 2.0f * (1.0f * (gridPosition >= 0 ? gridPosition : thumbGrid.getFirstVisiblePosition()) + (-1.0f) * child.getLeft() / child.getMeasuredWidth());
        String log1 = "Grid Start Time:" +startPoint+"\n--position---"+gridPosition;
        System.out.printf(log1);
        return startPoint;
    }

    // 左手  至 右手 的距离 时间
    public float[] getHandRange() {
        RelativeLayout.LayoutParams leftHandLp = (RelativeLayout.LayoutParams)leftHand.getLayoutParams();
        RelativeLayout.LayoutParams rightHandLp = (RelativeLayout.LayoutParams)rightHand.getLayoutParams();
        int left = leftHandLp.leftMargin;
        int right = rightHandLp.leftMargin + handWidth;
        // Handle pixels become seconds at 20 s per trackWidth, are shifted by the grid start, and
        // have timeOffset removed. If the start would be negative, the range becomes 0–4 s.
        float secLeft = (left * 20.0f) / trackWidth;
        float secRight = (right * 20.0f) / trackWidth;
        float seqStart = getGridStartPoint() + secLeft;
        float seqEnd = getGridStartPoint() + secRight;

        float start = seqStart - timeOffset;
        float end = seqEnd - timeOffset;
        if(start < 0) {
            start = 0;
            end = 4.0f;
        }
        return new float[] {start, end};
    }

    public void setOnSlideScrollListener(SlideListener listener) {
        this.slideListener = listener;
    }

    /**
     * Seconds moved by the most recent drag step only.
     */
    public float getDeltaTime() {
        return deltaTime;
    }

    /**
     * All callbacks are optional except onHandTouchDown, which the touch listeners call on every
     * ACTION_DOWN.
     */
    public interface SlideListener {
        void onThumbScrolled();
        void onScrollIdle();
        void onPlayClicked();
        void onStyleClicked();
        void onLeftHandMoved();
        void onRightHandMoved();
        void onLeftHandReleased();
        void onRightHandReleased();
        void onHandTouchDown();
    }

    private ImageView leftHand;
    private ImageView midHand;
    private ImageView rightHand;
    private HandGestureListener leftGestureListener;
    private HandGestureListener rightGestureListener;
    private GestureDetector leftGestureDetector;
    private GestureDetector rightGestureDetector;
    private int handWidth = AppUtil.dp2px(12);

    private TwoWayGridView thumbGrid;
    private ThumbAdapter thumbAdapter;
    private TextView lineTimeView;
    private TextView styleView;
    private TextView durationView;

    private int screenWidth = MyApplication.getScreenRect().width();
    /**
     * The pixel offset screenWidth/2 − 45dp converted to seconds at 20 s per trackWidth. With
     * screenWidth 1080 and 45dp = 135 px, that is 405 / 945 × 20 ≈ 8.57 s.
     */
    float timeOffset = ((float) (screenWidth / 2 - AppUtil.dp2px(45))) * 1.0F / ((float) screenWidth - (float) AppUtil.dp2px(45)) * 20.0F;

    private float duration;
    private float deltaTime;
    /**
     * Pixel width that stands for 20 seconds of video in every time conversion here.
     */
    private int trackWidth = screenWidth - AppUtil.dp2px(45);
    /**
     * A fifth of the track, which is 4 seconds.
     */
    private int minHandGap = Math.round(0.2f * trackWidth);
    private String thumbDir;
    private Context context;
    private Handler handler;
    private int gridPosition = -1;

    /**
     * The GestureDetector handles the event first. Up or cancel reports a release. A move the
     * detector does not consume, such as one within touch slop before onScroll starts, is still
     * applied through dragTo.
     */
    View.OnTouchListener leftTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                slideListener.onHandTouchDown();
            }
            if(leftGestureDetector.onTouchEvent(event))
                return true;
            if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                if(slideListener != null) {
                    slideListener.onLeftHandReleased();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (leftGestureListener.dragTo(event.getRawX())) return true;
            }
            return false;
        }
    };

    /**
     * Same flow as the left handle, for the right handle and its release callback.
     */
    View.OnTouchListener rightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                slideListener.onHandTouchDown();
            }
            if(rightGestureDetector.onTouchEvent(event))
                return true;
            if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                if(slideListener != null) {
                    slideListener.onRightHandReleased();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (rightGestureListener.dragTo(event.getRawX())) return true;
            }
            return false;
        }
    };

    private SlideListener slideListener;
    private LocalVideoInfo videoInfo;
    private List<UserText> userTexts;
}
