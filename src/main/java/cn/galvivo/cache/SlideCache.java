/*
 * Process-wide, serializable root for the slideshow being made, holding up to one shoot, album and
 * film sub-cache. The static INS accessor creates it lazily, and setINS replaces it, so later
 * INS() calls return the given instance, or a fresh one if null was passed.
 */
package cn.galvivo.cache;

import cn.galvivo.application.ActManager;
import cn.galvivo.util.DebugLog;

import java.io.Serializable;

public class SlideCache implements Serializable {

    private static final long serialVersionUID = 6138437075923291434L;
    private static SlideCache INS;
    private SlideShootCache shoot;
    private SlideAlbumCache album;
    private SlideFilmCache film;

    public static SlideCache INS() {
        if (INS == null) {
            INS = new SlideCache();
        }
        return INS;
    }

    public static void setINS(SlideCache slideCache) {
        INS = slideCache;
    }

    public SlideShootCache shoot() {
        return shoot;
    }

    public void setShoot(SlideShootCache shoot) {
        this.shoot = shoot;
    }

    public SlideAlbumCache album() {
        return album;
    }

    public void setAlbum(SlideAlbumCache album) {
        this.album = album;
    }

    public SlideFilmCache film() {
        return film;
    }

    public void setFilm(SlideFilmCache film) {
        this.film = film;
    }

    /**
     * Drops all three sub-caches but keeps this instance as the singleton, then records the reset
     * and its caller location in ActManager's path log.
     */
    public void reset() {
        setFilm(null);
        setAlbum(null);
        setShoot(null);
        ActManager.INS.addActPath("resetCache(" + DebugLog.callerLocation() + ")");
    }

    /**
     * Picks by fixed priority, album first, then film, then shoot, using the first non-null cache
     * even if its code is null; returns null when all three are unset.
     */
    public String getSlideCode() {
        if (this.album != null) {
            return this.album.getSlideCode();
        } else if (this.film != null) {
            return this.film.getSlideCode();
        } else if (this.shoot != null) {
            return this.shoot.getSlideCode();
        } else {
            return null;
        }
    }
}
