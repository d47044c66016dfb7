package cn.galvivo.bean;

/**
 * A video and its cover uploaded as one file to the video cloud; the upload fills in where they
 * ended up.
 */
public class UploadVideoFile extends UploadFile {
    public String logoPath;
    public String fileId;
    public String mp4Url;
    public String logoUrl;
}
