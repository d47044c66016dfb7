/*
 * Shows a strip of ten thumbnail cells and a draggable preview video, where the preview
 * container's left margin stands for a time in the video. The margin runs from 0 to the screen
 * width less a fixed inset. getThumbTimePoint and setThumbTimePoint convert linearly between
 * margin and seconds using duration. Touches on the container go first to a GestureDetector, whose
 * listener moves the container by the change in raw x and seeks the video to the matching time; a
 * drag starts only while the reminder text is visible. Thumbnails are decoded from numbered jpg
 * files on one background thread.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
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
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.FileUtil;

import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频大缩略图和缩略图条，拖动大缩略图选择时间点
 */
public class ThumbnailSlideView extends RelativeLayout {
    private String thumbDir;
    private TextureVideoView videoView;

    private final Rect videoRect = new Rect(0, 0, 256, 144);    // 大头图
    private final Rect thumbRect = new Rect(0, 0, 160, 90);     // 滑动条中的小图

    private float duration;     // 视频时长
    private ViewGroup videoContainer;
    private int minLeftMargin;      // 大头图左边缘可到达的最小值
    /**
     * Fixed at construction from the screen width minus a 114 dp inset, so it does not follow
     * later width changes.
     */
    private int maxLeftMargin;      // 大头图左边缘可到达的最大值
    private int rightInset;
    private TwoWayGridView thumbGrid;
    private ThumbAdapter thumbAdapter;
    private ImageView coverImage;
    private TextView reminderText;
    private GestureDetector gestureDetector;
    private DragGestureListener gestureListener;
    private ThumbListener thumbListener;

    private Handler handler;

    public interface ThumbListener {
        void onDragStarted();
    }

    public void setThumbListener(ThumbListener thumbListener) {
        this.thumbListener = thumbListener;
    }

    public ThumbnailSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ThumbnailSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_thumbnail_slide, this, true);

        thumbDir = AppConfig.videoDir + "tag_thumbs/";
        // The folder is emptied each time a view is built, so a cell shows only thumbnails written
        // after that.
        FileUtil.INS.deleteFolder(thumbDir);
        thumbGrid = (TwoWayGridView) findViewById(R.id.tag_video_thumb_grid);
        thumbAdapter = new ThumbAdapter();
        thumbGrid.setAdapter(thumbAdapter);

        videoView = (TextureVideoView) findViewById(R.id.tag_video_view);

        gestureListener = new DragGestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        videoContainer = (ViewGroup) findViewById(R.id.tag_video_view_layout);
        videoContainer.setOnTouchListener(touchListener);

        rightInset = AppUtil.dp2px(114f);
        minLeftMargin = AppUtil.dp2px(0f);
        maxLeftMargin = MyApplication.getScreenRect().width() - rightInset;

        coverImage = (ImageView) findViewById(R.id.tag_vv_cover_iv);
        reminderText = (TextView) findViewById(R.id.tag_vv_reminder_tv);
        reminderText.setVisibility(INVISIBLE);

        handler = new Handler();
    }

    /**
     * Maps margin to seconds as leftMargin / (max - min) * duration, then clamps to at least 4 and
     * at most duration - 5. Example: with max 738, margin 369 and duration 60 the result is 30,
     * while margin 0 gives 0, raised to 4. The upper clamp runs last, so for duration 6 that 4
     * drops to 1.
     */
    public float getThumbTimePoint() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        float thumbTimePoint = (float) lp.leftMargin / (float) (maxLeftMargin - minLeftMargin) * duration;
        if (thumbTimePoint < 4) {
            thumbTimePoint = 4;
        }
        if (thumbTimePoint > duration - 5) {
            thumbTimePoint = duration - 5;
        }
        return thumbTimePoint;
    }

    /**
     * Inverse mapping without clamping: time 30 with duration 60 and range 738 gives margin 369.
     * The video seeks to the unclamped time, converted from seconds to milliseconds.
     */
    public void setThumbTimePoint(float time) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        float pixelMove = (float) (maxLeftMargin - minLeftMargin);
        float m = time / duration * pixelMove;
        lp.leftMargin = Math.round(m);
        videoContainer.setLayoutParams(lp);
        videoView.seekTo((int) (time * 1000));
    }

    /**
     * There are always ten cells, each one tenth of the grid's measured width. One worker thread
     * decodes files in request order and posts each bitmap back through the view's handler.
     */
    class ThumbAdapter extends BaseAdapter {

        private ExecutorService loader;

        public ThumbAdapter() {
            loader = Executors.newFixedThreadPool(1);
        }

        @Override
        public int getCount() {
            return 10;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_clip_thumb, parent, false);
            }

            // Before the grid has been measured the cell is returned without width or image.
            if (thumbGrid.getMeasuredWidth() <= 0) {
                return convertView;
            }
            final ImageView thumbView = (ImageView) convertView.findViewById(R.id.vclip_thumb_iv);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
            lp.width = (int) (1.0f * thumbGrid.getMeasuredWidth() / 10);
            thumbView.setLayoutParams(lp);
            // Cell 3 reads thumbDir + "3.jpg"; a missing file leaves the cell blank.
            final String path = thumbDir + "" + position + ".jpg";
            // tag_imgPath holds the path of the bitmap already shown, so rebinding to the same
            // path skips decoding. Otherwise the image is cleared and the default tag is set to
            // the position this load is for.
            if (!path.equals(thumbView.getTag(R.id.tag_imgPath))) {
                thumbView.setImageBitmap(null);
                thumbView.setTag(position);
                if (new File(path).exists()) {
                    loader.execute(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap b = BitmapFactory.decodeFile(path);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A recycled view may have been rebound to another position
                                    // before decoding finished; this check drops such stale
                                    // bitmaps.
                                    if (thumbView.getTag() != null && (Integer) thumbView.getTag() == position) {
                                        thumbView.setImageBitmap(b);
                                        thumbView.setTag(R.id.tag_imgPath, path);
                                    }
                                }
                            });
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Raw screen coordinates are used because the container itself moves while dragging, which
     * would shift view-relative coordinates. lastX holds the previous event's raw x, so each move
     * applies only its delta.
     */
    class DragGestureListener implements GestureDetector.OnGestureListener {

        float lastX, lastY;

        @Override
        public boolean onDown(MotionEvent event) {
            return startDrag(event.getRawX(), event.getRawY());
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                                float distanceY) {
            return dragTo(event2.getRawX(), event2.getRawY());
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return onTap(event.getRawX(), event.getRawY());
        }

        public boolean startDrag(float x, float y) {
            // Returning false makes the touch listener report the down event as not handled, so no
            // drag begins.
            if (reminderText.getVisibility() != VISIBLE) {
                return false;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        /**
         * Called for every move, so onDragStarted fires on each step, not once. Example: margin
         * 100, lastX 500 and x 530 give 130, which is then clamped into [min, max]. The video
         * seeks to getThumbTimePoint's clamped time in milliseconds.
         */
        public boolean dragTo(float x, float y) {
            if (thumbListener != null) {
                thumbListener.onDragStarted();
            }
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            float moveX = x - lastX;
            float left = lp.leftMargin + moveX;
            if (left < minLeftMargin) {
                left = minLeftMargin;
            }
            if (left > maxLeftMargin) {
                left = maxLeftMargin;
            }
            lp.leftMargin = Math.round(left);
            videoContainer.setLayoutParams(lp);
            float p = getThumbTimePoint();
            videoView.seekTo((int) (p * 1000));
            lastX = x;
            lastY = y;
            return true;
        }

        public boolean onTap(float x, float y) {
            return true;
        }

        public boolean endDrag(float x, float y) {
            return true;
        }

    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Moves the detector does not consume, such as those before it begins scrolling, still
            // reach dragTo below, so the container follows from the first move.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                return gestureListener.endDrag(event.getRawX(), event.getRawY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return gestureListener.dragTo(event.getRawX(), event.getRawY());
            }
            return false;
        }
    };
}
