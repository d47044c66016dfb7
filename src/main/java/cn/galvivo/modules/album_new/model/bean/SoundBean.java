package cn.galvivo.modules.album_new.model.bean;

import java.io.Serializable;

/**
 * A sound of the album; MediaSingleInstance keeps a list of them that nothing fills yet.
 */
public class SoundBean implements Serializable {
}
