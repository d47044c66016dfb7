/*
 * Plays the album background music selected in SlideCache and loops it through a completion
 * listener. play re-reads the source on every call, and the paused flag lets resume restart
 * playback only after pause has paused a playing player.
 */
package cn.galvivo.modules.studio.util.render.sound.music;

import android.media.MediaPlayer;

import cn.galvivo.bean.LocalMusic;
import cn.galvivo.bean.config.MusicConfig;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.TypeCodes;
import cn.galvivo.util.DebugLog;

public class MusicPlayer {
    private MediaPlayer player;
    private String sourcePath;
    private float startSeconds;
    private boolean paused = false;
    //播放完毕
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            //重播
            player.seekTo(0);
            player.start();
        }
    };

    public void play() {
        paused = false;
        resolveSource();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(completionListener);
        }
        if (player.isPlaying()) {
            player.stop();
        }
        //找不到音乐时不播放
        if (sourcePath==null) {
            return;
        }
        player.reset();
        try {
            player.setDataSource(sourcePath);
            player.prepare();
            // The start point in seconds becomes milliseconds: 12.5 gives 12500.
            player.seekTo((int) (this.startSeconds * 1000));
            player.start();
        } catch (Exception e) {
            DebugLog.print("play music error: " + e.getMessage());
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            paused = true;
            player.pause();
        }
    }

    public void resume(){
        if(paused){
            player.start();
            paused = false;
        }
    }

    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        paused = false;
    }

    public void setVolume(float volume) {
        // A volume set while paused or stopped is ignored, not saved for later.
        if (player != null && player.isPlaying()) {
            player.setVolume(volume, volume);
        }
    }


    private String resolveSource() {
        // Cleared first, so an unknown music type or a missing config leaves null and play does
        // nothing. startSeconds keeps its old value in that case but goes unused.
        sourcePath=null;
        int musicType=SlideCache.INS().album().getMusicType();
        if(musicType==TypeCodes.typeFirst){
            //音乐库
            MusicConfig create = SlideCache.INS().album().getMusic();
            if(create!=null){
                // Library tracks resolve to an .m4a file under AppConfig.rootDir, while local
                // tracks use their URL as given.
                sourcePath= AppConfig.rootDir+create.getUrl()+".m4a";
                startSeconds=create.getStartPoint();
            }
        }else if(musicType==TypeCodes.typeSecond){
            //本地音乐
            LocalMusic localMusic=SlideCache.INS().album().getLocalMusic()  ;
            if(localMusic!=null){
                sourcePath=localMusic.getUrl() ;
                startSeconds=localMusic.getStartPoint();
            }

        }
        return sourcePath;
    }
}
