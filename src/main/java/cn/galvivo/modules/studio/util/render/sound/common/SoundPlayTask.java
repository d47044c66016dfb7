/*
 * Carries out one PlayRequest against its owner's MediaPlayer on the owner's executor thread.
 * Start sets up and launches playback through init, and the other options act only when a current
 * player exists. IllegalStateException and IOException from the player are printed, not thrown.
 */
package cn.galvivo.modules.studio.util.render.sound.common;

import android.media.MediaPlayer;

import java.io.IOException;

public class SoundPlayTask implements Runnable {


    private PlayRequest request;
    private BaseSoundPlayer owner;
    public SoundPlayTask(PlayRequest request,BaseSoundPlayer owner) {
        this.request = request ;
        this.owner=owner ;
    }

    @Override
    public void run() {
        switch (request.option){
            case start:this.start();break;
            case setVolume:this.setVolume();break;
            case pause:this.pause();break;
            case resume:this.resume();break;
            case stop:this.stop();break;
        }

    }

    /**
     * A request without audio does nothing and leaves any current playback untouched.
     */
    private void start() {
        if (request.audio!=null){
            try {
                init();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setVolume() {
        if(owner.getPlayer()!=null){
            try {
                owner.getPlayer().setVolume(request.volume, request.volume);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void pause() {
        if(owner.getPlayer()!=null){
            try{
                owner.getPlayer().pause();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    private void resume() {
        if(owner.getPlayer()!=null){
            try{
                owner.getPlayer().start();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * owner.release stops and resets the player again, then frees it and nulls the owner's
     * reference.
     */
    private void stop() {
        if(owner.getPlayer()!=null){
            try{
                owner.getPlayer().stop();
                owner.release();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Start seconds become milliseconds, e.g. 2.5 s gives 2500, and the same value is the seek
     * target on every loop.
     */
    private void init() throws IOException {
        final int milSecStart = Math.round(request.audio.getStart() * 1000);
        String src = SoundUtils.getLocalPath(request.audio);
        // Must come before setDataSource, because it returns an existing player to the idle state
        // that setDataSource requires.
        owner.preparePlayer();
        if (request.loop) {
            // A loop rewinds to the audio's start offset, not to zero. The listener is replaced on
            // every start, so an earlier loop setting never carries over.
            owner.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.seekTo(milSecStart);
                    mediaPlayer.start();
                }
            });
        } else {
            owner.getPlayer().setOnCompletionListener(null);
        }
        owner.getPlayer().setDataSource(src);
        owner.getPlayer().prepare();
        // Playback begins muted, and a later setVolume request sets the audible level.
        owner.getPlayer().setVolume(0, 0);
        //移动到start的毫秒数
        owner.getPlayer().seekTo(milSecStart);
        owner.getPlayer().start();
    }

}
