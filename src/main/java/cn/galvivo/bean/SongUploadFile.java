/*
 * Pairs two UploadFile objects, songFile and song15File, for one song. The constructor sets both,
 * and each setter replaces one independently, with no null checks.
 */
package cn.galvivo.bean;

/**
 * 上传的音频文件的两个副本对象
 */

public class SongUploadFile {

    private UploadFile songFile;
    private UploadFile song15File;

    public SongUploadFile(UploadFile songFile, UploadFile song15File) {
        this.songFile = songFile;
        this.song15File = song15File;
    }

    public UploadFile getSongFile() {
        return songFile;
    }

    public void setSongFile(UploadFile songFile) {
        this.songFile = songFile;
    }

    public UploadFile getSong15File() {
        return song15File;
    }

    public void setSong15File(UploadFile song15File) {
        this.song15File = song15File;
    }
}
