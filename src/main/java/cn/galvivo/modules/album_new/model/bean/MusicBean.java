/*
 * Serializable holder for one music track: its name, type, file path, channel count, start and end
 * times, and related text fields.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

public class MusicBean implements BaseBean, Serializable {

    private static final long serialVersionUID = -5500357640073210938L;

    public String musicName;
    public int type;
    //音乐路径
    public String musicPath;
    //声道数
    public int channelCount;
    //开始时间
    public float startTime;
    //结束时间
    public float endTime;
    public String singer;
    public String etag;
    public String musicSubUrl;
    public String krcPath;

}
