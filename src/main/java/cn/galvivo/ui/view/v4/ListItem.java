/*
 * Marker interface with no methods, used as the bound for item types that the list loaders and
 * views accept.
 */
package cn.galvivo.ui.view.v4;

public interface ListItem {
}
