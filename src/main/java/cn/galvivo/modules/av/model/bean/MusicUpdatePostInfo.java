/*
 * Plain holder for three MD5 strings: origin, accompany and lyric.
 */
package cn.galvivo.modules.av.model.bean;

public class MusicUpdatePostInfo {


    public String origin_md5;
    public String accompany_md5;
    public String lyric_md5;
}
