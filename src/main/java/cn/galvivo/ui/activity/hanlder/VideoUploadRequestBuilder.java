/*
 * Assembles a video upload request from three sources. The cloud ask response supplies the
 * template id and encoding parameters (bit rate, pixel size, profile type). The current
 * ShortFilmJSON held by ShortFilmJSONManager.INS provides the local video path and hd flag, and
 * CloudVideoInfo contributes user_data. Each call builds a fresh request.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.modules.short_film.bean.CloudVideoInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.ormlite.bean.VideoCouldAskResponse;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;

public class VideoUploadRequestBuilder {

    private VideoCouldAskResponse response;
    private CloudVideoInfo cloudVideoInfo;

    public VideoUploadRequestBuilder(VideoCouldAskResponse response, CloudVideoInfo cloudVideoInfo) {
        this.response = response;
        this.cloudVideoInfo = cloudVideoInfo;
    }

    public VideoSrcUploadRequest buildUploadRequest() {
        VideoSrcUploadRequest uploadRequest = new VideoSrcUploadRequest();
        uploadRequest.mp4_path = ShortFilmJSONManager.INS.getShortFilmJSON().videoPath;
        // The nested MP4Info must exist before the lines below write into its fields.
        uploadRequest.mp4_info = new VideoSrcUploadRequest.MP4Info();

        uploadRequest.temp_id = response.temp_id;
        uploadRequest.mp4_info.hd = ShortFilmJSONManager.INS.getShortFilmJSON().hd;
        uploadRequest.mp4_info.bit_rate = response.bit_rate;
        uploadRequest.mp4_info.width_pixel = response.width_pixel;
        uploadRequest.mp4_info.height_pixel = response.height_pixel;
        uploadRequest.mp4_info.profile_type = response.profile_type;
        uploadRequest.user_data = cloudVideoInfo.user_data;

        return uploadRequest;

    }

}
