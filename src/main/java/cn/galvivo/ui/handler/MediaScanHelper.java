/*
 * Finds media files on storage and asks the system media scanner to index them. scanMedia creates
 * one result list per requested type and lets scanFiles walk the directory tree and append extra
 * videos from LocalMediaScanner. It then strips ignored paths, requests a media scan for each
 * remaining path, and returns the lists keyed by "image", "video" and "audio". A null list means
 * its type was not requested, and scanDirectory uses that null to skip the type. The visitor is
 * called for every entry met during the walk.
 */
package cn.galvivo.ui.handler;

import android.graphics.BitmapFactory;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MediaFileUtil;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.helper.LocalMediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaScanHelper {

    /**
     * Called for each file and directory entry reached during the walk, before a directory is
     * descended into.
     */
    public interface FileVisitor {
        void visit(File file);
    }

    // 对外接口
    public static HashMap<String, ArrayList<String>> scanMedia(File dir,
                                                              List<String> types,
                                                              HashMap<String, List<String>> ignoreFiles,
                                                              FileVisitor visitor) {
        // A null or non-directory start falls back to the SD card root path.
        if (dir == null || !dir.isDirectory()) {
            dir = new File(SDCardUtil.INS.getSDPath());
        }

        HashMap<String, ArrayList<String>> ret = new HashMap<>();

        // With no types the map is empty; otherwise all three keys are put, and unrequested types
        // map to null.
        if (types == null || types.size() == 0) {
            return ret;
        }

        ArrayList<String> imgList = null;
        ArrayList<String> videoList = null;
        ArrayList<String> audioList = null;
        if (types.contains("image")) {
            imgList = new ArrayList<>();
        }
        if (types.contains("video")) {
            videoList = new ArrayList<>();
        }
        if (types.contains("audio")) {
            audioList = new ArrayList<>();
        }

        scanFiles(dir, imgList, videoList, audioList, visitor);

        // Ignored paths are removed by exact string match under each type key; this happens before
        // the media scan requests, so ignored files are not sent to the scanner.
        if (ignoreFiles != null) {
            if (imgList != null && ignoreFiles.get("image") != null) {
                imgList.removeAll(ignoreFiles.get("image"));
            }
            if (videoList != null && ignoreFiles.get("video") != null) {
                videoList.removeAll(ignoreFiles.get("video"));
            }
            if (audioList != null && ignoreFiles.get("audio") != null) {
                audioList.removeAll(ignoreFiles.get("audio"));
            }
        }
        // media库扫描
        if (imgList != null) {
            for (String path : imgList) {
                AppUtil.requestMediaScan(MyApplication.getContext(), path);
            }
        }
        if (videoList != null) {
            for (String path : videoList) {
                AppUtil.requestMediaScan(MyApplication.getContext(), path);
            }
        }
        if (audioList != null) {
            for (String path : audioList) {
                AppUtil.requestMediaScan(MyApplication.getContext(), path);
            }
        }

        ret.put("image", imgList);
        ret.put("video", videoList);
        ret.put("audio", audioList);
        return ret;
    }

    private static void scanFiles(File dir, List<String> imgFiles, List<String> videoFiles,
                                  List<String> audioFiles, FileVisitor visitor) {
        scanDirectory(dir, imgFiles, videoFiles, audioFiles, visitor);
        if (videoFiles != null) {
            // Runs only when videos are requested; the visitor is passed on to LocalMediaScanner
            // as well.
            for (LocalVideoInfo videoInfo : LocalMediaScanner.scanYoukuVideos(visitor)) {
                videoFiles.add(videoInfo.getPath());
            }
        }
    }

    private static void scanDirectory(File dir, List<String> imgFiles, List<String> videoFiles,
                                     List<String> audioFiles, FileVisitor visitor) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // Dot-prefixed directories and any path containing "cn.galvivo" are skipped together with
        // everything below them.
        if (dir.getName().startsWith(".") || dir.getAbsolutePath().contains("cn.galvivo")) {
            return; // 忽略隐藏文件夹
        }
        // Recursion stops early when no type was requested.
        if (imgFiles == null && videoFiles == null && audioFiles == null) {
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // visitor must be non-null whenever a directory has children, since it is called here
            // without a check.
            visitor.visit(child);
            if (child.isDirectory()) {
                scanDirectory(child, imgFiles, videoFiles, audioFiles, visitor);
                continue;
            }
            // Types are tested as image, then video, then audio, so a file goes into the first
            // matching list only.
            if (imgFiles != null && MediaFileUtil.isImageFile(child.getAbsolutePath())) {
                // 跳过Android/data目录下的图片
                if (child.getAbsolutePath().contains("/Android/data/")) {
                    continue;
                }
                // 检查图片尺寸，小图不加入
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the header is decoded, so width and height are read without loading pixels;
                // on a decode error both are -1 and the file counts as small.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(child.getAbsolutePath(), opts);
                // A file is small only when both sides are under 200: 150x300 is kept, while
                // 150x150 is dropped unless its path ends in ".gif".
                if (opts.outWidth < 200 && opts.outHeight < 200) {
                    String path = child.getAbsolutePath();
                    if (!path.endsWith(".gif")) {
                        continue;
                    }
                }
                imgFiles.add(child.getAbsolutePath());
            } else if (videoFiles != null && MediaFileUtil.isVideoFile(child.getAbsolutePath())) {
                videoFiles.add(child.getAbsolutePath());
            } else if (audioFiles != null && MediaFileUtil.isAudioFile(child.getAbsolutePath())) {
                audioFiles.add(child.getAbsolutePath());
            }
        }
    }
}
