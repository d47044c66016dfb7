/*
 * Describes one media folder shown as a list item: its name, a cover image path and its item
 * count.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.ui.view.v4.ListItem;

public class MediaDirectoryInfo implements ListItem {


    //文件夹名称
    public String bucket;
    //封面图片
    public String imagePath;
    //总数
    public int totalCount;
}
