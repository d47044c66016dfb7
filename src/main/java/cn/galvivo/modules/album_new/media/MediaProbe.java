/*
 * Reads container metadata through a MediaExtractor opened on a file descriptor. It returns the
 * duration of the first track that declares one, or a bit rate from the first track that offers a
 * nonzero value. When the file cannot be opened or parsed, both methods print the exception and
 * return 0. Each releases its extractor and closes its stream in a finally block.
 */
package cn.galvivo.modules.album_new.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.io.FileInputStream;

public class MediaProbe {

    /**
     * The result is in milliseconds, the track's microsecond duration divided by 1000: 3,500,000
     * µs gives 3500. A blank name returns 0 without touching the file.
     */
    public static long getDuration(String fileName) {
        long duration = 0;
        if (EmptyCheckUtil.isBlankText(fileName)) {
            return duration;
        }
        MediaExtractor extractor = new MediaExtractor();
        File file = new File(fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            extractor.setDataSource(fis.getFD());
            int trackCount = extractor.getTrackCount();
            for (int t=0; t<trackCount; t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            extractor.release();
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return duration;
    }

    public static int getBitrate(String fileName) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        File sourceFile = new File(fileName);
        FileInputStream stream = null;
        int bitrate = 0;
        try {
            stream = new FileInputStream(sourceFile);
            mediaExtractor.setDataSource(stream.getFD());
            int trackCount = mediaExtractor.getTrackCount();
            // Each track is checked for the standard bit-rate key, then for "max-bitrate". A zero
            // from either lets the search move on to the next key or track, so the result is 0
            // only when no nonzero value turns up or reading fails.
            for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
                if(mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {    //判断关键字
                    //获取值
                    bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                    if (bitrate != 0) {
                        break;
                    }
                }
                if(mediaFormat.containsKey("max-bitrate")) {    //判断关键字
                    //获取值
                    bitrate = mediaFormat.getInteger("max-bitrate");
                    if (bitrate != 0) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The extractor is released first, then the stream is closed, with each close error
            // only printed.
            mediaExtractor.release();
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bitrate;
    }

}
