package cn.galvivo.consts;

/**
 * Where a video was opened from; its name() goes to the server with the play.
 */
public enum ColorvPlace {
    user_detail, chat_detail, honour, my_fav, my_upload, notification, popular, post, quan, search, web
}
