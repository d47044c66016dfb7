/*
 * Builds a video detail header by inflating header_video_detail, adding a newly created
 * ColorvPlayView to its play_box container, and exposing the found child views as public fields
 * for other code to fill. The header serves as the player's PlayCallback. It restarts playback
 * when a video ends, and it moves the player out of or back into play_box when full-screen or
 * compact mode changes. setSlide binds a Slide to the player only once.
 */
package cn.galvivo.modules.story.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.ormlite.model.Slide;

public class VideoDetailHeader extends LinearLayout implements View.OnClickListener, ColorvPlayView.PlayCallback {
    public ColorvPlayView player;
    private ViewGroup playBox;
    private Context context;
    private Slide slide;
    public View likeBox;
    public View commentBox;
    public TextView userName;
    public TextView playCount;
    public TextView descriptionText;
    public ImageView userIcon;
    public ImageView originalIcon;
    public View giftBox;
    public ImageView likeIcon;
    public TextView giftCount;
    public TextView likeCount;
    public TextView commentCount;
    public LinearLayout userBox;
    public TextView followText;
    public TextView topicText;
    public ImageView challengeIcon;
    public ObjectAnimator rotateAnimator;

    public VideoDetailHeader(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.header_video_detail, this, true);
        playBox = (ViewGroup)findViewById(R.id.play_box);
        // The player is created in code rather than inflated, and it becomes the last child of
        // play_box.
        player = new ColorvPlayView(context, null, 0, true);
        playBox.addView(player);

        challengeIcon = (ImageView) findViewById(R.id.img_challenge);
        giftBox = findViewById(R.id.gift_box);
        likeBox = findViewById(R.id.like_box);
        commentBox = findViewById(R.id.comment_box);
        originalIcon = (ImageView)findViewById(R.id.original_icon);
        userIcon = (ImageView)findViewById(R.id.user_icon);
        userName = (TextView)findViewById(R.id.user_name);
        playCount = (TextView)findViewById(R.id.play_count);
        descriptionText = (TextView)findViewById(R.id.text);
        giftCount = (TextView)findViewById(R.id.tv_gift_count);
        likeCount = (TextView)findViewById(R.id.tv_like_count);
        commentCount = (TextView)findViewById(R.id.tv_comment_count);
        likeIcon = (ImageView) findViewById(R.id.img_like);
        followText = (TextView) findViewById(R.id.tv_follow);
        userBox = (LinearLayout) findViewById(R.id.user_box);
        topicText = (TextView) findViewById(R.id.tv_topic);

        // Prepared here but not started: once started, it turns originalIcon from 0 to 359 degrees
        // every 3000 ms at a constant speed and restarts without end.
        rotateAnimator = ObjectAnimator.ofFloat(originalIcon, "rotation", 0, 359);
        rotateAnimator.setDuration(3000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each time the header is attached, both the header and the player are forced to fill
        // their parents in both directions.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(params);

        params = player.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        player.setLayoutParams(params);
    }

    public void setSlide(Slide slide) {
        this.slide = slide;
        // Only the first slide is bound to the player; later calls replace only the slide stored
        // in this header.
        if (player.getSlide() == null) {
            player.bindSlide(slide, this);
            player.setShowLandIcon(false);
        }
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoEnd() {
        // Starting playback again when the video ends makes it loop.
        player.startPlayback();
    }

    @Override
    public void onMoreClick() {

    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        // The player leaves play_box while full screen; on return it is added back and its surface
        // is rebound.
        if (isFullScreen) {
            playBox.removeView(player);
        }
        if (!isFullScreen) {
            playBox.addView(player);
            player.videoView.rebindSurface();
        }
    }

    @Override
    public void onCompactChanged(boolean isCompact) {
        if (isCompact) playBox.removeView(player);
        if (!isCompact) playBox.addView(player);
        player.videoView.rebindSurface();
    }

    @Override
    public void onClick(View v) {
        if (slide == null) return;
    }
}
