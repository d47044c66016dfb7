/*
 * Runs one cloud render job for the current short film in stages: it builds the request from the
 * draft, asks the server which audio and source files it lacks, converts or trims those files
 * locally, uploads them, submits the source request and then polls the returned temp_id until the
 * job succeeds or fails. cloudVideoInfo is patched in place at each stage: local paths first, then
 * cloud paths, which the request builder reads last. Work moves between threads: a background
 * thread reads the draft, the ask request is sent from the main handler, a worker thread converts
 * and uploads, submitSourceRequest runs on the main thread, and a Timer thread polls. progress,
 * cancelled and the callback are shared by all of these. setCallback has to come before start for
 * any event to arrive, and cancelUpload stops every later stage through the cancelled flag.
 */
package cn.galvivo.ui.activity.hanlder;

import android.os.Build;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.AudioConverter;
import cn.galvivo.modules.album_new.transcode.VideoTranscoder;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.short_film.bean.CloudVideoInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.AudioInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.VideoInfo;
import cn.galvivo.modules.short_film.bean.cloud.CustomScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.HeadScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.PhotoScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.ScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.TextScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.VideoScenariosInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.bean.VideoCouldAskResponse;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 上传工具类，该类负责合成后的任务发送
 * 步骤:
 * 1.询问云端缺少资源集合
 * 2.转码
 * 3.上传
 * 4.提交更新源请求
 * 5.轮询获取temp_id状态
 */

public class CloudVideoUploader {

    /**
     * Base value of the overall 0 to 100 progress. The upload and polling stages add a temporary
     * delta, report it and subtract it again, so the field keeps the stage base (25 + 25*i/count
     * during upload, 50 during polling).
     */
    private int progress;
    /**
     * Set only by cancelUpload and never cleared in this class, so an uploader cannot be restarted
     * after a cancel. It is volatile because the caller, the worker thread, the main thread and
     * the Timer thread all read it. Each stage, reportProgress and notifyFailure return silently
     * once it is true.
     */
    private volatile boolean cancelled;
    /**
     * Created by pollVideoState and set back to null by stopPolling; the polling task reads it to
     * tell whether polling has been stopped.
     */
    private Timer timer;
    /**
     * Filled from the source upload reply. Polling queries this id, and cancelUpload sends the
     * server cancel only once it is non-empty.
     */
    private String tempId;
    /**
     * Taken from the ask reply when the server accepts the job, and passed to
     * requestUploadSignsWithPosition before any file is written.
     */
    private String cloudPosition;
    private UploadCallback callback;
    /**
     * Set when the upload sign request fails, and otherwise by each file's onFinish, so it holds
     * the most recent result. The upload loop checks it before starting each file.
     */
    private boolean uploadFailed;
    private VideoCouldAskResponse askResponse;

    /**
     * Request body built in start. The apply and transcode steps write local paths into it,
     * uploadResponseFiles replaces them with cloud paths, and VideoUploadRequestBuilder reads the
     * result.
     */
    private CloudVideoInfo cloudVideoInfo;

    /**
     * Entry point, with no guard against a second call. Reading the draft happens off the main
     * thread, and the ask request is then posted to the main handler.
     */
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every field set below is written into the object returned by
                // getCloudVideoParams, and the later stages keep modifying that same instance.
                cloudVideoInfo = ShortFilmJSONManager.INS.getCloudVideoParams();
                cloudVideoInfo.mp4_duration = ShortFilmJSONManager.INS.getVideoDuration();
                cloudVideoInfo.hd = ShortFilmJSONManager.INS.getShortFilmJSON().hd;
                // render_version carries AppConfig.sessionPort converted to its decimal string.
                cloudVideoInfo.render_version = String.valueOf(AppConfig.sessionPort);
                cloudVideoInfo.name = Build.MANUFACTURER;
                cloudVideoInfo.device_type = Build.MODEL;
                cloudVideoInfo.os = "android" + Build.VERSION.RELEASE;
                cloudVideoInfo.app_version = AppInfoUtil.getVersionName();

                //主线程发起询问请求
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Resets progress to 0 so a run always starts from the beginning.
                        // reportProgress posts this value, so onProgress(0) arrives on a later
                        // pass of the main loop.
                        progress = 0;
                        reportProgress(progress);
                        RetrofitManager.getInstance().getApi().askCloudVideo(cloudVideoInfo).enqueue(new Callback<BaseResponse<VideoCouldAskResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<VideoCouldAskResponse>> call,
                                                   Response<BaseResponse<VideoCouldAskResponse>> response) {
                                // Acceptance needs a body, state 200 and non-null data. Retrofit
                                // gives a null body for non-2xx HTTP replies, so those end in
                                // notifyFailure as well.
                                if(response.body() != null && response.body().state == 200 && response.body().data != null){
                                    askResponse = response.body().data;
                                    //询问结果回调给外面处理
                                    if(callback != null){
                                        // The caller sees the ask result before the cloud flag is
                                        // checked, so onCheckResult also fires for a job the
                                        // server refuses, just before onError.
                                        callback.onCheckResult(askResponse);
                                    }

                                    // cloud false means the server will not take the job, which is
                                    // reported the same way as a failed request.
                                    if(askResponse.cloud) {
                                        // The position has to be stored before handleCheckResult,
                                        // because the upload stage reads cloudPosition when it
                                        // requests signs.
                                        cloudPosition = askResponse.position;
                                        //询问返回后台接受任务
                                        handleCheckResult(askResponse);
                                    }else {
                                        //发送失败通知
                                        notifyFailure();
                                    }
                                }else {
                                    //发送失败消息通知
                                    notifyFailure();
                                }
                            }

                            // Network or conversion errors on the ask call take the same failure
                            // path as a refused job.
                            @Override
                            public void onFailure(Call<BaseResponse<VideoCouldAskResponse>> call, Throwable t) {
                                //发送失败通知
                                notifyFailure();
                            }
                        });
                    }
                });

            }
        }).start();
    }

    /**
     * 写入真实音乐路径
     * @param etag
     * @param path
     */
    private void applyAudioPath(String etag,String path) {
        // Does nothing before start has filled cloudVideoInfo, or when it has no user_data.
        if(cloudVideoInfo == null || cloudVideoInfo.user_data == null){
            return;
        }

        // The mv entry is checked separately from audios. Both are matched, and every matching
        // entry gets the path: there is no early exit on the first match.
        if(cloudVideoInfo.user_data.mv != null) {
            if(etag.equals(cloudVideoInfo.user_data.mv.etag)){
                cloudVideoInfo.user_data.mv.path = path;
            }
        }

        // The etag is the receiver of equals, so an audio entry whose own etag is null never
        // matches and never throws.
        if(cloudVideoInfo.user_data.audios != null){
            for(AudioInfo ainfo : cloudVideoInfo.user_data.audios){
                if(etag.equals(ainfo.etag)){
                    ainfo.path = path;
                }
            }
        }
    }

    /**
     * 根据etag找到对应Audio对象
     * @param etag
     * @return
     */
    private AudioInfo findAudioInfo(String etag){
        // Returns the first entry in user_data.audios whose etag matches. The mv entry is not
        // searched, so an etag that belongs only to mv gives null, and the conversion loop then
        // skips that key.
        if(cloudVideoInfo == null || cloudVideoInfo.user_data == null){
            return null;
        }
        // A null audios list gives null, the same result as no match.
        if(cloudVideoInfo.user_data.audios != null){
            for(AudioInfo ainfo : cloudVideoInfo.user_data.audios){
                if(etag.equals(ainfo.etag)){
                    return ainfo;
                }
            }
        }
        return null;
    }

    /**
     * 根据etag找到对应scenario对象并写入
     * @param etag
     * @param path
     */
    private void applyScenarioPath(String etag, String path){
        // Writes the path into every field of every scenario whose etag matches: conf, background
        // video, photos, video data, and the custom mask and text videos. Scenarios of any other
        // subclass are passed over.
        if(cloudVideoInfo == null || cloudVideoInfo.user_data == null || cloudVideoInfo.user_data.scenarios == null){
            return;
        }

        // The loop does not stop at the first match, so the same etag used in two scenarios gets
        // the path in both.
        for(ScenariosInfo base : cloudVideoInfo.user_data.scenarios){
            if(base instanceof HeadScenariosInfo){
                HeadScenariosInfo head = (HeadScenariosInfo)base;
                if(head.conf != null && etag.equals(head.conf.etag)){
                    head.conf.path = path;
                }
                if(head.data != null){
                    if(head.data.background_video != null && etag.equals(head.data.background_video.etag)){
                        head.data.background_video.path = path;
                    }
                }
            }else if(base instanceof PhotoScenariosInfo){
                PhotoScenariosInfo photo = (PhotoScenariosInfo)base;
                if(photo.conf != null && etag.equals(photo.conf.etag)){
                    photo.conf.path = path;
                }
                if(photo.data != null){
                    if(photo.data.background_video != null && etag.equals(photo.data.background_video.etag)){
                        photo.data.background_video.path = path;
                    }
                    if(photo.data.photos != null){
                        for(PhotoInfo info : photo.data.photos){
                            if(etag.equals(info.etag)){
                                info.path = path;
                            }
                        }
                    }
                }
            }else if(base instanceof VideoScenariosInfo){
                VideoScenariosInfo video = (VideoScenariosInfo) base;
                if(video.conf != null && etag.equals(video.conf.etag)){
                    video.conf.path = path;
                }
                if(video.data != null && etag.equals(video.data.etag)){
                    video.data.path = path;
                }
            }else if(base instanceof TextScenariosInfo){
                TextScenariosInfo text = (TextScenariosInfo) base;
                if(text.conf != null && etag.equals(text.conf.etag)){
                    text.conf.path = path;
                }
                if(text.data != null){
                    if(text.data.background_video != null && etag.equals(text.data.background_video.etag)){
                        text.data.background_video.path = path;
                    }
                }
            }else if(base instanceof  CustomScenariosInfo){
                CustomScenariosInfo custom = (CustomScenariosInfo) base;
                if(custom.conf != null && etag.equals(custom.conf.etag)){
                    custom.conf.path = path;
                }
                if(custom.data != null){
                    if(custom.data.background_video != null && etag.equals(custom.data.background_video.etag)){
                        custom.data.background_video.path = path;
                    }
                    // The custom mask and text videos keep their etag in a separate field and
                    // their path in a plain String field, so they are matched by those etag fields
                    // rather than by a nested object.
                    if(etag.equals(custom.data.mask_video_etag)){
                        custom.data.mask_video = path;
                    }
                    if(etag.equals(custom.data.text_video_etag)){
                        custom.data.text_video = path;
                    }
                }
            }
        }
    }
    /**
     * 根据etag找到对应对象
     * @param etag
     * @return
     */
    private Object findSourceObject(String etag){
        // Unlike applyScenarioPath, this looks only at media the transcoder can process:
        // background videos and video scenario data. It returns the first match, which is a
        // BgVideo or the video scenario's data. conf, photos and mask or text videos are never
        // returned, so their keys get no local transcoding.
        if(cloudVideoInfo == null || cloudVideoInfo.user_data == null || cloudVideoInfo.user_data.scenarios == null){
            return null;
        }

        for(ScenariosInfo base : cloudVideoInfo.user_data.scenarios){
            if(base instanceof HeadScenariosInfo){
                HeadScenariosInfo head = (HeadScenariosInfo)base;
                if(head.data != null){
                    if(head.data.background_video != null && etag.equals(head.data.background_video.etag)){
                        return head.data.background_video;
                    }
                }
            }else if(base instanceof PhotoScenariosInfo){
                PhotoScenariosInfo photo = (PhotoScenariosInfo)base;
                if(photo.data != null){
                    if(photo.data.background_video != null && etag.equals(photo.data.background_video.etag)){
                        return photo.data.background_video;
                    }
                }
            }else if(base instanceof VideoScenariosInfo){
                VideoScenariosInfo video = (VideoScenariosInfo) base;
                if(video.data != null && etag.equals(video.data.etag)){
                    return video.data;
                }
            }else if(base instanceof TextScenariosInfo){
                TextScenariosInfo text = (TextScenariosInfo) base;
                if(text.data != null){
                    if(text.data.background_video != null && etag.equals(text.data.background_video.etag)){
                        return text.data.background_video;
                    }
                }
            }else if(base instanceof  CustomScenariosInfo){
                CustomScenariosInfo custom = (CustomScenariosInfo) base;
                if(custom.data != null){
                    if(custom.data.background_video != null && etag.equals(custom.data.background_video.etag)){
                        return custom.data.background_video;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 解析用户询问返回结果
     * @param response 询问返回结果
     */
    private void handleCheckResult(final VideoCouldAskResponse response) {
        // Called only from the ask reply callback. A cancel that arrived while the request was in
        // flight stops here, before any path is written.
        if(cancelled){
            return;
        }

        //1.没有缺少素材
        if((response.audio_check == null || response.audio_check.size() == 0)
                && (response.source_check == null || response.source_check.size() == 0)){
            //提交更新源请求
            submitSourceRequest(response);
        }else {
            //2.有缺少素材
            //2.1 提前为已经返回path的素材写入path
            //遍历audio_check和souce_check对于返回path的移除并填入

            //写真实路径
            if(response.audio_check != null && response.audio_check.size() > 0){
                // Entries for which the server already returned a path get that path written into
                // cloudVideoInfo and are removed through the iterator, which avoids a
                // ConcurrentModificationException. The response object itself is trimmed, so the
                // later stages and VideoUploadRequestBuilder only see keys the client still has to
                // supply.
                Map<String, VideoCouldAskResponse.TransInfo> audioMap = response.audio_check;
                Iterator<String> it = audioMap.keySet().iterator();
                while(it.hasNext()){
                    String key = it.next();
                    VideoCouldAskResponse.TransInfo info = audioMap.get(key);
                    // The key is the etag to match. An entry with a null info or a path that
                    // CollectionUtil reports as empty stays in the map for conversion or upload.
                    if(info != null && CollectionUtil.isNotEmpty(info.path)){
                        it.remove();
                        applyAudioPath(key,info.path);
                    }
                }
            }
            if(response.source_check != null && response.source_check.size() > 0){
                Map<String, VideoCouldAskResponse.TransInfo> sourcesMap = response.source_check;
                Iterator<String> it = sourcesMap.keySet().iterator();
                while(it.hasNext()){
                    String key = it.next();
                    VideoCouldAskResponse.TransInfo info = sourcesMap.get(key);
                    // Same trimming for source files. These paths can land in any scenario field
                    // that applyScenarioPath matches, including conf and photos.
                    if(info != null && CollectionUtil.isNotEmpty(info.path)){
                        it.remove();
                        applyScenarioPath(key,info.path);
                    }
                }
            }
            // Checked once more before the worker thread starts, so a cancel during the trimming
            // above starts no conversion.
            if(cancelled){
                return;
            }

            //处理本地剩余待转码音频
            //处理本地剩余待转码视频
            //本地视频裁切
            new Thread(new Runnable() {
                // Records whether the most recent audio conversion threw. The first failure stops
                // the audio loop, skips video transcoding and ends in notifyFailure instead of an
                // upload.
                private boolean audioFailed;
                // Written by the transcoder listener and polled by this worker, hence volatile. It
                // is reset to false before each source is transcoded.
                private volatile boolean transcodeDone;

                @Override
                public void run() {
                    //2.2 再请求音频资源转码
                    Map<String, VideoCouldAskResponse.TransInfo> audioMap = response.audio_check;
                    if(audioMap != null && audioMap.size() > 0){
                        Iterator<String> it = audioMap.keySet().iterator();
                        // A cancel stops the loop between files, but not in the middle of a
                        // conversion.
                        while(it.hasNext() && !cancelled){
                            String key = it.next();
                            final VideoCouldAskResponse.TransInfo info = audioMap.get(key);
                            if(info != null){
                                // Entries without is_convert are left as they are and are later
                                // uploaded from their current path.
                                if(info.is_convert){
                                    //音频转码
                                    String targetPath = AppConfig.rootDir + System.currentTimeMillis() + ".aac";
                                    //音频转码,同步
                                    AudioInfo ainfo = findAudioInfo(key);
                                    // An etag with no audio entry, for example one used only by
                                    // mv, is skipped without changing audioFailed.
                                    if(ainfo != null){
                                        boolean result = false;
                                        try {
                                            // The stored path goes through
                                            // DraftPathUtil.toAbsolutePath, while the new
                                            // targetPath is written back as it is.
                                            new AudioConverter().convert(DraftPathUtil.toAbsolutePath(ainfo.path),targetPath);
                                            result = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // result stays false only when convert throws, so a
                                        // conversion that returns normally counts as a success.
                                        audioFailed = !result ;
                                        if(audioFailed){
                                            break;
                                        }else {
                                            // From here on the entry points at the converted file.
                                            // Its MD5 becomes convertEtag, which the upload stage
                                            // uses for the cloud name instead of the original
                                            // etag.
                                            ainfo.path = targetPath;
                                            ainfo.convertEtag = Md5Util.fileMd5(targetPath);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(cancelled){
                        return;
                    }
                    //更新进度
                    progress = 10;
                    reportProgress(progress);


                    if(!audioFailed){//音频转码未失败
                        //2.3 再请求视频转码(包含裁剪)
                        Map<String,VideoCouldAskResponse.TransInfo> sourcesMap = response.source_check;
                        if(sourcesMap != null && sourcesMap.size() > 0){
                            Iterator<String> it = sourcesMap.keySet().iterator();
                            while(it.hasNext() && !cancelled){
                                String key = it.next();
                                final VideoCouldAskResponse.TransInfo info = sourcesMap.get(key);
                                // Keys that findSourceObject cannot map to a BgVideo or VideoInfo
                                // (conf, photos, mask or text video) are not transcoded. Their
                                // files are uploaded from the current path if the upload stage
                                // matches them.
                                final Object targetObj = findSourceObject(key);
                                if(info != null && targetObj != null){
                                    // Conversion with cropping trims the source to its start and
                                    // end bounds. Conversion alone, below, passes 0 and 0 and
                                    // keeps the object's bounds as they are.
                                    if(info.is_convert && info.is_crop){
                                        //需要转码和剪切
                                        //需要本地视频裁切
                                        transcodeDone = false;
                                        final String targetPath = AppConfig.rootDir + System.currentTimeMillis() + ".mp4";
                                        // findSourceObject returns either a BgVideo or a
                                        // VideoInfo, so exactly one of these two is non-null for a
                                        // found key.
                                        final VideoInfo vinfo = targetObj instanceof VideoInfo ? (VideoInfo)targetObj : null;
                                        final BgVideo binfo = targetObj instanceof BgVideo ? (BgVideo) targetObj : null;
                                        String srcPath = null;
                                        if(vinfo != null){
                                            srcPath = vinfo.path;
                                        }
                                        if(binfo != null){
                                            srcPath = binfo.path;
                                        }
                                        // The trim window is taken from whichever object was
                                        // found, and the bit rate comes from the server's
                                        // TransInfo.
                                        VideoTranscoder transcoder = new VideoTranscoder(srcPath,
                                                targetPath,
                                                vinfo == null ? binfo.start : vinfo.start,
                                                vinfo == null ? binfo.end : vinfo.end,
                                                info.bit_rate);
                                        transcoder.fullScreen = true;
                                        //本地视频转码,异步
                                        transcoder.setListener(new VideoTranscoder.TranscodeListener() {
                                            @Override
                                            public void onFinished(String destPath) {
                                                transcodeDone = true;
                                                // The output already holds only the trimmed section,
                                                // so the bounds are reset to start 0 and end -1. The
                                                // new file's MD5 becomes convertEtag, which names
                                                // the cloud file.
                                                if(vinfo != null){
                                                    vinfo.path = targetPath;
                                                    vinfo.start = 0;
                                                    vinfo.end = -1;
                                                    vinfo.convertEtag = Md5Util.fileMd5(targetPath);
                                                }
                                                if(binfo != null){
                                                    binfo.path = targetPath;
                                                    binfo.start = 0;
                                                    binfo.end = -1;
                                                    binfo.convertEtag = Md5Util.fileMd5(targetPath);
                                                }
                                            }
                                            @Override
                                            public void onProgress(long cur, long total) {
                                            }
                                        });
                                        // started stays false if start returns false or throws
                                        // IOException. In that case the wait loop below is skipped
                                        // and the object keeps its original path and bounds.
                                        boolean started = false;
                                        try {
                                            started = transcoder.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        //循环直到转码完成为止
                                        // A transcoder that did not start leaves the source as it
                                        // is, as the convert-only wait below does after its
                                        // timeout. A cancel ends the wait too.
                                        while(started && !transcodeDone && !cancelled){
                                            try {
                                                // The wait polls every 300 ms and, unlike the
                                                // conversion-only case, has no timeout; only
                                                // completion or a cancel ends it.
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }else if(info.is_convert){
                                        // Conversion only: the output covers the whole source, so
                                        // the object's start and end are left untouched on finish.
                                        transcodeDone = false;
                                        //只需要转码
                                        final String targetPath = AppConfig.rootDir + System.currentTimeMillis() + ".mp4";
                                        final VideoInfo vinfo = targetObj instanceof VideoInfo ? (VideoInfo)targetObj : null;
                                        final BgVideo binfo = targetObj instanceof BgVideo ? (BgVideo) targetObj : null;
                                        String srcPath = null;
                                        if(vinfo != null){
                                            srcPath = vinfo.path;
                                        }
                                        if(binfo != null){
                                            srcPath = binfo.path;
                                        }
                                        VideoTranscoder transcoder = new VideoTranscoder(srcPath,targetPath,0,0,info.bit_rate);
                                        transcoder.fullScreen = true;
                                        // Cleared when the wait below ends. A transcode finishing
                                        // after its timeout is dropped, so it neither ends the next
                                        // source's wait nor rewrites a path the upload has set.
                                        final boolean[] waiting = {true};
                                        //本地视频转码,异步
                                        transcoder.setListener(new VideoTranscoder.TranscodeListener() {
                                            @Override
                                            public void onFinished(String destPath) {
                                                synchronized (waiting) {
                                                    // A finish that arrives after the timeout leaves
                                                    // transcodeDone and the paths untouched, so the
                                                    // source is uploaded unconverted under its original
                                                    // etag.
                                                    if(!waiting[0]){
                                                        return;
                                                    }
                                                    transcodeDone = true;
                                                    if(vinfo != null){
                                                        vinfo.path = targetPath;
                                                        vinfo.convertEtag = Md5Util.fileMd5(targetPath);
                                                    }
                                                    if(binfo != null){
                                                        binfo.path = targetPath;
                                                        binfo.convertEtag = Md5Util.fileMd5(targetPath);
                                                    }
                                                }
                                            }
                                            @Override
                                            public void onProgress(long cur, long total) {
                                            }
                                        });
                                        // The 10 s limit is measured from before start() and
                                        // checked every 300 ms, so the wait lasts at most about
                                        // 10.3 s. If start throws, transcodeDone never becomes
                                        // true and the loop waits the full 10 s.
                                        long start = System.currentTimeMillis();//记录异步转码耗时制定超时10秒
                                        try {
                                            transcoder.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        while(!transcodeDone && System.currentTimeMillis() - start <= 10000){
                                            //循环等待
                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Clearing the flag under the lock marks the end of this
                                        // source's wait. Any onFinished for it that runs
                                        // afterwards is ignored.
                                        synchronized (waiting) {
                                            waiting[0] = false;
                                        }

                                    }
                                }
                            }

                        }
                    }
                    // A cancel during transcoding returns here, so neither onError nor the upload
                    // follows.
                    if(cancelled){
                        return;
                    }
                    // Progress moves to 25 once transcoding ends. uploadResponseFiles reports 25
                    // again after it has built its list.
                    progress = 25;
                    reportProgress(progress);
                    if(audioFailed){
                        //通知上传失败
                        notifyFailure();
                    }else {
                        //正常上传资源
                        //2.4 收集转码后的路径并上传
                        uploadResponseFiles(response);
                    }
                }

            }).start();

        }
    }

    //进度区间25-50
    private void uploadResponseFiles(VideoCouldAskResponse response) {
        //1.从response中解析出缺少的音频和视频
        //2.从cloudVideoInfo进行对应的写入path
        if(cancelled){
            return;
        }

        // Runs on the conversion worker thread, and its sign request and file writes are called
        // inline there. Only keys still in the trimmed maps are collected, that is, files the
        // server reported as missing without a path.
        List<UploadFile> uploadFiles = new ArrayList<>();
        //解析response集合
        Map<String,VideoCouldAskResponse.TransInfo> audioMap = response.audio_check;
        if(audioMap != null && audioMap.size() > 0){
            for(String key : audioMap.keySet()){
                VideoCouldAskResponse.TransInfo trans = audioMap.get(key);
                // The null checks sit inside the key loop, so with no audio list every key is
                // skipped and nothing is added.
                if(cloudVideoInfo == null || cloudVideoInfo.user_data == null || cloudVideoInfo.user_data.audios == null) continue;
                for(AudioInfo ainfo : cloudVideoInfo.user_data.audios){
                     if(key.equals(ainfo.etag) && trans != null && ainfo != null){
                         // The cloud name comes from convertEtag for a converted file and from the
                         // original etag otherwise. The local path is the entry's current path
                         // (the converted file, or the original). The entry's path is then
                         // replaced with the cloud path so that the request builder sends cloud
                         // paths. Only user_data.audios is matched here; mv is not.
                         if(ainfo.convertEtag != null){
                             //转码
                             String path = MediaPaths.renderAudioPath(ainfo.convertEtag);
                             UploadFile file = new UploadFile(MyApplication.getResString(R.string.music),path, UploadActivity.FILE_TYPE.song);
                             file.setLocalPath(ainfo.path);
                             ainfo.path = path;
                             uploadFiles.add(file);
                         }else {
                             //没有转码
                             String path = MediaPaths.renderAudioPath(ainfo.etag);
                             UploadFile file = new UploadFile(MyApplication.getResString(R.string.music),path, UploadActivity.FILE_TYPE.song);
                             file.setLocalPath(ainfo.path);
                             ainfo.path = path;
                             uploadFiles.add(file);
                         }
                     }
                }
            }
        }

        // Sources follow the same pattern for each scenario type: each matching media field adds
        // one UploadFile whose local path is the current path and whose cloud path comes from
        // MediaPaths, and the field's path then becomes the cloud path.
        Map<String,VideoCouldAskResponse.TransInfo> sourcesMap = response.source_check;
        if(sourcesMap != null && sourcesMap.size() > 0){
            for(String key : sourcesMap.keySet()){
                VideoCouldAskResponse.TransInfo trans = sourcesMap.get(key);
                if(cloudVideoInfo == null || cloudVideoInfo.user_data == null || cloudVideoInfo.user_data.scenarios == null) continue;
                for(ScenariosInfo base : cloudVideoInfo.user_data.scenarios){
                    // For head scenarios only the background video is uploaded; conf is not
                    // matched here.
                    if(base instanceof HeadScenariosInfo){
                        HeadScenariosInfo head = (HeadScenariosInfo)base;
                        if(head.data != null && head.data.background_video != null && key.equals(head.data.background_video.etag)){
                            BgVideo bgVideo = head.data.background_video;
                            //视频
                            UploadFile file = new UploadFile();
                            // showMsg is the label attached to the file: the literal Chinese text
                            // for video here and for picture in the photo branch.
                            file.showMsg = "视频";
                            if(bgVideo.convertEtag != null){
                                //转码
                                file.setLocalPath(bgVideo.path);//设置本地路径
                                file.path = MediaPaths.renderVideoPath(bgVideo.convertEtag);//设置云端路径
                            }else {
                                //没转码
                                file.setLocalPath(bgVideo.path);//设置本地路径
                                file.path = MediaPaths.renderVideoPath(bgVideo.etag);//设置云端路径
                            }

                            bgVideo.path = file.path;
                            uploadFiles.add(file);
                        }
                    }else if(base instanceof PhotoScenariosInfo){
                        PhotoScenariosInfo photo = (PhotoScenariosInfo)base;
                        if(photo.data != null){
                            if(photo.data.background_video != null && key.equals(photo.data.background_video.etag)){
                                BgVideo bgVideo = photo.data.background_video;
                                //视频
                                UploadFile file = new UploadFile();
                                file.showMsg = "视频";
                                if(bgVideo.convertEtag != null){
                                    //转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.convertEtag);//设置云端路径
                                }else {
                                    //没转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.etag);//设置云端路径
                                }

                                bgVideo.path = file.path;
                                uploadFiles.add(file);
                            }
                            // Photos are never transcoded, so their cloud path always comes from
                            // the original etag.
                            if(photo.data.photos != null){
                                for(PhotoInfo info : photo.data.photos){
                                    if(key.equals(info.etag)){
                                        //照片不能转码
                                        UploadFile file = new UploadFile();
                                        file.showMsg = "图片";
                                        //照片
                                        file.setLocalPath(info.path);//设置本地路径
                                        file.path = MediaPaths.renderPhotoPath(info.etag);//设置云端路径
                                        info.path = file.path;

                                        uploadFiles.add(file);
                                    }
                                }
                            }
                        }
                    }else if(base instanceof VideoScenariosInfo){
                        VideoScenariosInfo video = (VideoScenariosInfo) base;
                        // A video scenario's data is matched by its own etag. A trimmed or
                        // converted file carries convertEtag, which picks its cloud name.
                        if(video.data != null && key.equals(video.data.etag)){
                            VideoInfo vinfo = video.data;
                            //视频
                            UploadFile file = new UploadFile();
                            file.showMsg = "视频";
                            if(vinfo.convertEtag != null){
                                //转码
                                file.setLocalPath(vinfo.path);//设置本地路径
                                file.path = MediaPaths.renderVideoPath(vinfo.convertEtag);//设置云端路径
                            }else {
                                //没转码
                                file.setLocalPath(vinfo.path);//设置本地路径
                                file.path = MediaPaths.renderVideoPath(vinfo.etag);//设置云端路径
                            }

                            vinfo.path = file.path;
                            uploadFiles.add(file);
                        }
                    }else if(base instanceof TextScenariosInfo){
                        TextScenariosInfo text = (TextScenariosInfo) base;
                        if(text.data != null){
                            if(text.data.background_video != null && key.equals(text.data.background_video.etag)){
                                BgVideo bgVideo = text.data.background_video;
                                //视频
                                UploadFile file = new UploadFile();
                                file.showMsg = "视频";
                                if(bgVideo.convertEtag != null){
                                    //转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.convertEtag);//设置云端路径
                                }else {
                                    //没转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.etag);//设置云端路径
                                }

                                bgVideo.path = file.path;
                                uploadFiles.add(file);
                            }
                        }
                    }else if(base instanceof  CustomScenariosInfo){
                        CustomScenariosInfo custom = (CustomScenariosInfo) base;
                        // For custom scenarios only the background video is collected; the mask
                        // and text videos are not matched here.
                        if(custom.data != null){
                            if(custom.data.background_video != null && key.equals(custom.data.background_video.etag)){
                                BgVideo bgVideo = custom.data.background_video;
                                //视频
                                UploadFile file = new UploadFile();
                                file.showMsg = "视频";
                                if(bgVideo.convertEtag != null){
                                    //转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.convertEtag);//设置云端路径
                                }else {
                                    //没转码
                                    file.setLocalPath(bgVideo.path);//设置本地路径
                                    file.path = MediaPaths.renderVideoPath(bgVideo.etag);//设置云端路径
                                }
                                bgVideo.path = file.path;
                                uploadFiles.add(file);
                            }
                        }
                    }
                }
            }
        }

        if(cancelled){
            return;
        }

        progress = 25;
        reportProgress(progress);

        // count is the divisor for the 25 to 50 upload band; it is used only when the list is
        // non-empty, so it is never zero there.
        final int count = uploadFiles.size();
        if(CollectionUtil.isNotEmpty(uploadFiles)){
            int i = 0;
            // Signs for the whole batch, using the position from the ask reply, are requested
            // before any file is written. A false result marks failure without writing any file.
            if (ServerApi.requestUploadSignsWithPosition(uploadFiles,cloudPosition)) {
                for (UploadFile file : uploadFiles) {
                    if(uploadFailed || cancelled){
                        break;
                    }
                    // Each file starts at 25 + 25*i/count with integer division. For example, with
                    // count 4 the four files report 25, 31, 37 and 43.
                    progress = 25 + 25*i/count;
                    reportProgress(progress);
                    i++;

                    CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int percent) {
                            //临时叠加当前文件的上传进度后恢复
                            progress += 25*percent/count/100;
                            reportProgress(progress);
                            progress -= 25*percent/count/100;
                        }

                        @Override
                        public void onFinish(boolean success) {
                            // Each finish overwrites the flag. A false value stops the loop before
                            // the next file is started.
                            uploadFailed = !success;
                        }

                        @Override
                        public void onError(String errorMsg) {

                        }
                    });
                }
            }else {
                uploadFailed = true;
            }
        }

        if(cancelled){
            return;
        }

        // submitSourceRequest always runs on the main thread: directly from handleCheckResult when
        // nothing is missing, and through this post after an upload.
        if(!uploadFailed){
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    submitSourceRequest(response);
                }
            });
        }else {
            notifyFailure();
        }
    }

    //进度 50
    private void submitSourceRequest(VideoCouldAskResponse response) {
        // Progress is fixed at 50 from here. The polling stage reports on top of this base and
        // does not change the field.
        if(cancelled){
            return;
        }

        progress = 50;
        reportProgress(progress);

        // The builder reads the trimmed response maps together with cloudVideoInfo, whose local
        // paths have by now been replaced with cloud paths, so every path rewrite has to happen
        // before this point.
        VideoUploadRequestBuilder uploadRequestBuilder = new VideoUploadRequestBuilder(response,cloudVideoInfo);
        VideoSrcUploadRequest sourceaRequest = uploadRequestBuilder.buildUploadRequest();

        if(cancelled){
            // A second cancel check, so a cancel that arrives while the request is being built
            // sends nothing to the server.
            return;
        }

        //异步更新源
        RetrofitManager.getInstance().getApi().uploadVideoSource(sourceaRequest).enqueue(new Callback<BaseResponse<VideoSrcUploadRequest.SourceUploadResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoSrcUploadRequest.SourceUploadResponse>> call,
                                   Response<BaseResponse<VideoSrcUploadRequest.SourceUploadResponse>> response) {
                //更新源校验
                //视频状态失败通知失败
                if(response.body() != null && response.body().state == 200 && response.body().data != null){
                    VideoSrcUploadRequest.SourceUploadResponse tmpResponse = response.body().data;
                    //消息提醒
                    if(CollectionUtil.isNotEmpty(tmpResponse.error_msg)){
                        ToastUtil.showToast(MyApplication.getContext(), tmpResponse.error_msg);
                    }
                    // tempId is stored before video_state is checked, so a later cancelUpload can
                    // cancel the server job even if polling never starts.
                    tempId = tmpResponse.temp_id;
                    // video_state 2 means failure and 1 starts polling. Any other value neither
                    // reports failure nor starts polling.
                    if(tmpResponse.video_state == 2) {
                        //视频状态失败,通知失败
                        notifyFailure();
                        DebugLog.debugTagged( "videocould", "    " + tempId + "   " + "VIDEO_STATE_FAIL");
                    }else if(tmpResponse.video_state == 1){
                        //轮询返回结果给UI Video
                        DebugLog.debugTagged( "videocould", "    " + tempId + "   " + "VIDEO_STATE_NORMAL");
                        pollVideoState();
                    }
                }else {
                    //发送失败通知
                    notifyFailure();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoSrcUploadRequest.SourceUploadResponse>> call, Throwable t) {
                //更新源失败,通知上级
                //发送失败通知
                notifyFailure();
            }
        });
    }

    //进度区间50-100
    private void pollVideoState(){
        if(cancelled){
            return;
        }
        // First run after 1 s, then every 2 s. A Timer runs its tasks on one thread and each run
        // makes a blocking execute call, so two runs never overlap.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                if(timer == null){//防止手动停止与回调的竞争条件
                    return;
                }
                if(cancelled){
                    return;
                }

                    //轮询查询temp_id
                    Call<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> call = RetrofitManager.getInstance().getApi().checkVideoState(tempId);
                    try {
                        Response<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> response = call.execute();
                        // timer is read again after the blocking call. If polling was stopped in
                        // the meantime, control takes the else branch, which stops polling and
                        // calls notifyFailure; that call is silent only when cancelled is set.
                        if(response.body() != null && response.body().state == 200 && response.body().data != null
                                && timer != null){

                            NewVideoShareActivity.VideoCheckResponse responseBody = response.body().data;
                            // State 1 means the render is still running. Half of the server's
                            // progress is added to the base of 50 and then removed again. For
                            // example, server progress 60 gives a delta of 30, so 80 is reported
                            // and the field goes back to 50.
                            if(responseBody.video_state == 1) {
                                //正常 50-100
                                int delta = (int) (0.5 * responseBody.progress);
                                progress += delta;
                                reportProgress(progress);
                                progress -= delta;
                            }else if(responseBody.video_state == 2) {

                                //取消
                                stopPolling();
                                //失败 发起失败消息
                                notifyFailure();
                            }else if(responseBody.video_state == 3) {

                                //取消
                                stopPolling();
                                //成功并回调
                                if(callback != null){
                                    // onVideoReady is called directly on the Timer thread, not
                                    // posted to the main handler like onProgress and onError.
                                    callback.onVideoReady(responseBody,tempId);
                                }
                            }

                        }else {
                            //http查询结果为空或已停止轮询

                            //取消
                            stopPolling();
                            //失败 发起失败消息
                            notifyFailure();
                        }
                    } catch (IOException e) {
                        //异常

                        e.printStackTrace();

                        //取消
                        stopPolling();
                        //失败
                        notifyFailure();
                    }
                }
        }, 1000, 2000);
    }

    /**
     * Cancels the Timer and clears the field, so a run already in progress finds timer null and
     * stops. It does not set cancelled, so failure reporting still works afterwards.
     */
    public void stopPolling(){
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The flag is set first, so every later stage and every posted progress or failure report is
     * dropped. The server cancel is sent only after submitSourceRequest has stored a temp_id;
     * before that, only the local stages stop.
     */
    public void cancelUpload() {
        cancelled = true;
        if(CollectionUtil.isNotEmpty(tempId)){
            RetrofitManager.getInstance().getApi().cancelVideo(tempId).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                       Response<BaseResponse<EmptyResponse>> response) {

                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable throwable) {
                    // The cancel request's result is ignored; on failure the call is only
                    // cancelled.
                    call.cancel();
                }
            });
        }
    }



    /**
     * onError is posted to the main thread and only if the job has not been cancelled. A stage
     * that has already run notifyFailure still delivers its post, because the post happens before
     * the cancel.
     */
    private void notifyFailure() {
        if(cancelled){
            return;
        }
        if(callback != null){
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        }
    }

    /**
     * 给主线程回调当前执行进度
     * @param p
     */
    private void reportProgress(final int p){
        // p is passed as a copy of the value, so the posted runnable reports what the caller
        // computed even though progress is restored to its base right after the call.
        if(cancelled){
            return;
        }
        if(callback != null){
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(p);
                }
            });
        }
    }

    /**
     * 回调给外面的动作接口
     */
    public interface UploadCallback {
        /**
         * 询问发送结果回调给外面
         * @param response
         */
        void onCheckResult(VideoCouldAskResponse response);

        /**
         * 视频已经在云端制作完成
         * @param videoCheckResponse
         * @param tempId
         */
        void onVideoReady(NewVideoShareActivity.VideoCheckResponse videoCheckResponse, String tempId);

        /**
         * 上传进度 0-100
         * @param progress 进度
         */
        void onProgress(int progress);

        /**
         * Posted to the main thread by notifyFailure, and not sent once cancelled is set. It
         * covers a refused ask, failed requests, a failed audio conversion or upload, and render
         * states reported as failed.
         */
        void onError();
    }

    /**
     * This is a plain field write that the other threads read later, so it should be called before
     * start. Setting null silences every event.
     */
    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

}
