/*
 * Combines a video file and an optional audio file into one MPEG-4 file without re-encoding, by
 * copying compressed samples through Android's MediaExtractor and MediaMuxer. The public muxing
 * call creates the target file and registers one track from each source via addTrack. It then
 * starts the muxer and has writeData copy the whole video track, then the whole audio track,
 * before stopping and releasing it. The single INS instance shares the offset and read-size fields
 * across calls. Progress is reported only at fixed late points, and any exception yields false
 * instead of propagating.
 */
package cn.galvivo.modules.studio.util.render.encoder.glencoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;

import cn.galvivo.server.handler.film.FileDownloader;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public enum Muxer {
    INS
    ;

    /**
     * Pairs an extractor positioned at the start of its source with the muxer track index that its
     * samples must be written to.
     */
    public class TrackSource
    {
        public MediaExtractor extractor; //分离音频，或者分离视频
        public int track; //需要合并的轨道
    }

    /**
     * Byte position in the read buffer where each sample is placed, and from which the muxer reads
     * it back.
     */
    private int offset = 100;
    /**
     * With the 100-byte offset, one sample can use at most 524288 − 100 = 524188 bytes of the
     * buffer.
     */
    private int sampleSize = 1024 * 512; //每次读取数据的大小

    @TargetApi(18)
    public boolean muxing(String videoPath, String audioPath, String targetPath)
    {
        return  muxing(videoPath, audioPath, targetPath, null);
    }

    @TargetApi(18)
    public boolean muxing(String videoPath, String audioPath, String targetPath, FileDownloader.ProgressListener progressListener)
    {
        try {
            File file = new File(targetPath);
            FileUtil.INS.createFile(file); //生成文件
            MediaMuxer mediaMuxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); //合并器

            TrackSource videoSource = addTrack(mediaMuxer, videoPath); //读取视频数据

            TrackSource audioSource = null;

            File audio = new File(audioPath);

            // A missing audio file is only logged, and the output then gets a video track alone.
            if(audio.exists()){
                audioSource = addTrack(mediaMuxer, audioPath); //读取音频数据
            }
            else {
                LogController.logError(LogModule.VIDEO,"合成时音频文件不存在 "+audioPath);
            }

            // MediaMuxer needs every track added before start(), so both addTrack calls must come
            // first.
            mediaMuxer.start();
            if(progressListener != null)
            {
                // The listener only ever receives 93, 97 and 100 from this method.
                progressListener.onProgress(93);
            }

            //将数据写入到文件中
            writeData(mediaMuxer, videoSource);
            if(audio.exists()){
                if(progressListener != null)
                {
                    progressListener.onProgress(97);
                }
                writeData(mediaMuxer, audioSource);
            }
            if(progressListener != null)
            {
                progressListener.onProgress(100);
            }
            mediaMuxer.stop();
            //释放资源
            mediaMuxer.release();
            return true;
        } catch (IOException e) {
            // Both failure branches print the stack trace and return false; the error logs are
            // written only when a listener was supplied.
            e.printStackTrace();
            if(progressListener != null)
            {
                ErrorLogger.logMessage("Muxer","音视频合成失败"+e.getMessage());
                LogController.logError(LogModule.VIDEO,"音视频合成失败"+e.getMessage());
            }
            return  false;
        } catch (Exception e) {
            e.printStackTrace();
            if(progressListener != null)
            {
                ErrorLogger.logMessage("Muxer","音视频合成失败"+e.getMessage());
                LogController.logError(LogModule.VIDEO,"音视频合成失败"+e.getMessage());
            }
            return false;
        }
    }

    /**
     * 给合成器添加写入轨道
     * @throws IOException
     */
    private TrackSource addTrack(MediaMuxer mediaMuxer, String path) throws IOException
    {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path); //设置源文件

        // Only track 0 of each source is read, so the wanted stream must be the first track in the
        // file.
        extractor.selectTrack(0); //选择源文件的哪条轨道

        int track = mediaMuxer.addTrack(extractor.getTrackFormat(0)); //设置合成目标的MediaFormat - 意味着只有合成的文件中有注册这个音轨才会有声音

        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC); //将提取器移至指定时间（微秒）最近的同步（关键）帧

        TrackSource trackSource = new TrackSource(); //轨道来源
        trackSource.extractor = extractor;
        trackSource.track = track;
        return trackSource;
    }

    private void writeData(MediaMuxer mediaMuxer, TrackSource trackSource)
    {
        ByteBuffer buffer = ByteBuffer.allocate(sampleSize); //设置每次获取的数据大小

        //数据缓冲器 - 意味着参数 在合成的过程中会动态的改变。

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo(); //提取出来的数据控制器

        boolean end = false;

        // Each pass copies one sample; readSampleData returns a negative size once the extractor
        // has no samples left, which ends the loop without writing.
        while (!end){

            bufferInfo.offset = offset; //偏移量

            /*
            size：读取的有效数据
            track:音轨
            flag:同步标志信息
             */
            bufferInfo.size = trackSource.extractor.readSampleData(buffer, offset);

            if(bufferInfo.size < 0){
                bufferInfo.size = 0;
                end = true;
            }
            else {
                // Timestamp and sync flags are passed on from the extractor unchanged, so the
                // output keeps the source timing and keyframe marks.
                bufferInfo.presentationTimeUs = trackSource.extractor.getSampleTime(); //当时间戳数据
                bufferInfo.flags = trackSource.extractor.getSampleFlags(); //获取同步标志
                mediaMuxer.writeSampleData(trackSource.track, buffer, bufferInfo); //偏移量 写入
                trackSource.extractor.advance(); // 移至源的下一个样本,移动到下一帧
            }
        }
    }
}
