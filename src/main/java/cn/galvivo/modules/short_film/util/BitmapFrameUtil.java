/*
 * Extracts a frame from a video file and writes a Bitmap to disk, both with Android media and
 * graphics APIs. extractFrame reads the frame with MediaMetadataRetriever. saveBitmap writes any
 * Bitmap, creating parent folders first, and returns false on a null bitmap, so extractFrame's
 * result can be passed straight into it.
 */
package cn.galvivo.modules.short_film.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import cn.galvivo.util.FileUtil;
import cn.galvivo.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 位图帧提取工具类
 */
public class BitmapFrameUtil {

    /**
     * 从视频文件中提取一帧为 Bitmap
     *
     * @param path       视频文件路径
     *
     * @return 提取的帧图片
     */
    public static Bitmap extractFrame(String path) {
        // The retriever is released in finally whether setDataSource throws or not. A failed
        // release is only printed, so it cannot replace the returned frame or the original
        // exception.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // With no time argument the platform chooses which frame to return, and the result can
            // be null when no frame can be decoded.
            return retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存 Bitmap 到指定路径，自动创建父目录
     *
     * @param bitmap   要保存的图片
     * @param savePath 保存路径
     * @param format   图片格式
     * @param quality  图片质量
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Bitmap bitmap, String savePath, Bitmap.CompressFormat format, int quality) {
        // A null bitmap is rejected before any folder or file is created.
        if (bitmap == null) {
            return false;
        }

        File file = new File(savePath);
        // Creates the folders before the stream is opened, so FileOutputStream does not fail on a
        // missing directory.
        FileUtil.INS.makeDirs(file);

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // The result is compress's own boolean, and the stream is closed in finally even when
            // compress throws.
            return bitmap.compress(format, quality, outputStream);
        } finally {
            IoUtil.closeQuietly(outputStream);
        }
    }
}
