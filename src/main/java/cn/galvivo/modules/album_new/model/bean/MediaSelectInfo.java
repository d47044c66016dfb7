/*
 * Groups media items under a date string for display as one list item.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

public class MediaSelectInfo implements ListItem {

    //日期
    public String date;

    public List<MediaInfo> mediaInfos;
}
