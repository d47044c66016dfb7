package cn.galvivo.util.helper;

import cn.galvivo.bean.LocalImageInfo;
import cn.galvivo.bean.LocalMediaInfo;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.ui.handler.MediaScanHelper;
import cn.galvivo.util.MediaFileUtil;
import cn.galvivo.util.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Finds photos and videos in the usual folders of the SD card, for those the media store has not
 * indexed (yet).
 */
public class LocalMediaScanner {
    private static final String[] IMAGE_DIRS = {"DCIM/Camera/", "DCIM/", "Pictures/", "Tencent/MicroMsg/WeiXin/"};
    private static final String[] CAMERA_VIDEO_DIRS = {"DCIM/Camera/", "DCIM/Video/"};
    private static final String[] VIDEO_DIRS = {"DCIM/Camera/", "DCIM/Video/", "Movies/", "Tencent/QQfile_recv/",
            "Tencent/MicroMsg/WeiXin/"};
    private static final String YOUKU_DIR = "youku/offlinedata/";

    public static ArrayList<LocalImageInfo> listImages() {
        ArrayList<LocalImageInfo> images = new ArrayList<>();
        for (String dir : IMAGE_DIRS) {
            for (File f : listFiles(dir)) {
                if (MediaFileUtil.isImageFile(f.getPath())) {
                    images.add(fill(new LocalImageInfo(), f));
                }
            }
        }
        return images;
    }

    public static ArrayList<LocalVideoInfo> listCameraVideos() {
        return listVideos(CAMERA_VIDEO_DIRS);
    }

    public static ArrayList<LocalVideoInfo> listAllVideos() {
        return listVideos(VIDEO_DIRS);
    }

    /**
     * The videos Youku keeps for offline viewing (every file below its folder is shown to the
     * visitor).
     */
    public static ArrayList<LocalVideoInfo> scanYoukuVideos(MediaScanHelper.FileVisitor visitor) {
        ArrayList<LocalVideoInfo> videos = new ArrayList<>();
        walk(new File(SDCardUtil.INS.getSDPath(), YOUKU_DIR), visitor, videos);
        return videos;
    }

    private static void walk(File dir, MediaScanHelper.FileVisitor visitor, ArrayList<LocalVideoInfo> videos) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (visitor != null) visitor.visit(child);
            if (child.isDirectory()) {
                walk(child, visitor, videos);
            } else if (MediaFileUtil.isVideoFile(child.getPath())) {
                videos.add(fill(new LocalVideoInfo(), child));
            }
        }
    }

    private static ArrayList<LocalVideoInfo> listVideos(String[] dirs) {
        ArrayList<LocalVideoInfo> videos = new ArrayList<>();
        for (String dir : dirs) {
            for (File f : listFiles(dir)) {
                if (MediaFileUtil.isVideoFile(f.getPath())) {
                    videos.add(fill(new LocalVideoInfo(), f));
                }
            }
        }
        return videos;
    }

    private static File[] listFiles(String dir) {
        File[] files = new File(SDCardUtil.INS.getSDPath(), dir).listFiles();
        return files == null ? new File[0] : files;
    }

    private static <T extends LocalMediaInfo> T fill(T info, File f) {
        info.setPath(f.getAbsolutePath());
        info.setName(f.getName());
        File parent = f.getParentFile();
        info.setBucket(parent == null ? null : parent.getName());
        info.setCreateTime(new Date(f.lastModified()));
        return info;
    }
}
