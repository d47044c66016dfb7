package cn.galvivo.bean;

import cn.galvivo.bean.config.MusicConfig;

/**
 * Music the user picked from the device for an album.
 */
public class LocalMusic extends MusicConfig {
    private static final long serialVersionUID = 1L;
}
