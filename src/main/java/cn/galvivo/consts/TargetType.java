package cn.galvivo.consts;

/**
 * What a feed item points at; the name is the server's target_type.
 */
public enum TargetType {
    video, new_album, shoot, album, post, user, photos, web, ad_motv, ad_image, ad_video, live, post_bar,
    post_bar_v2, group, group_live, picture, content
}
