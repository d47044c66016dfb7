/*
 * Floating karaoke control panel that the user can drag, shrink to a small button and expand back.
 * The host passes in an AudioMixer, lyrics, a song id and download progress; the panel sends the
 * original/accompaniment choice and the volume to the mixer, or to preferences while no mixer is
 * set. A wait loop on a Handler plays a waiting animation until a progress value arrives, then
 * switches to the downloading view. The panel's position is held in its RelativeLayout margins.
 * Touch handling, snapToEdge, expandToFull and shrinkToButton all compute those margins from the
 * screen size and currentHeight, so currentHeight must match the current mode before they run.
 */
package cn.galvivo.modules.av.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.av.media.AudioMixer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.lyricsparser.LyricsParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KaraokManagerView extends RelativeLayout implements View.OnClickListener {

    private LinearLayout lyricLargeBox;
    private LinearLayout lyricSmallBox;
    private RelativeLayout cardContainer;
    private MultLineLyricsView lyricBox;
    private TextView downloadFailText;
    private LinearLayout lyricManageBox;
    private RadioButton originRadio;
    private RadioButton accompanRadio;
    private RadioGroup chooseGroup;
    private TextView volumeText;
    private SeekBar volumeSeekBar;
    private LinearLayout downloadingBox;
    private RoundProgressBar downloadProgress;
    private TextView downloadingText;
    private LinearLayout waitDownloadBox;
    private RelativeLayout leftManageLayout;
    private ImageView smallImage;
    private ImageView finishImage;
    private ImageView lyricImage;
    private ImageView largeImage;
    private RelativeLayout lyricDownloadLayout;
    private DownLoadWaitView downloadWaitView;
    private TextView musicErrorText;

    /**
     * Mixer set through setKaraokManager; while it is null, the volume and original-track choices
     * are written to preferences instead.
     */
    private AudioMixer karaokManager;

    private BottomPopDialog errorPopup;

    /**
     * Song id sent with error reports from the error popup.
     */
    public String songId;

    /**
     * True while showVolumeMode is in effect, false while showKtvLyricMode is; the lyric button
     * flips it.
     */
    public boolean volumeShown = true;

    /**
     * Panel sizes in pixels, computed once when the class loads from the screen rect and dp2px.
     * The width and height pairs give the scale ratios used by the shrink and expand animations.
     */
    private static float expandedWidth = MyApplication.getScreenRect().width() - AppUtil.dp2px(20f);
    private static float expandedHeight = AppUtil.dp2px(84f);
    private static float collapsedWidth = AppUtil.dp2px(38f);
    private static float collapsedHeight = AppUtil.dp2px(38f);
    private static int edgeMargin = AppUtil.dp2px(20f);
    private static int screenWidth = MyApplication.getScreenRect().width();
    private static int screenHeight = MyApplication.getScreenRect().height();
    public boolean fullMode = true;  // true=84dp大窗口, false=38dp小按钮
    /**
     * Set from smallImage's screen X when the small button is tapped, and applied as the left
     * margin by shrinkToButton.
     */
    private int smallLeftX; // 缩小后的左边距
    private int largeLeftX; // large按钮左侧X坐标
    /**
     * Height used in every top and bottom margin calculation; it is set to the collapsed height
     * before shrinking and to the expanded height before expanding.
     */
    private int currentHeight = (int) expandedHeight;
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Latest download progress; -1 means none has arrived yet, which keeps the wait loop running.
     */
    private int pendingProgress = -1;
    private Context context;
    private static final int touchTolerance = AppUtil.dp2px(5f);

    public KaraokManagerView(Context context) {
        super(context);
        init(context);
    }

    public KaraokManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KaraokManagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Inflates the layout into this view, binds the children, restores the saved volume and track
     * choice, and wires the listeners.
     */
    private void init(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.karaok_manager_view, this, true);
        lyricLargeBox = view.findViewById(R.id.ll_lyric_large_box);
        lyricSmallBox = view.findViewById(R.id.ll_lyric_small_box);
        cardContainer = view.findViewById(R.id.cardview_container);
        lyricBox = view.findViewById(R.id.lyric_box); //歌词
        downloadFailText = view.findViewById(R.id.tv_download_fail_box);  //下载失败框
        SpannableString spannableString = new SpannableString("下载失败，请重试");
        // Colours indices 5 to 8 of the eight-character default failure text, which are its last
        // three characters.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFE24A")), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        downloadFailText.setText(spannableString);
        lyricManageBox = view.findViewById(R.id.ll_lyric_manage); //控制框
        chooseGroup = view.findViewById(R.id.rdg_choose);  //是否原唱
        accompanRadio = view.findViewById(R.id.rbt_accompan); //伴唱
        originRadio = view.findViewById(R.id.rbt_orgin); //原唱
        volumeText = view.findViewById(R.id.tv_music_volume); //音量text
        volumeSeekBar = view.findViewById(R.id.seekbar_volume); //音量seek
        downloadWaitView = view.findViewById(R.id.downloadwait_view); //歌曲获取中view
        downloadingBox = view.findViewById(R.id.ll_downloading); //歌曲下载中
        downloadProgress = view.findViewById(R.id.rpb_download);
        downloadingText = view.findViewById(R.id.tv_downloading);
        waitDownloadBox = view.findViewById(R.id.rl_wait_download); //等待下载
        leftManageLayout = view.findViewById(R.id.rl_left_manage); //控制盒子
        lyricImage = view.findViewById(R.id.iv_music_lyric); //歌词/音量
        finishImage = view.findViewById(R.id.iv_music_finish); //完成图标
        smallImage = view.findViewById(R.id.iv_music_small); // 缩小图标
        largeImage = view.findViewById(R.id.iv_music_large);
        lyricDownloadLayout = view.findViewById(R.id.rl_lyric_download);
        musicErrorText = view.findViewById(R.id.tv_music_error);

        finishImage.setOnClickListener(this);
        smallImage.setOnClickListener(this);
        largeImage.setOnClickListener(this);
        lyricImage.setOnClickListener(this);
        musicErrorText.setOnClickListener(this);

        // The saved volume defaults to 0.6, which puts the seek bar at 60.
        float volume = MyPreference.INSTANCE.getAttributeFloat("liveVloume", 0.6f);

        volumeSeekBar.setProgress((int) (volume * 100));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is applied only when the drag ends, as progress divided by 100, so a
                // bar at 45 gives 0.45.
                setSeekBarVolume(seekBar.getProgress() / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

        });

        // This listener is registered before the saved choice is checked below. Checking that
        // radio therefore fires it once at startup, which applies the highlight colours and calls
        // setIsOrgin.
        chooseGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == accompanRadio.getId()) {
                    //伴唱
                    accompanRadio.setTextColor(Color.parseColor("#ffe24a"));
                    originRadio.setTextColor(Color.parseColor("#dddddd"));
                    setIsOrgin(false);
                } else if (checkedId == originRadio.getId()) {
                    //原唱
                    originRadio.setTextColor(Color.parseColor("#ffe24a"));
                    accompanRadio.setTextColor(Color.parseColor("#dddddd"));
                    setIsOrgin(true);
                }
            }
        });

        // The saved flag defaults to true, which selects the original track.
        if (MyPreference.INSTANCE.getAttributeBoolean("playorgin", true)) {
            originRadio.setChecked(true);
        } else {
            accompanRadio.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_music_finish:
                // The mixer is released before the view is hidden. dismissed marks the panel as
                // closed until showLargeLayout runs again.
                if (karaokManager != null) {
                    karaokManager.release();
                }
                dismissed = true;
                setVisibility(GONE);
                //finish
                break;
            case R.id.iv_music_large:
                animateExpand();
                break;
            case R.id.iv_music_small:
                // 用smallImage的屏幕X坐标 - 13dp 作为缩小后的左边距
                int[] loc = new int[2];
                smallImage.getLocationOnScreen(loc);
                smallLeftX = loc[0] - AppUtil.dp2px(13f);
                currentHeight = (int) collapsedHeight;
                animateShrink();
                break;
            case R.id.iv_music_lyric:
                volumeShown = !volumeShown;
                setVolumeMode(volumeShown);
                break;
            case R.id.tv_music_error:
                showErrorPopup();
                break;
        }
    }


    /**
     * Lets outside code close the panel through the same path as tapping the finish icon.
     */
    public void performFinishClick() {
        if (finishImage != null) {
            finishImage.performClick();
        }
    }

    /**
     * Dismisses any popup still showing and builds a new one on every call, with four report
     * reasons and a cancel entry.
     */
    private void showErrorPopup() {
        if (errorPopup != null) {
            if (errorPopup.isShowing()) {
                errorPopup.dismiss();
            }
        }

        List<PopStringItem> items = new ArrayList<>();
        items.add(new PopStringItem("order_error", MyApplication.getResString(R.string.music_order_error)));
        items.add(new PopStringItem("lyric_time_error", MyApplication.getResString(R.string.music_lyric_offset_error)));
        items.add(new PopStringItem("lyric_error", MyApplication.getResString(R.string.music_lyric_error)));
        items.add(new PopStringItem("song_error", MyApplication.getResString(R.string.music_song_error)));
        items.add(new PopStringItem("cancel",
                MyApplication.getResString(R.string.cancel),
                getResources().getColor(R.color.v4_outstanding)));
        errorPopup = new BottomPopDialog(context);
        errorPopup.setItems(items);
        errorPopup.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                // Each reason id maps to a fixed report code from "1" to "4"; only cancel
                // dismisses the popup here.
                switch (item.getId()) {
                    case "order_error":
                        reportError("1");
                        break;
                    case "lyric_time_error":
                        reportError("2");
                        break;
                    case "lyric_error":
                        reportError("3");
                        break;
                    case "song_error":
                        reportError("4");
                        break;
                    case "cancel":
                        errorPopup.dismiss();
                        break;
                }
            }
        });
        errorPopup.show();
    }

    private void reportError(String value) {
        if (!EmptyCheckUtil.isBlankText(songId)) return;
        // The success toast is shown before the request is queued, and both callbacks ignore the
        // result.
        ToastUtil.showToast(context, MyApplication.getResString(R.string.music_report_error_success));
        RetrofitManager.getInstance().getApi().reportMusicError(songId, value).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * With a mixer attached, the choice goes only to the mixer; the preference is written only
     * while no mixer is set.
     */
    public void setIsOrgin(boolean isOrgin) {
        if (karaokManager != null) {
            karaokManager.setPlayOriginal(isOrgin);  //是否原唱
        } else {
            MyPreference.INSTANCE.setAttributeBoolean("playorgin", isOrgin);
        }
    }

    /**
     * Same routing as setIsOrgin: the mixer when present, otherwise the "liveVloume" preference.
     */
    private void setSeekBarVolume(float volume) {
        if (karaokManager != null) {
            karaokManager.setVolume(volume);  //设置音量
        } else {
            MyPreference.INSTANCE.setAttributeFloat("liveVloume", volume);
        }
    }

    /**
     * True shows the volume mode and false shows the lyric mode; both also expand the panel's
     * content through showLargeLayout.
     */
    public void setVolumeMode(boolean mode) {
        if (mode)
            showVolumeMode();
        else
            showKtvLyricMode();
    }

    /**
     * Size of the hit box, measured from largeImage's top-left corner, used to detect a tap on it
     * while collapsed.
     */
    private final static int touchSize = AppUtil.dp2px(25f);
    // 按下时间，用于判断是否为点击
    private long touchDownTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the view itself moves during a drag, so
        // view-local positions would shift under the finger.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = rawX;
                lastTouchY = rawY;
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // In collapsed mode onInterceptTouchEvent takes every event, so largeImage never
                // gets its own clicks. A press shorter than 200ms is treated as a tap, and it
                // counts only if it lands in the box from 5dp before largeImage's corner to 25dp
                // past it.
                if (System.currentTimeMillis() - touchDownTime <= 200 && !fullMode) {
                    int[] loc = new int[2];
                    largeImage.getLocationOnScreen(loc);
                    if (loc[0] - touchTolerance < event.getRawX() && event.getRawX() < loc[0] + touchSize &&
                            loc[1] - touchTolerance < event.getRawY() && event.getRawY() < loc[1] + touchSize) {
                        largeImage.performClick();
                    }
                }

                // Every release or cancel pulls the panel back within the screen bounds, whether
                // or not it was a tap.
                snapToEdge();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the change since the last event rather than since the press. The top
                // margin follows the finger and the bottom margin is screenHeight minus the bottom
                // edge. For example, with top 500, height 252, diffY 30 and screenHeight 2000, the
                // margins become 530 and 1218.
                int diffX = rawX - lastTouchX;
                int diffY = rawY - lastTouchY;
                LayoutParams lp = (LayoutParams) getLayoutParams();
                lp.topMargin = getTop() + diffY;
                lp.bottomMargin = -(getTop() + currentHeight + diffY - screenHeight);
                // The expanded panel spans the full width, so it moves only vertically; the
                // collapsed button also moves horizontally.
                if (!fullMode) {
                    lp.leftMargin = getLeft() + diffX;
                    lp.rightMargin = -(getRight() + diffX - screenWidth);
                }
                setLayoutParams(lp);
                lastTouchX = rawX;
                lastTouchY = rawY;
                break;
            default:
                break;
        }
        // Always consumes the gesture, so this view receives the MOVE and UP events that follow.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When expanded, the default behaviour lets the buttons, radios and seek bar receive
        // touches. When collapsed, the whole panel acts as one drag handle.
        if (fullMode) {
            // 让按钮能响应点击事件
            return super.onInterceptTouchEvent(ev);
        } else {
            // 拦截事件自己处理
            return true;
        }
    }

    /**
     * Animates the margins back in over 80ms. At most one horizontal fix (left or right) and one
     * vertical fix (top or bottom) run. Left and right are pulled back only to 0, while top and
     * bottom are kept at least edgeMargin away from the screen edges. Both animators update the
     * same LayoutParams object.
     */
    private void snapToEdge() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        final int left = lp.leftMargin;
        final int right = lp.rightMargin;
        final int top = lp.topMargin;
        final int bottom = lp.bottomMargin;

        if (left < 0) {
            // 左侧越界，回弹到边缘
            ValueAnimator leftAnimator = ValueAnimator.ofInt(left, 0);
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // The opposite margin is recomputed so the width stays fixed. Expanded, it
                    // mirrors the value. Collapsed, it is screenWidth minus the value minus the
                    // button width (collapsedWidth plus 20dp); at density 3 with a 1080 screen and
                    // value 0, that is 1080 - 114 - 60 = 906.
                    lp.leftMargin = value;
                    if (fullMode)
                        lp.rightMargin = -value;
                    else
                        lp.rightMargin = (int) -(value + collapsedWidth + AppUtil.dp2px(20f) - screenWidth);
                    setLayoutParams(lp);
                }
            });
            leftAnimator.setDuration(80);
            leftAnimator.start();
        } else if (right < 0) {
            // 右侧越界，回弹到边缘
            ValueAnimator rightAnimator = ValueAnimator.ofInt(right, 0);
            rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    lp.rightMargin = value;
                    if (fullMode)
                        lp.leftMargin = -value;
                    else
                        lp.leftMargin = (int) -(value + collapsedWidth + AppUtil.dp2px(20f) - screenWidth);
                    setLayoutParams(lp);
                }
            });
            rightAnimator.setDuration(80);
            rightAnimator.start();
        }

        if (top < edgeMargin) {
            // 距顶部不足edgeMargin，回弹
            ValueAnimator topAnimator = ValueAnimator.ofInt(top, edgeMargin);
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    lp.topMargin = value;
                    // The bottom margin follows from the new top and currentHeight, so the height
                    // stays the same while the panel slides.
                    lp.bottomMargin = -(currentHeight + value - screenHeight);
                    setLayoutParams(lp);
                }
            });
            topAnimator.setDuration(80);
            topAnimator.start();
        } else if (bottom < edgeMargin) {
            // 距底部不足edgeMargin，回弹
            ValueAnimator bottomAnimator = ValueAnimator.ofInt(bottom, edgeMargin);
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    lp.bottomMargin = value;
                    lp.topMargin = -(currentHeight + value - screenHeight);
                    setLayoutParams(lp);
                }
            });
            bottomAnimator.setDuration(80);
            bottomAnimator.start();
        }
    }

    public AudioMixer getKaraokManager() {
        return karaokManager;
    }

    /**
     * The four status views below each call showVolumeMode first, then make exactly one of the
     * lyric box, failure text, downloading box and wait box visible.
     */
    public void showLyricPanel() {
        showVolumeMode();
        lyricBox.setVisibility(VISIBLE);
        downloadFailText.setVisibility(GONE);
        downloadingBox.setVisibility(GONE);
        waitDownloadBox.setVisibility(GONE);
    }

    public void showWaitView() {
        showVolumeMode();
        lyricBox.setVisibility(GONE);
        downloadFailText.setVisibility(GONE);
        downloadingBox.setVisibility(GONE);
        // The wait loop starts only when the wait box was hidden, so repeated calls do not queue
        // extra 107 messages. The loop resets pendingProgress and sets waitingForDownload so that
        // progress reported meanwhile is only stored.
        if (waitDownloadBox.getVisibility() == GONE) {
            waitDownloadBox.setVisibility(VISIBLE);
            // Sent at once, so the first waiting animation plays immediately rather than after
            // 1550ms.
            waitHandler.sendEmptyMessage(107);
            pendingProgress = -1;
            waitingForDownload = true;
        }
    }

    public void showDownloadError(SpannableString spannableString) {
        showVolumeMode();
        lyricBox.setVisibility(GONE);
        downloadFailText.setVisibility(VISIBLE);
        downloadingBox.setVisibility(GONE);
        waitDownloadBox.setVisibility(GONE);

        if (spannableString != null) {
            // LinkMovementMethod makes clickable spans in the supplied text respond to taps. A
            // null argument keeps the current text.
            downloadFailText.setMovementMethod(LinkMovementMethod.getInstance());
            downloadFailText.setText(spannableString);
        }
    }

    public void updateErrorText(SpannableString spannableString) {
        if (spannableString != null && downloadFailText != null) {
            downloadFailText.setMovementMethod(LinkMovementMethod.getInstance());
            downloadFailText.setText(spannableString);
        }
    }

    private void showDownloadingView() {
        showVolumeMode();
        lyricBox.setVisibility(GONE);
        downloadFailText.setVisibility(GONE);
        downloadingBox.setVisibility(VISIBLE);
        waitDownloadBox.setVisibility(GONE);
    }

    /**
     * Always stores the value; while waiting, the wait loop applies it on its next tick. Otherwise
     * the first call switches to the downloading view and later calls only move the ring.
     */
    public void updateProgress(int progress) {
        pendingProgress = progress;
        if (waitingForDownload) return;
        if (downloadingBox.getVisibility() == VISIBLE) {
            downloadProgress.setProgress(progress);
        } else {
            showDownloadingView();
            downloadProgress.setProgress(progress);
        }
    }

    // 直接更新进度，不检查等待状态
    public void forceProgress(int progress) {
        pendingProgress = progress;
        downloadProgress.setProgress(progress);
    }

    /**
     * Shows lyricManageBox, which holds the track and volume controls, and hides
     * lyricDownloadLayout. It also swaps the lyric button's icon.
     */
    public void showKtvLyricMode() {
        lyricImage.setImageResource(R.drawable.live_ktv_lyric);
        volumeShown = false;
        showLargeLayout();
        lyricDownloadLayout.setVisibility(GONE);
        lyricManageBox.setVisibility(VISIBLE);
    }

    /**
     * The inverse of showKtvLyricMode: lyricDownloadLayout is shown and the manage box is hidden.
     * Because it calls showLargeLayout, it also sets fullMode to true.
     */
    public void showVolumeMode() {
        lyricImage.setImageResource(R.drawable.music_volume_control);
        volumeShown = true;
        showLargeLayout();
        lyricDownloadLayout.setVisibility(VISIBLE);
        lyricManageBox.setVisibility(GONE);
    }

    /**
     * Only swaps visibility and the mode flag; the size and position are changed separately by
     * shrinkToButton.
     */
    public void showSmallLayout() {
        lyricLargeBox.setVisibility(GONE);
        leftManageLayout.setVisibility(GONE);
        lyricSmallBox.setVisibility(VISIBLE);
        fullMode = false;
    }

    public boolean dismissed = false;

    /**
     * Resets dismissed, so any call that expands the content marks the panel as open again.
     */
    public void showLargeLayout() {
        lyricLargeBox.setVisibility(VISIBLE);
        leftManageLayout.setVisibility(VISIBLE);
        cardContainer.setVisibility(VISIBLE);
        lyricSmallBox.setVisibility(GONE);
        fullMode = true;
        dismissed = false;
    }

    public void setLyricsUtil(LyricsParser lyricParser) {
        lyricBox.setHasLrc(true);
        lyricBox.setLyrics(lyricParser);  //设置歌词
        // Starts the display at 10ms; later positions come from setLyricTime.
        lyricBox.updatePosition(10);
    }

    public void clearLyrics() {
        lyricBox.clearLyrics();
    }

    public void setLyricTime(int ms) {
        lyricBox.updatePosition(ms);
    }


    public void setKaraokManager(AudioMixer karaokManager) {
        this.karaokManager = karaokManager;
    }

    // 84dp 大窗口
    public void expandToFull() {
        // Full screen width with zero side margins, at the current top. The bottom margin uses
        // currentHeight, which animateExpand sets to the expanded height before calling this.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.height = (int) expandedHeight;
        lp.width = screenWidth;
        lp.topMargin = getTop();
        lp.bottomMargin = -(getTop() + currentHeight - screenHeight);
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        setLayoutParams(lp);
    }

    // 38dp 小按钮
    public void shrinkToButton() {
        // The width is the button plus 20dp. Only the left margin is set here; the right, top and
        // bottom margins are left as they were until snapToEdge corrects them.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.width = (int) collapsedWidth + AppUtil.dp2px(20f);
        lp.height = (int) collapsedHeight;
        lp.leftMargin = smallLeftX;
        setLayoutParams(lp);
    }

    // 等待下载期间每1550ms播放一次等待动画，收到进度后转为下载中
    private Handler waitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 107) {
                if (pendingProgress < 0) {
                    if (downloadWaitView != null) {
                        downloadWaitView.startAnimation();
                    }
                    waitHandler.sendEmptyMessageDelayed(107, 1550);
                } else {
                    waitingForDownload = false;
                    updateProgress(pendingProgress);
                }
            }
        }
    };

    /**
     * While true, updateProgress only records progress; it is cleared only by the handler once a
     * progress value is present.
     */
    private boolean waitingForDownload = false;

    /**
     * Only removes queued ticks; waitingForDownload is left as it is.
     */
    public void cancelWaitMessages() {
        if (waitHandler != null) {
            waitHandler.removeMessages(107);
        }
    }

    // 缩小动画：先淡出控制元素，再缩放大窗口，最后切换为小按钮
    public void animateShrink() {
        fullMode = false;
        // 阶段1: cardContainer、leftManageLayout淡出200ms
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                cardContainer.setAlpha(alpha);
                leftManageLayout.setAlpha(alpha);
            }
        });
        fadeOut.setDuration(200);
        fadeOut.start();

        // 阶段2: 放缩
        final float scaleX = collapsedWidth / expandedWidth;
        final float scaleY = collapsedHeight / expandedHeight;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // 以右上角为pivot缩放 170ms
                lyricLargeBox.setPivotY(0);
                // The pivot at the right edge and top makes the box shrink toward the top-right
                // corner.
                lyricLargeBox.setPivotX(expandedWidth);
                ValueAnimator anim1 = ValueAnimator.ofFloat(1f, scaleX);
                anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        lyricLargeBox.setScaleX(val);
                    }
                });
                anim1.setDuration(170);
                anim1.start();

                ValueAnimator anim2 = ValueAnimator.ofFloat(1f, scaleY);
                anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        lyricLargeBox.setScaleY(val);
                    }
                });
                anim2.setDuration(170);
                anim2.start();
            }
        }, 160);

        // 阶段3: 切换为小按钮，largeImage 1.0 -> 1.3 -> 1.0 弹出
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showSmallLayout();
                // The resize is followed by snapToEdge because the new left margin comes from
                // smallImage's position and the other margins are not yet consistent with the
                // button size.
                shrinkToButton();
                snapToEdge();

                // Restores largeImage's alpha, which animateExpand fades to 0.
                largeImage.setAlpha(1f);
                ValueAnimator popAnim = ValueAnimator.ofFloat(1f, 1.3f, 1f);
                popAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        largeImage.setScaleX(val);
                        largeImage.setScaleY(val);
                    }
                });
                popAnim.setDuration(170);
                popAnim.setInterpolator(new AccelerateInterpolator());
                popAnim.start();
            }
        }, 300);
    }

    // 展开动画：largeImage淡出，恢复大窗口并放大，最后淡入控制元素
    public void animateExpand() {
        // Sets the mode flag and height first, so that expandToFull and any touch during the
        // animation use the expanded values.
        fullMode = true;
        currentHeight = (int) expandedHeight;
        // 记录largeImage的左侧X坐标，作为展开动画的pivot
        int[] loc= new int[2];
        largeImage.getLocationOnScreen(loc);
        // largeImage's screen X becomes the horizontal pivot, so the box grows out from where the
        // button was.
        largeLeftX = loc[0];

        // 阶段1: largeImage淡出120ms
        ValueAnimator fadeSmall = ValueAnimator.ofFloat(1f, 0f);
        fadeSmall.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                largeImage.setAlpha(alpha);
            }
        });
        fadeSmall.setDuration(120);
        fadeSmall.start();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // showLarge + 恢复大窗口尺寸
                showLargeLayout();
                expandToFull();
                float scaleX = collapsedWidth / expandedWidth;
                float scaleY = collapsedHeight / expandedHeight;

                lyricLargeBox.setPivotX(largeLeftX);
                lyricLargeBox.setPivotY(0);

                leftManageLayout.setAlpha(0f);
                cardContainer.setAlpha(0f);
                ValueAnimator anim1 = ValueAnimator.ofFloat(scaleX, 1f);
                anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (float) animation.getAnimatedValue();
                        lyricLargeBox.setScaleX(s);
                    }
                });
                anim1.setDuration(170);
                anim1.start();
                ValueAnimator anim2 = ValueAnimator.ofFloat(scaleY, 1f);
                anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float s = (float) animation.getAnimatedValue();
                        lyricLargeBox.setScaleY(s);
                    }
                });
                anim2.setDuration(170);
                anim2.start();
            }
        }, 90);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 230ms, after the 170ms scale that started at 90ms has nearly finished, the
                // controls fade back in over 200ms.
                ValueAnimator fadeIn = ValueAnimator.ofFloat(0f, 1f);
                fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (float) animation.getAnimatedValue();
                        leftManageLayout.setAlpha(val);
                        cardContainer.setAlpha(val);
                    }
                });
                fadeIn.setDuration(200);
                fadeIn.start();
            }
        }, 230);

    }
}
