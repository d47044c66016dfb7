/*
 * Plays video in a TextureView through either Android's MediaPlayer or an IjkMediaPlayer, chosen
 * by the isMp4 flag, and sends every playback call to whichever one the flag selects. setIsMp4
 * creates or resets that player, so it has to run before setVideoPath, the listener setters and
 * the playback methods, which use the player without null checks. play attaches a Surface from the
 * TextureView when status is idle or stop, then hides the crop overlay and cover image; pause
 * shows them again. An external CropVideoView receives vertical drag offsets while crop mode is
 * on.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RotateVideoView extends RelativeLayout {

    //配置
    private boolean isMp4;

    //属性
    private int cropOffset;
    /**
     * Gates the crop touch listener: while false, touches on cropView are not consumed.
     */
    private boolean isCropActive;

    //AndroidMediaPlayer
    private MediaPlayer mediaPlayer;
    //IJKPlayer
    private IjkMediaPlayer ijkPlayer;

    public TextureView displayView;
    public CropVideoView cropView;
    /**
     * Created from displayView's SurfaceTexture in attachSurface and released by stop and
     * reattachSurface.
     */
    private Surface surface;
    private ImageView coverImage;

    private Context context;
    /**
     * Tracks only the calls made through this view (play, pause, stop), not the player's own
     * state; ensureSurface reads it to decide whether a new Surface is needed.
     */
    private STATUS status = STATUS.idle;

    /**
     * Bound to the looper of the thread that built the view; used for the 50 ms surface retries.
     */
    private Handler handler;

    public RotateVideoView(Context context) {
        super(context);
        initView(context);
    }

    public RotateVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RotateVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private enum STATUS {
        idle, playing, pause, stop
    }

    /**
     * The player field for the chosen backend is created here, so this must come before anything
     * that touches the player; calling it again resets the existing player to its idle state.
     */
    public void setIsMp4(boolean isMp4) {
        this.isMp4 = isMp4;
        prepareMediaPlayer();
    }

    public void setCropVideoView(CropVideoView cropVideoView) {
        this.cropView = cropVideoView;
        bindCropTouch();
    }

    /**
     * Tapping the cover starts playback; play then hides the cover and pause shows it again.
     */
    public void setImageViewCover(ImageView imageViewCover) {
        this.coverImage = imageViewCover;
        coverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    /**
     * The values are stored for the touch listener and pushed to cropView only if one is already
     * set; a cropView set later gets the touch binding but not this mode.
     */
    public void setCropState(boolean isCropActive, int cropOffset) {
        this.isCropActive = isCropActive;
        this.cropOffset = cropOffset;
        if(cropView != null)cropView.setCropMode(isCropActive, cropOffset);
    }

    private void initView(Context context) {
        this.context = context;
        handler = new Handler();
        // Inflates the layout into this RelativeLayout and finds the TextureView; a tap on it
        // pauses only when status is playing, so taps while paused or stopped do nothing.
        LayoutInflater.from(context).inflate(R.layout.view_rotate_video_view, this, true);
        displayView = (TextureView)findViewById(R.id.display_view);
        displayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RotateVideoView.this.status == STATUS.playing){
                    RotateVideoView.this.pause();
                }
            }
        });
    }

    /**
     * Needs cropView to be non-null, which setCropVideoView ensures. When crop mode is off it
     * returns false so the touch can reach other listeners; when on, every event is consumed.
     */
    private void bindCropTouch(){
        cropView.setOnTouchListener(new OnTouchListener() {
            private int startY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isCropActive){
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            startY = (int)event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The offset is measured from the ACTION_DOWN point, not accumulated
                            // across moves: down at y=100 then a move to y=140 gives
                            // setClipOffset(40), and moving back to y=90 gives -10.
                            int offset = (int)(event.getY() - startY);
                            RotateVideoView.this.cropView.setClipOffset(offset);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            offset = (int)(event.getY() - startY);
                            RotateVideoView.this.cropView.setClipOffset(offset);
                            break;
                    }
                    return true;
                }else {
                    return false;
                }
            }
        });
    }


    /**
     * An existing player is reused by resetting it to the idle state, which setDataSource needs
     * before it can be called again; only the backend selected by isMp4 is touched.
     */
    private void prepareMediaPlayer(){
        if (isMp4){
            if(mediaPlayer == null){
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setScreenOnWhilePlaying(true);
            }else {
                mediaPlayer.reset();
            }
        }else {
            if(ijkPlayer == null){
                ijkPlayer = new IjkMediaPlayer();
                ijkPlayer.setScreenOnWhilePlaying(true);
            }else {
                ijkPlayer.reset();
            }
        }
    }

    //调节音量
    public void setVolume(float volume ){
        if (isMp4){
            mediaPlayer.setVolume(volume, volume);
        }else{
            ijkPlayer.setVolume(volume, volume);
        }
    }

    public void setVideoPath(String path){
        // Resetting first lets a new path be loaded into a player that already had one.
        // Preparation is asynchronous, so callers wait for the prepared listener before play. An
        // IOException or IllegalStateException is only printed and leaves the player unprepared.
        prepareMediaPlayer();
        if (isMp4){
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }else{
            try {
                ijkPlayer.setDataSource(path);
                ijkPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        if (isMp4){
            return mediaPlayer.isPlaying();
        }else {
            return ijkPlayer.isPlaying();
        }
    }

    public int getCurrentPosition() {
        if (isMp4){
            return mediaPlayer.getCurrentPosition();
        }else {
            // IjkMediaPlayer reports milliseconds as a long; the cast narrows it to int to match
            // the MediaPlayer branch.
            return (int)ijkPlayer.getCurrentPosition();
        }
    }

    public int getDuration() {
        if(isMp4){
            return mediaPlayer.getDuration();
        }else{
            return (int)ijkPlayer.getDuration();
        }
    }

    private void ensureSurface(){
        // After a pause the earlier Surface is still attached, so a new one is made only on the
        // first play or after stop, which releases the old one.
        if(status == STATUS.idle || status==STATUS.stop){
            attachSurface();
        }
    }

    private void attachSurface(){
        // While the TextureView's SurfaceTexture does not exist yet, this re-posts itself every 50
        // ms until it does; play has already called start by then, so the picture appears once the
        // Surface is set.
        if(displayView.getSurfaceTexture()!=null) {
            surface = new Surface(displayView.getSurfaceTexture());
            if (isMp4) {
                mediaPlayer.setSurface(surface);
            } else {
                ijkPlayer.setSurface(surface);
            }
        }else{
            // TextureView not ready yet, retry shortly
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachSurface();
                }
            }, 50);
        }
    }
    public void play() {
        ensureSurface();
        status = STATUS.playing;
        if (isMp4){
            mediaPlayer.start();
        }else {
            ijkPlayer.start();
        }
        // Crop overlay and cover are hidden while playing; pause restores both.
        if(cropView != null)cropView.setVisibility(View.GONE);
        if(coverImage!=null){
            coverImage.setVisibility(GONE);
        }
    }

    public void pause(){
        status = STATUS.pause;
        if (isMp4){
            mediaPlayer.pause();
        }else {
            ijkPlayer.pause();
        }
        if(cropView != null)cropView.setVisibility(VISIBLE);
        if(coverImage!=null){
            coverImage.setVisibility(VISIBLE);
        }
    }

    public void seekTo(int position) {
        if (isMp4){
            mediaPlayer.seekTo(position);
        }else {
            ijkPlayer.seekTo(position);
        }
    }

    public void stop() {
        // Setting status to stop makes the next play attach a fresh Surface, since the current one
        // is released below.
        status = STATUS.stop;
        try {
            if (isMp4){
                mediaPlayer.stop();
            }else {
                ijkPlayer.stop();
            }
            if(surface!=null)surface.release();//释放之前的surface
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void releaseSurface(){
        if(surface!=null)surface.release();//释放之前的surface
    }

    /**
     * Unlike ensureSurface, this ignores status and always releases the old Surface before
     * building a new one from the current SurfaceTexture.
     */
    public void reattachSurface(){
        releaseSurface();
        attachSurface();
    }

    /**
     * stop and release sit in separate try blocks so that an IllegalStateException from stop,
     * thrown when the player is not in a stoppable state, does not skip release.
     */
    public void releasePlayer(){
        try {
            if (isMp4){
                mediaPlayer.stop();
            }else{
                ijkPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        try {
            if (isMp4){
                mediaPlayer.release();
            }else {
                ijkPlayer.release();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // listener is ignored
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    /**
     * Takes effect only when isMp4 is true; otherwise the listener is dropped, so isMp4 must be
     * set before choosing which overload to call.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (isMp4){
            mediaPlayer.setOnPreparedListener(listener);
        }
    }

    /**
     * IjkPlayer counterpart of the overload above: ignored when isMp4 is true.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener){
        if (!isMp4){
            ijkPlayer.setOnPreparedListener(listener);
        }
    }

    // listener is ignored
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
    }
}
