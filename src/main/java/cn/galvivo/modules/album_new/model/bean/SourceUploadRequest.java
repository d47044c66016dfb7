/*
 * Request body for uploading a source video, with a temp id and template, user and MP4 details;
 * the nested response carries an error message and a numeric video state.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;

public class SourceUploadRequest implements BaseBean {

    public static final int VIDEO_STATE_NORMAL = 1; // 正常
    public static final int VIDEO_STATE_FAIL = 2; // 错误
    public static final int VIDEO_STATE_FINISH = 3; // 上传成功

    public String temp_id;
    public CloudAskRequest.TemplateData template_data;
    public CloudAskRequest.UserData user_data;
    public VideoSrcUploadRequest.MP4Info mp4_info;

    public static class SourceUploadResponse implements BaseBean {
        public String temp_id;
        public String error_msg;
        public int video_state;
    }

}
