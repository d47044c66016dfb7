/*
 * Describes one audio track (name, singer, category, length, trim points, remote URLs, and local
 * lyric and crop files) and turns it into a MusicNetBeanResponse.MusicBean for the music layer.
 * Some getters fill in a default the first time they are read and store it in the field: start
 * becomes 0, end becomes length, and the start scenario order becomes START_SCENARIO_NOT_CHOOSE.
 * resourceAudioTransMusicBean reads the fields directly rather than through those getters, so the
 * bean only gets the values stored at the moment of the call.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.ormlite.dao.LrcInfo;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import java.io.Serializable;

public class ResourceAudio extends ResourceFile implements ListItem, Serializable{

    /**
     * Stored by getStartScenarioOrder when no order has been assigned, so callers never see null
     * there.
     */
    public static final int START_SCENARIO_NOT_CHOOSE = -1;
    private static final long serialVersionUID = 5144751721562130407L;

    public static final String RECOMMEND = "推荐";
    public static final String RECORD = "历史歌曲";

    private String name;
    private String singer;
    private String catId;
    private Integer length;
    /**
     * Defaults to 3 and is copied unchanged into MusicBean.type.
     */
    private int type = 3;
    private String seq;
    private Float startTime = 0f;
    /**
     * An end of 0 means not set: getEnd then replaces it with length.
     */
    private Float endTime = 0f;
    public String audio_url;   // 音频地址
    public String krc_url;   // 解析后地址
    public String id ;
    public String code;

    public String lrcUrl; // 歌词下载地址

    private String lrcPath;
    public String krcPath;

    private String cropPath;
    private String cropEtag;
    private Integer cropSize = 0;

    public boolean defaultMusic;

    private String cate;

    private Boolean withLrc;

    private Integer startScenarioOrder;

    private Integer playLengthInMs;

    public String place;

    public Boolean getWithLrc(){
        return withLrc;
    }

    public void setWithLrc(Boolean b){
        withLrc = b;
    }


    public String getLrcPath() {
        return lrcPath;
    }

    public void setLrcPath(String lrcPath) {
        this.lrcPath = lrcPath;
    }

    public LrcInfo getLrcInfo() {
        return lrcInfo;
    }

    public void setLrcInfo(LrcInfo lrcInfo) {
        this.lrcInfo = lrcInfo;
    }

    private LrcInfo lrcInfo;

    public LyricsInfo lyricsInfo;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }



    public int getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Replaces a null start with 0 and keeps it, so later reads and the MusicBean conversion both
     * see 0.
     */
    public Float getStart() {
        if(startTime == null){
            startTime = 0f;
        }
        return startTime;
    }

    public void setStart(Float start) {
        this.startTime = start;
    }

    /**
     * Example: with length 180 and endTime 0, this stores 180.0 in endTime and returns it. Because
     * the value is stored, a later change to length does not move an end that was filled in this
     * way.
     */
    public Float getEnd() {
        if(endTime == null || endTime.floatValue() == 0){
            endTime = length.floatValue();
        }
        return endTime;
    }

    public void setEnd(Float end) {
        this.endTime = end;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public String getCropEtag() {
        return cropEtag;
    }

    public void setCropEtag(String cropEtag) {
        this.cropEtag = cropEtag;
    }

    public Integer getCropSize() {
        return cropSize;
    }

    public void setCropSize(Integer cropSize) {
        this.cropSize = cropSize;
    }

    /**
     * On first read a null order becomes -1 and stays in the field.
     */
    public Integer getStartScenarioOrder() {
        if (startScenarioOrder == null) {
            startScenarioOrder = START_SCENARIO_NOT_CHOOSE;
        }
        return startScenarioOrder;
    }

    public void setStartScenarioOrder(Integer startScenarioOrder) {
        this.startScenarioOrder = startScenarioOrder;
    }

    public Integer getPlayLengthInMs() {
        return playLengthInMs;
    }

    public void setPlayLengthInMs(Integer playLengthInMs) {
        this.playLengthInMs = playLengthInMs;
    }

    public ResourceAudio(){

    }


    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    /**
     * Copies the identity, URL and path fields one to one, and audio_path comes from the inherited
     * getPath. length, startTime and endTime are copied only when non-null, so otherwise the bean
     * keeps its own defaults. start and end are cut down by intValue, so 12.7 becomes 12. An end
     * that getEnd never filled is passed on as 0.
     */
    public MusicNetBeanResponse.MusicBean resourceAudioTransMusicBean() {
        MusicNetBeanResponse.MusicBean musicBean = new MusicNetBeanResponse.MusicBean();
        musicBean.id = id;
        musicBean.name = name;
        musicBean.artist = singer;
        if (length != null) {
            musicBean.duration = length;
        }
        musicBean.type = type;
        if (startTime != null) {
            musicBean.start = startTime.intValue();
        }
        if (endTime != null) {
            musicBean.end = endTime.intValue();
        }
        musicBean.audio_path = getPath();
        musicBean.krc_path = krcPath;
        musicBean.lrc_url = lrcUrl;
        musicBean.lrc_path = lrcPath;
        musicBean.audio_url = audio_url;
        musicBean.krc_url = krc_url;
        musicBean.code = code;
        musicBean.place = place;
        return musicBean;
    }

}
