package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class PhotoDataInfo implements BaseBean {
    /**
     * Photos stay in list order, and each carries its own crop rect and rotation.
     */
    public List<PhotoInfo> photos;
    /**
     * 生效参数 模块的LOGO 名称
     */
    public String logo_path;

    /**
     * 生效参数 模块的LOGO etag
     */
    public String logo_etag;
    /**
     * 生效参数 模块的LOGO 云端地址
     */
    public String logo_url;

    /**
     * 生效参数 模块背景视频
     */
    public BgVideo background_video;

    /**
     * 生效参数 模块的字幕
     */
    public BiliTextInfo text;

    /**
     * 生效参数 滤镜效果
     */
    public String filter;

}
