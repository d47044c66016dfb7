package cn.galvivo.bean;

/**
 * Something a group's feed can show: a work or a live show.
 */
public interface PostFeed {
}
