/*
 * Serializable holder for one album-style slideshow being edited: the album, photos, template,
 * music, text, styling, filter and playback speed. The photo and word lists are created on first
 * read, and mHashCode folds the content fields into one number. The album getter also writes the
 * public videoTagId onto the album it returns.
 */
package cn.galvivo.cache;

import cn.galvivo.bean.Font;
import cn.galvivo.bean.LocalMusic;
import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.MusicConfig;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlideAlbumCache implements Serializable {
    private static final long serialVersionUID = -330974527482333075L;
    private Album album;
    private List<Photo> photos;
    private TemplateBase template;
    private MusicConfig music;
    private String headWords;
    private List<String> words;
    /**
     * Only the raw int is stored; it enters mHashCode with weight 8.
     */
    private int musicType;
    private String slideCode;
    private String beforeSlideCode;
    private LocalMusic localmusic;
    private Conf conf;
    private String title;
    private GpuFilter filter;
    private Font font;
    private Integer textSize;
    private String textColor;
    private Integer oldId;
    private float speed = 3;

    public Integer getOldId() {
        return oldId;
    }

    public void setOldId(Integer oldId) {
        this.oldId = oldId;
    }

    public Conf getConf() {
        return conf;
    }

    public void setConf(Conf conf) {
        this.conf = conf;
    }

    /**
     * Sums each content field's hash times a fixed weight (template 2, photos 3, music 4, head
     * words 5, words 6, musicType 8, local music 9), treating null fields as 0; int overflow
     * simply wraps. Title, slide codes, conf, filter, font, text styling, speed and the album are
     * left out, so changing them leaves the result unchanged. Example: on a fresh instance with
     * musicType 2 the result is 16; after getPhotos() lazily creates an empty list, whose List
     * hashCode is 1, it becomes 19.
     */
    public int mHashCode() {
        int result = 0;
        result = result + ((this.template == null) ? 0 : this.template.hashCode() * 2);
        result = result + ((this.photos == null) ? 0 : this.photos.hashCode() * 3);
        result = result + ((this.music == null) ? 0 : this.music.hashCode() * 4);
        result = result + ((this.localmusic == null) ? 0 : this.localmusic.hashCode() * 9);
        result = result + (this.musicType * 8);
        result = result + ((this.headWords == null) ? 0 : this.headWords.hashCode() * 5);
        result = result + ((this.words != null) ? this.words.hashCode() * 6 : 0);
        return result;
    }

    /**
     * When videoTagId has text it is copied onto the album on every read, so the album must
     * already be set by then; with no tag the album is returned unchanged, possibly null.
     */
    public Album getAlbum() {
        if (EmptyCheckUtil.hasText(videoTagId))
            album.videoTagId = videoTagId;
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public TemplateBase getTemplate() {
        return template;
    }

    public void setTemplate(TemplateBase template) {
        this.template = template;
    }

    /**
     * Creates and keeps an empty list on first read, so callers can add to the result; that also
     * shifts mHashCode by 3.
     */
    public List<Photo> getPhotos() {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public MusicConfig getMusic() {
        return music;
    }

    public void setMusic(MusicConfig music) {
        this.music = music;
    }

    public String getHeadWords() {
        return headWords;
    }

    public void setHeadWords(String headWords) {
        this.headWords = headWords;
    }

    /**
     * Same lazy creation as getPhotos; the new empty list adds 6 to mHashCode.
     */
    public List<String> getWords() {
        if (words == null) {
            words = new ArrayList<>();
        }
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }

    public int getMusicType() {
        return musicType;
    }

    public void setMusicType(int musicType) {
        this.musicType = musicType;
    }

    public String getSlideCode() {
        return slideCode;
    }

    public void setSlideCode(String slideCode) {
        this.slideCode = slideCode;
    }

    public LocalMusic getLocalMusic() {
        return localmusic;
    }

    public void setLocalMusic(LocalMusic localmusic) {
        this.localmusic = localmusic;
    }

    public String getBeforeSlideCode() {
        return beforeSlideCode;
    }

    public void setBeforeSlideCode(String beforeSlideCode) {
        this.beforeSlideCode = beforeSlideCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public GpuFilter getFilter() {
        return filter;
    }

    public void setFilter(GpuFilter filter) {
        this.filter = filter;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Integer getTextSize() {
        return textSize;
    }

    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Public and written directly; getAlbum pushes it onto the album whenever it has text.
     */
    public String videoTagId;
}
