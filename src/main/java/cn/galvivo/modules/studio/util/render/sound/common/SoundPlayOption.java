/*
 * Commands that SoundPlayTask.run dispatches on, one private handler per constant.
 */
package cn.galvivo.modules.studio.util.render.sound.common;

public enum SoundPlayOption {

    /**
     * 开始播放声音
     */
    start,
    /**
     * 设置音量
     */
    setVolume,
    /**
     * 暂停播放
     */
    pause,
    /**
     * 停止播放
     */
    stop,

    /**
     * 恢复播放
     */
    resume

}
