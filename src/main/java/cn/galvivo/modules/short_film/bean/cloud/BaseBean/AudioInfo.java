package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;

/**
 * audio 数据结构 (所有导出参数)
 */

public class AudioInfo implements BaseBean {
    /**
     * audio 转换后的云路径
     */
    public String path;
    /**
     * 声音文件的 etag
     */
    public String etag;
    /**
     * 裁剪开始时间，单位毫秒，默认为 0
     */
    public int start;
    /**
     * 裁剪结束时间，单位毫秒
     */
    public int end;
    /**
     * 时间长度，没有特殊的格式要求，是一个总的时间长度。
     */
    public int duration;
    /**
     * 准备使用的比特率，单位 kbps
     */
    public int bit_rate;
    /**
     * 歌词地址
     */
    public String lyrics_path;
    /**
     * 字幕类型, N: NORMAL, O: ONE LINE COLOR, D: DOUBLE COLOR
     */
    public String lyrics_type;
    /**
     * 上一个分享的audio 对象 个数
     */
    public int offset;
    /**
     * 炫动定义的 local 代表本地
     */
    public boolean local;
    /**
     * 炫动定义的 type cloud 代表云端
     */
    public String type = "cloud";
    public String krc_path;
    /**
     * 云存储兼容标识,补充获取云 code 文件
     */
    public String convertEtag;
    public float size;
    /**
     * Holds a full TextFontBean.Font, download state included, rather than the path, etag and
     * cloud_code of a FontInfo.
     */
    public TextFontBean.Font font;
}
