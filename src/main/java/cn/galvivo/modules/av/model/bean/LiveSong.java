/*
 * Song list response: LiveMusic entries plus an error message string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LiveSong implements BaseBean {

    public List<LiveMusic> songs;
    public String error_msg;
}
