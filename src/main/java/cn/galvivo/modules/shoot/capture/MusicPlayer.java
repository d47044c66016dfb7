/*
 * Wraps one MediaPlayer that plays a track from a chosen start offset and reports its state to an
 * EditCallback. prepare resets the player and loads a source asynchronously; onPrepared starts
 * playback and seeks to the offset. Seek completion starts playback, except for the rewind issued
 * by onCompletion, which the completed flag marks. While playing, a 100 ms Timer reads the
 * position on its own thread and posts it to the main thread. release nulls the player, and most
 * methods use player without a null check.
 */
package cn.galvivo.modules.shoot.capture;

import android.media.MediaPlayer;

import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.util.DebugLog;

import com.blankj.utilcode.util.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 各种进度控制。
 * 包括mediaPlayer的各种状态，创建  perpare 开始播放  结束播放  暂停播放  跳转到指定位置
 */
public class MusicPlayer extends Base implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener{

    private MediaPlayer player = new MediaPlayer();
    private Timer progressTimer;
    /**
     * The start offset in seconds, converted to milliseconds for MediaPlayer (2.5 becomes 2500).
     * It is also where onCompletion rewinds to.
     */
    private float seekSeconds; // seek时
    /**
     * Set by onCompletion so that its rewind seek does not restart playback.
     */
    private boolean completed; // 该组是否播放完毕
    private EditCallback listener;

    /**
     * 初始化各种监听器
     * @param listener
     */
    public MusicPlayer(EditCallback listener){
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        this.listener = listener;
    }

    /**
     * 设置数据源并异步准备
     * @param dataSource
     * @param seekSeconds
     */
    public void prepare(String dataSource, float seekSeconds){
        // Stored before the asynchronous prepare because onPrepared reads it.
        this.seekSeconds = seekSeconds;

        // 如果 该组正在播放则
        if(player.isPlaying()){
            player.stop();
            stopProgressTimer();
        }
        // reset returns the player to the idle state, so setDataSource is allowed whatever state
        // it was in before.
        player.reset();
        try {
            player.setDataSource(dataSource);
            player.prepareAsync(); // Asyc 是在另一个线程。
        } catch (Exception e) {

            // Errors from setDataSource or prepareAsync reach the listener as onNameChanged with
            // the exception message.
            e.printStackTrace();
            if(listener != null)
                listener.onNameChanged(e.getMessage());

        }
    }

    /**
     * seek到指定位置
     * @param seekSeconds
     */
    public void seekTo(float seekSeconds){
        // Pauses first; onSeekComplete then calls play, unless completed is set, so a seek
        // normally ends in playback.
        this.seekSeconds = seekSeconds;
        this.pause();
        player.seekTo((int)(seekSeconds*1000));
    }

    /**
     * seek after Playing/pause   播放暂停的切换
     */
    public void togglePlayback() {
        // The choice is made from the player's own isPlaying state.
        if(player.isPlaying()){
            this.pause();
        }else{
            this.play();
        }
    }

    /**
     * seek after play 滑动之后播放
     */
    public void play(){
        // Each call creates a new Timer in progressTimer, and onReset tells the listener playback
        // is running.
        player.start();
        startProgressTimer();
        // 状态切换为播放状态
        if(listener != null)
            listener.onReset();
    }

    /**
     * seek after pause 滑动播放之后再暂停
     */
    public void pause(){
        // Acts only while playing, so onEnableChanged(true) fires once per pause.
        if(player != null && player.isPlaying()){
            player.pause();
            stopProgressTimer();
            // 状态切换为暂停状态
            if(listener != null)
                listener.onEnableChanged(true);
        }

    }

    public boolean isPlaying(){
        return player.isPlaying();
    }

    /**
     * 创建进度timer
     */
    public void startProgressTimer(){
        // Fires after 100 ms and then every 100 ms on the Timer thread. The null check lets a run
        // that is already under way exit after stopProgressTimer. The position is read on this
        // thread and posted to the main handler. An exception shows a toast on the main thread
        // through RxJava.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(progressTimer == null)
                    return;
                if(player.isPlaying()){
                    try {
                        DebugLog.debug("timer run");

                        final int position = player.getCurrentPosition();
                        if(listener != null && progressTimer != null && player.isPlaying())
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null)
                                        listener.onSpeedChanged(position);
                                }
                            });

                    } catch (Exception e) {
                        e.printStackTrace();
                        Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                            @Override
                            public void accept(Object s) throws Exception {
                                showToast((Integer) s);
                            }
                            public void showToast(Integer value) throws Exception {
                                ToastUtils.showShort("音乐播放异常");
                            }
                        });
                    }
                }
            }
        }, 100, 100);
    }

    /**
     * 关闭进度timer
     */
    public void stopProgressTimer(){
        // Cancelling and nulling together make a running tick see null and return.
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
            DebugLog.debug("stop timer");
        }
    }

    /**
     * release资源
     */
    public void release(){
        // Stops the player, cancels the timer, then releases the player; the listener is dropped
        // so no further callbacks fire.
        if(player != null){
            player.stop();
        }
        stopProgressTimer();

        if(player != null){
            player.release();
        }
        player = null;
        listener = null;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // 如果 已经该组已经播放完毕 则 completed = false
        if(completed){
            completed = false;
        }else{
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // Setting completed before the seek makes the resulting onSeekComplete skip play.
        completed = true;
        // 回到seek的起始位置
        player.seekTo((int)(seekSeconds*1000));
        // 播放状态切换为暂停
        stopProgressTimer();
        if(listener != null)
            listener.onEnableChanged(false);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Sequence: start, then seek to the offset; onSeekComplete then calls play, which starts
        // the progress timer and fires onReset.
        player.start();
        player.seekTo((int)(seekSeconds*1000));
        if(listener != null){
            listener.onDone();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if(listener != null){
            listener.onCancel();
        }

        // Returning false means MediaPlayer also calls onCompletion after this error.
        return false;
    }
}
