/*
 * List item that also supplies a logo path, a name and user display strings.
 */
package cn.galvivo.bean;

import cn.galvivo.ui.view.v4.ListItem;

public interface ShowFeed extends ListItem {

    String getLogoPath();

    String getName();

    String getUserIcon();

    String getUserName();

    String getUserVip();

}
