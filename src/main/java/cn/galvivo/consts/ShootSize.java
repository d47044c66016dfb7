package cn.galvivo.consts;

/**
 * The frame a video is shot in: 4:3 or 16:9, landscape or portrait, or square.
 */
public enum ShootSize {
    hor43, ver43, square, ver169, hor169
}
