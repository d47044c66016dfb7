/*
 * Pairs a foreground and a background BaseSoundPlayer and forwards each call to both, foreground
 * first. Each request is queued on that player's own executor.
 */
package cn.galvivo.modules.studio.util.render.sound.pair;

import cn.galvivo.modules.studio.util.render.sound.common.BaseSoundPlayer;

/** 前景背景双播放器
 * 播放全部声音
 */
public class DualSoundPlayer {
    private BaseSoundPlayer fgPlayer;
    private BaseSoundPlayer bgPlayer;

    public DualSoundPlayer(){
        // Empty anonymous subclasses, because BaseSoundPlayer is abstract.
        fgPlayer=new BaseSoundPlayer(){

        };
        bgPlayer=new BaseSoundPlayer(){

        };
    }

    public void stop() {
        fgPlayer.requestResume();
        bgPlayer.requestResume();
    }

    public void pause() {
        fgPlayer.requestPause();
        bgPlayer.requestPause();
    }
}
