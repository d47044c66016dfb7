/*
 * Uploads a recorded Video's files in a background AsyncTask, then publishes it to the server,
 * reporting progress and results to a SlideCallback. The storage value decides the file list.
 * "qvod" gives one UploadVideoFile carrying both paths, an empty value or "qiniu" gives separate
 * video and cover files, and any other value gives an empty list. After
 * ServerApi.requestUploadSigns succeeds, each file is handed to CloudAdapter. The first file's
 * progress maps to 0–90, publishing reports 95, and then onResult and onSlideSelected follow.
 */
package cn.galvivo.modules.shoot.capture;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.UploadVideoFile;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.shoot.callback.SlideCallback;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.UploadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 云上传控制， 发布进度控制
 */
public class VideoUploader extends Base{
    private static final String TAG = "e";
    private SlideCallback listener;

    public VideoUploader(SlideCallback listener) {
        this.listener = listener;
    }

    // 上传视频到corresponding path
    public void uploadVideo(final Video video,final boolean isQuickShare) {

        // 创建一个异步的上传
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                // Records which branch built the list, because the finish handler treats the
                // single qvod file differently.
                boolean qvod = false;
                List<UploadFile> fileList = new ArrayList<>();
                if (!TextUtils.isEmpty(video.getStorage()) && !video.getStorage().equals(UploadFile.TERMINAL.qiniu.name())) {
                    if (video.getStorage().equals(UploadFile.TERMINAL.qvod.name())) {
                        UploadVideoFile file = new UploadVideoFile();
                        file.path = video.getMp4Path();
                        file.logoPath = video.getLogoPath();
                        file.terminal = UploadFile.TERMINAL.qvod;
                        fileList.add(file);
                        qvod = true;
                    }
                } else {
                    fileList.add(new UploadFile(MyApplication.getResString(R.string.video), video.getMp4Path(), UploadActivity.FILE_TYPE.sp));
                    fileList.add(new UploadFile(MyApplication.getResString(R.string.cover_photo), video.getLogoPath(), UploadActivity.FILE_TYPE.fmtp));
                }

                // 获取该视频上传的信息，如果request network 没有问题的话
                if(ServerApi.requestUploadSigns(fileList)) {
                    // 然后每一个都upload
                    for (final UploadFile file: fileList) {
                        // qvod is assigned twice, so it is not effectively final; this copy lets
                        // the anonymous listener read it.
                        final boolean qv = qvod;
                        CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {  // 每次开始上传
                                // indexOf compares with equals, so only the first file in the list
                                // triggers onLoaded and progress updates.
                                if(fileList.indexOf(file) == 0 && VideoUploader.this.listener != null)
                                    VideoUploader.this.listener.onLoaded();
                            }
                            // 上传结束
                            @Override
                            public void onFinish(boolean success) {
                                // Both events are reported for every finished file, whether or not
                                // it succeeded, and onResult(success) runs before any publishing.
                                ColorvEvent.report(101600, ColorvEvent.EVENT_SHOOT_MAKE.values().length, ColorvEvent.EVENT_SHOOT_MAKE.upload_shoot_success.ordinal());

                                ColorvEvent.report(101700, ColorvEvent.EVENT_SHOOT_MAKE_IMPORT.values().length, ColorvEvent.EVENT_SHOOT_MAKE_IMPORT.upload_shoot_success.ordinal());
                                if(VideoUploader.this.listener != null) {
                                    VideoUploader.this.listener.onResult(success, true, "");
                                }

                                // For a qvod list, the single file at index 0 stores the returned
                                // URLs and file id and then publishes. For a two-file list, the
                                // video at index 0 does nothing here, and the cover at index 1
                                // marks the video uploaded and publishes.
                                if(success){
                                    if(fileList.indexOf(file) == 0){
                                        if(qv){ // qvod
                                            video.setMp4Url(((UploadVideoFile)file).mp4Url);
                                            video.setLogoUrl(((UploadVideoFile)file).logoUrl);
                                            video.setMp4FileId(((UploadVideoFile)file).fileId);
                                            video.setUploaded(true);
                                            VideoDao.getInstance().createOrUpdate(video);
                                            if (isQuickShare) {
                                                publishVideo(video);
                                            } else {
                                                publishVideoQuietly(video);
                                            }
                                        }
                                    }else{
                                        video.setUploaded(true);
                                        VideoDao.getInstance().createOrUpdate(video);
                                        if (isQuickShare) {
                                            publishVideo(video);
                                        } else {
                                            publishVideoQuietly(video);
                                        }
                                    }
                                }
                            }
                            // 上传的过程中
                            @Override
                            public void onProgress(int progress) {
                                if(fileList.indexOf(file) == 0 && VideoUploader.this.listener != null)
                                    VideoUploader.this.listener.onPositionSelected((int) (0.9*progress));
                            }
                            @Override
                            public void onError(String errorMsg){}
                        });
                    }
                }else {
                    // 上传错误
                    if(VideoUploader.this.listener != null) {
                        VideoUploader.this.listener.onResult(false, true, "");
                    }
                }
                return null;
            }
        }.execute();
    }

    // uploaded the video
    public void publishVideo(Video mySlide){
        // Runs the push request on the calling thread. The listener is checked only after the
        // request, so the push happens even with no listener.
        try {
            if (ServerApi.pushVideoWithAction(mySlide, "push")) {
                if (listener == null) return;
                listener.onPositionSelected(95);
                listener.onResult(true, true, "");
                onSlideCreated(mySlide);
            } else {
                if (listener == null) return;
                listener.onResult(false, true, "");
            }
        }catch (ServerInterfaceException e){
            if (listener == null) return;
            listener.onResult(false, true, e.getMsg());
        }
    }

    public void publishVideoQuietly(Video video) {
        // Unlike publishVideo, this returns before any request when there is no listener.
        if(listener == null) return;
        try {
            if (ServerApi.pushVideoWithAction(video, "push")) { // 压制上传到服务器
                listener.onPositionSelected(95);
                listener.onResult(true, true, "");
                onSlideCreated(video);
            } else {
                listener.onResult(false, true, "");
            }
        }catch (ServerInterfaceException e){
            listener.onResult(false, true, e.getMsg());
        }

    }

    /**
     * Receives the Video as a Slide and forwards it to the listener.
     */
    private void onSlideCreated(Slide slide) {
        if (listener != null) {
            listener.onSlideSelected(slide);
        }
    }
}
