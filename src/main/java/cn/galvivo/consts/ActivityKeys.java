package cn.galvivo.consts;

/**
 * Names of the statistics events of screens.
 */
public class ActivityKeys {
    public static final String albumSelectCover = "album_select_cover";
}
