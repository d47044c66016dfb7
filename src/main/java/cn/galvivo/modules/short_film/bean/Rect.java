package cn.galvivo.modules.short_film.bean;

import java.io.Serializable;

/**
 * The part of a photo or clip that is used: its top-left corner and size, in pixels of the source.
 */
public class Rect implements Serializable {
    public int x;
    public int y;
    public int w;
    public int h;
}
