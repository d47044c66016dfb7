/*
 * Bundles user data, template data, MP4 info and a temporary file id for uploading a story video,
 * and nests the response type that reports render state and errors.
 */
package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.bean.VideoCouldAskRequest;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;

/**
 * 秀一秀上传视频 请求bean
 */

public class StorySourceUploadRequest implements BaseBean {

    /**
     * These three values match the video_state codes returned in SourceUploadResponse.
     */
    public static final int VIDEO_STATE_NORMAL = 1;    //正常
    public static final int VIDEO_STATE_FAIL = 2;      //渲染失败
    public static final int VIDEO_STATE_FINISH = 3;    //渲染完成

    public VideoCouldAskRequest.UserData user_data;
    public VideoCouldAskRequest.Template template_data;
    public VideoSrcUploadRequest.MP4Info mp4_info;
    public String temp_id;

    //--------service返回
    public static class SourceUploadResponse implements BaseBean {

       //错误描述信息
        public String error_msg;

        //1正常，2渲染失败，3渲染完成
        public int video_state;

       //文件临时id
        public String temp_id;
    }
}
