/*
 * Serializable state for a camera-shot slideshow: the shooting size, recorded clips, background
 * audio, filter, shot video and user details. getRenderSize turns the chosen size into one of the
 * fixed frames in FilmDefaults, and the foreground volume is derived from the sound-track switch
 * rather than stored by a setter. The clip list is created on first read.
 */
package cn.galvivo.cache;

import android.graphics.Rect;

import cn.galvivo.bean.ShootVideo;
import cn.galvivo.consts.ShootSize;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.server.bean.film.ResourceAudio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlideShootCache implements Serializable {
    private ShootSize size;// 拍摄时的尺寸
    private String slideCode;
    private ResourceAudio bgAudio; // 背景音乐
    private List<ShootVideo> shootVideoList;
    private boolean soundTrackClosed = false; // 原声开关
    /**
     * No setter; getFgAudioVolume recomputes and overwrites it from soundTrackClosed on each call.
     */
    private float fgAudioVolume;
    private GpuFilter gpuFilter;
    /**
     * Starts true, so a new cache counts as shooting until setShooting(false).
     */
    private boolean shooting = true;
    private Video shoot;
    private String userName;
    private boolean screened;
    private String choozenTags;

    /**
     * size must be set first, because switching on a null enum throws NullPointerException. hor43
     * and ver43 map to the 480 frames, hor169 and ver169 to the 360 frames, square to the 640
     * frame, and any other value falls back to the portrait 480 frame like ver43. The shared Rect
     * is returned directly, so changing it changes the default for every caller.
     */
    public Rect getRenderSize() {
        Rect renderSize = null;
        switch (size) {
            case hor43:
                renderSize = FilmDefaults.landscape480Frame;
                break;
            case ver43:
                renderSize = FilmDefaults.portrait480Frame;
                break;
            case square:
                renderSize = FilmDefaults.square640Frame;
                break;
            case ver169:
                renderSize = FilmDefaults.portrait360Frame;
                break;
            case hor169:
                renderSize = FilmDefaults.landscape360Frame;
                break;
            default:
                renderSize = FilmDefaults.portrait480Frame;
                break;
        }
        return renderSize;
    }

    public String getSlideCode() {
        return slideCode;
    }

    public void setSlideCode(String slideCode) {
        this.slideCode = slideCode;
    }

    /**
     * Creates and keeps an empty list on first read so clips can be appended to the result.
     */
    public List<ShootVideo> getShootVideoList() {
        if (shootVideoList == null)
            shootVideoList = new ArrayList<ShootVideo>();
        return shootVideoList;
    }

    public void setShootVideoList(List<ShootVideo> shootVideoList) {
        this.shootVideoList = shootVideoList;
    }

    /**
     * Returns 0 when the original sound track is closed and 0.7 otherwise.
     */
    public float getFgAudioVolume() {
        fgAudioVolume = soundTrackClosed ? 0 : 0.7f;
        return fgAudioVolume;
    }

    public boolean isSoundTrackClosed() {
        return soundTrackClosed;
    }

    public void setSoundTrackClosed(boolean soundTrackClosed) {
        this.soundTrackClosed = soundTrackClosed;
    }

    public ResourceAudio getBgAudio() {
        return bgAudio;
    }

    public void setBgAudio(ResourceAudio bgAudio) {
        this.bgAudio = bgAudio;
    }

    public GpuFilter getGpuFilter() {
        return gpuFilter;
    }

    public void setGpuFilter(GpuFilter gpuFilter) {
        this.gpuFilter = gpuFilter;
    }

    public ShootSize getSize() {
        return size;
    }

    public void setSize(ShootSize size) {
        this.size = size;
    }

    public boolean isShooting() {
        return shooting;
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
    }

    public Video getShoot() {
        return shoot;
    }

    public void setShoot(Video shoot) {
        this.shoot = shoot;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isScreened() {
        return screened;
    }

    public void setScreened(boolean screened) {
        this.screened = screened;
    }

    public String getChoozenTags() {
        return choozenTags;
    }

    public void setChoozenTags(String choozenTags) {
        this.choozenTags = choozenTags;
    }
}
