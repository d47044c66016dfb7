package cn.galvivo.bean;

/**
 * A suggestion while typing a music search: a song (and its singer) or a singer.
 */
public class MusicAutoComplete implements BaseBean {
    public String audioName;
    public String artist;
    public boolean isSinger;
}
