/*
 * Content of a custom module: a mask video and a text video, each with its etag, a logo given by
 * path, etag and URL, and a background video.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class CustomDataInfo implements BaseBean {
    public String mask_video;
    public String mask_video_etag;

    public String logo_path;
    public String logo_etag;
    public String logo_url;

    public String text_video;
    public String text_video_etag;
    public BgVideo background_video;

}
