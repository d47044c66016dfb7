/*
 * Serializable result of choosing a song: song id, diamond count and a timestamp.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

public class LiveChooseMusicResponse implements BaseBean, Serializable{

    public String song_id;
    public String diamond_count;
    public long ts; //插歌时间戳
}
