/*
 * Holds one item's download progress and success flag, together with its list position.
 */
package cn.galvivo.modules.album_new.model.bean;

/**
 * 下载进度bean
 */

public class DownLoadBean {
    public int position;
    public int downLoadProgress;   //下载进度
    public boolean downLoadSuccess; //下载成功
}
