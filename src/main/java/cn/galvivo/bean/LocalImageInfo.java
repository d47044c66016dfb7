package cn.galvivo.bean;

/**
 * A photo on the device.
 */
public class LocalImageInfo extends LocalMediaInfo {
}
