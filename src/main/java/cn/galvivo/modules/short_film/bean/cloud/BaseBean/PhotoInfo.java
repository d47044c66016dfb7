package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

/**
 * photo 数据结构
 */

public class PhotoInfo implements BaseBean {
    /**
     * photo 转换后的云端地址
     */
    public String path;
    /**
     * 图片文件的 etag
     */
    public String etag;
    /**
     * 裁剪的矩形区域
     */
    public cn.galvivo.modules.short_film.bean.Rect rect;
    /**
     * 图片的原始地址
     */
    public String originPath;
    /**
     * 图片旋转
     */
    public int rotate;
    /**
     * 图片文件大小 bytes
     */
    public int size;

}
