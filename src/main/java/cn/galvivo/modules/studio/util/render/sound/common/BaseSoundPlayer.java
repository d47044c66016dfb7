/*
 * Owns one lazily created MediaPlayer and a single-thread executor. Pause and resume requests are
 * wrapped in SoundPlayTask and queued, so they run in submission order off the caller's thread,
 * while each task calls back into preparePlayer, getPlayer and release.
 */
package cn.galvivo.modules.studio.util.render.sound.common;

import android.media.MediaPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseSoundPlayer {
    private MediaPlayer player;
    protected ExecutorService executor=Executors.newSingleThreadExecutor();
    public BaseSoundPlayer() {

    }

    public MediaPlayer getPlayer(){return player ;}

    /**
     * Returns a player in the idle state, ready for setDataSource: an existing player is stopped
     * if playing and then reset rather than recreated.
     */
    public MediaPlayer preparePlayer() {
        if (player==null){
            player=new MediaPlayer() ;
        }else {
            if(player.isPlaying()){
                player.stop() ;
            }
            player.reset() ;
        }
        return  player ;
    }

    public void requestPause(){
        PlayRequest request=new PlayRequest() ;
        request.option=SoundPlayOption.pause;
        executor.submit(new SoundPlayTask(request ,this));
    }

    public void requestResume(){
        PlayRequest request=new PlayRequest() ;
        request.option=SoundPlayOption.resume;
        executor.submit(new SoundPlayTask(request ,this));
    }

    /**
     * 释放声音
     */
    public void release() {
        if(this.player!=null){
            try{
                this.player.stop();
                this.player.reset();
                this.player.release();
                // Nulling the field makes later tasks skip their work, and the next preparePlayer
                // builds a new player.
                this.player=null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
