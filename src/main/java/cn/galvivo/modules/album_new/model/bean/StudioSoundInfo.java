package cn.galvivo.modules.album_new.model.bean;

/**
 * The sound settings of the studio: whether the clips' own sound plays.
 */
public class StudioSoundInfo {
    public boolean videoOpen;
}
