/*
 * Reads rotation, size and duration from local video files. getVideoRotation asks
 * MediaMetadataRetriever first and falls back to scanning MediaExtractor track formats when that
 * throws. getVideoInfo parses the MP4 container with mp4parser, taking size and rotation from the
 * first video track and duration from the movie header. Exceptions are swallowed, so callers get
 * zeros instead of errors.
 */
package cn.galvivo.ui.activity.hanlder;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.consts.AppConfig;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class VideoInfoUtil {

    private static final String recentsPath = AppConfig.rootDir + "cache/videoClip/rencents.ser";

    public static int getVideoRotation(String path) {
        int degree = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // extractMetadata returns null when the key is absent, and parseInt(null) throws
            // NumberFormatException, which sends control to the extractor fallback below.
            degree = Integer.parseInt(orientation);
            retriever.release();
        } catch (Exception e) {
            // 读取元数据失败时改用 MediaExtractor 获取旋转角度
            if (degree == 0) {
                degree = getRotationFromExtractor(path);
            }
        }
        return degree;
    }

    /**
     * The stream's file descriptor feeds the extractor. Every track is scanned, and the rotation
     * of the last one that declares KEY_ROTATION wins. The method returns 0 when no track has it
     * or on any error, and the finally block releases both the extractor and the stream.
     */
    private static int getRotationFromExtractor(String path) {
        int degree = 0;
        MediaExtractor mMediaExtractor = new MediaExtractor();
        File file = new File(path);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            mMediaExtractor.setDataSource(fileInputStream.getFD());
            for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mMediaExtractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    degree = format.getInteger(MediaFormat.KEY_ROTATION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mMediaExtractor.release();
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return degree;
    }

    public static LocalVideoInfo getVideoInfo(String path) {
        float duration = 0;
        int width = 0;
        int height = 0;
        int degree = 0;
        try {
            List<Track> tracks = MovieCreator.build(new FileDataSourceImpl(path)).getTracks();
            Track videoTrack = null;
            for (Track track : tracks) {
                // Picks the first non-null track whose media header box type is "vmhd", the video
                // media header.
                if (track != null && track.getMediaHeaderBox().getType() == "vmhd") { //获取视频数据
                    videoTrack = track;
                    break;
                }
            }
            // If no video track was found, videoTrack is null and the NullPointerException lands
            // in the catch, leaving all values at zero except the path.
            width = (int) videoTrack.getTrackMetaData().getWidth();
            height = (int) videoTrack.getTrackMetaData().getHeight();
            duration = videoTrack.getDuration() / 1000;
            Matrix matrix = videoTrack.getTrackMetaData().getMatrix();
            degree = 0;
            // Only the four standard rotation matrices map to an angle; any other transform yields
            // 0.
            if (!matrix.equals(Matrix.ROTATE_0)) {
                if (matrix.equals(Matrix.ROTATE_90)) {
                    degree = 90;
                } else if (matrix.equals(Matrix.ROTATE_180)) {
                    degree = 180;
                } else if (matrix.equals(Matrix.ROTATE_270)) {
                    degree = 270;
                } else {
                    degree = 0;
                }
            }
            IsoFile isoFile = new IsoFile(path);
            MovieHeaderBox mHeaderBox = isoFile.getMovieBox().getMovieHeaderBox();
            // Duration in seconds is the header duration divided by its timescale, e.g. 90000
            // units at timescale 600 gives 150.0. The 1.0 factor forces floating-point division.
            duration = (float) (1.0 * mHeaderBox.getDuration() / mHeaderBox.getTimescale());
        } catch (Exception e) {
            // Width, height and duration read before the failure are kept; only degree is reset.
            degree = 0;
        }
        LocalVideoInfo videoInfo = new LocalVideoInfo();
        videoInfo.setPath(path);
        videoInfo.setDuration(duration);
        // Size is a rectangle from the origin, e.g. 1920x1080 gives (0, 0, 1920, 1080), not
        // swapped for rotation.
        videoInfo.setSize(new RectF(0, 0, width, height));
        videoInfo.setDegree(degree);
        return videoInfo;
    }
}
