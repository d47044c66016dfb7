/*
 * Derives an audio file name by appending ".m4a" to the music config's URL and changing nothing
 * else; a null config throws.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.common;

import cn.galvivo.bean.config.MusicConfig;

/**
 * 功能：分析音乐配置，最终找到音乐文件的名字
 */

public class MusicFileNamer {

    public static String getAudioFileName(MusicConfig music) {
        String fileName = music.getUrl();
        fileName += ".m4a";

        return fileName;
    }
}
