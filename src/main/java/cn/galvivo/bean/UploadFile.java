/*
 * Describes one file to upload: its type, hashes, relative path, storage target, progress weight
 * and base, gzip flag and display message. localPath resolves the file on disk.
 */
package cn.galvivo.bean;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.util.EmptyCheckUtil;

/**
 * 每个文件对象对应一个文件
 * 进度权重 weight 是该文件的相对进度
 * 每个object 有这个属性weight 如果是总的进度就是其一部分进度
 */
public class UploadFile {
    public enum TERMINAL {
        qiniu,
        qcos,
        qvod
    }

    public UploadActivity.FILE_TYPE type;//这个是文件上传类型

    public String sha1;
    public String md5;
    public String path;

    public TERMINAL terminal = TERMINAL.qiniu;//存储器
    public float weight;//存储的单个文件的占比
    public float base;
    public boolean gzip = false;//上传文件是否需要gzip
    public boolean canBeNull = false;
    /**
     * A boxed Long that starts at 0, so it is null only if null is assigned.
     */
    public Long length = (long) 0;

    public String showMsg;
    public String sign;

    private String localPath;

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * An explicit local path with text wins. Otherwise path is appended to AppConfig.rootDir with
     * no separator added, e.g. path "a.mp4" gives rootDir followed by "a.mp4".
     */
    public String localPath() {
        if (EmptyCheckUtil.hasText(localPath)) {
            return localPath;
        } else {
            return AppConfig.rootDir + path;
        }
    }

    public UploadFile() {
    }

    public UploadFile(String path) {
        this.path = path;
    }

    public UploadFile(String showMsg, String path, UploadActivity.FILE_TYPE type) {
        this.showMsg = showMsg;
        this.path = path;
        this.type = type;
    }

    /**
     * The only constructor that sets gzip; the others leave it false.
     */
    public UploadFile(String showMsg, String path, UploadActivity.FILE_TYPE type, boolean gzip) {
        this.showMsg = showMsg;
        this.path = path;
        this.type = type;
        this.gzip = gzip;
    }

}
