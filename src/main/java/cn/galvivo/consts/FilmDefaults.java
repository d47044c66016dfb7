/*
 * Shared frame sizes and default film texts, all fixed when the class loads. Each Rect starts at
 * the origin, so its right and bottom are the width and height; for example, portrait720Frame is
 * 720 by 960. wideLargeFrame and wideLargeAltFrame have equal bounds.
 */
package cn.galvivo.consts;

import android.graphics.Rect;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class FilmDefaults {
    /**
     * final fixes only the reference; Rect's fields are public, so a change made through any
     * holder is seen by every user.
     */
    public static final  Rect  wideLargeFrame    = new Rect(0, 0, 1704, 960);
    public static final  Rect  hd720Frame        = new Rect(0, 0, 1280, 720);
    public static final  Rect  nhd360Frame       = new Rect(0, 0, 640, 360);
    public static final  Rect  square480Frame    = new Rect(0, 0, 480, 480);
    public static final  Rect  portrait720Frame  = new Rect(0, 0, 720, 960);
    public static final  Rect  portrait480Frame  = new Rect(0, 0, 480, 640);
    public static final  Rect  landscape480Frame = new Rect(0, 0, 640, 480);
    public static final  Rect  square640Frame    = new Rect(0, 0, 640, 640);
    public static final  Rect  portrait360Frame  = new Rect(0, 0, 360, 640);
    public static final  Rect  landscape360Frame = new Rect(0, 0, 640, 360);
    public static final  Rect  portrait1280Frame = new Rect(0, 0, 1280, 1704);
    public static final  Rect  landscape1280Frame = new Rect(0, 0, 1704, 1280);
    public static final Rect square1704Frame = new Rect(0, 0, 1704, 1704);
    public static final Rect portrait960Frame = new Rect(0, 0, 960, 1704);
    public static final Rect wideLargeAltFrame = new Rect(0, 0, 1704, 960);

    /**
     * These texts are read from string resources once, during class initialization, and are never
     * read again.
     */
    public final static String defaultFilmContent = MyApplication.getResString(R.string.film_default_text_content);
    public final static String defaultFilmTitle = MyApplication.getResString(R.string.film_default_title);
    public final static String defaultFilmAuthor = MyApplication.getResString(R.string.film_default_author);
}
