package cn.galvivo.bean;

import java.util.List;

/**
 * A page of music for music videos.
 */
public class MvMusicListResponse implements BaseBean {
    public List<MusicNetBeanResponse.MusicBean> mv_list;
}
