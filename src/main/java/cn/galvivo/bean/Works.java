/*
 * Marker interface: a work is a ListItem and adds no members.
 */
package cn.galvivo.bean;

import cn.galvivo.ui.view.v4.ListItem;

public interface Works extends ListItem{
}
