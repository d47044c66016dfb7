package cn.galvivo.bean;

/**
 * An advertisement that is an image.
 */
public class AdvertisementImage extends Advertisement {
}
