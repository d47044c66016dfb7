/*
 * Response bean for the video job request, holding the cloud decision with its code and message, a
 * CDN URL, output size, bit rate, profile and per-item checks.
 */
package cn.galvivo.ormlite.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.util.DeviceProfileUtil;

import java.util.Map;

public class VideoCouldAskResponse implements BaseBean {
    /**
     * Both check maps go from a String key to a TransInfo giving the path, crop and convert flags
     * and bit rate for that item.
     */
    public Map<String, TransInfo> audio_check;
    public Map<String, TransInfo> source_check;
    public boolean cloud;
    public String cloud_code;
    public String cloud_code_msg;
    public String cdn_url;
    public boolean hardware;
    public String temp_id;
    public String position;
    public int width_pixel;
    public int height_pixel;
    public int bit_rate;
    public int profile_type;
    public DeviceProfileUtil.DeviceProfile video_param;

    public static class TransInfo implements BaseBean {
        public String path;
        public boolean is_crop;
        public boolean is_convert;
        public int bit_rate;
    }
}
