package cn.galvivo.bean;

import java.io.Serializable;

/**
 * Marker of the app's data beans: parsed from the server's JSON and passed between screens.
 */
public interface BaseBean extends Serializable {
}
