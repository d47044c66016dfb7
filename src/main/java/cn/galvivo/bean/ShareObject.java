/*
 * Share payload kept in public fields: identifiers, text, links and images, a route map, dialog
 * texts and flags for showing a dialog and requiring phone binding.
 */
package cn.galvivo.bean;

import java.util.Map;

public class ShareObject {
    public static final String SHATE_TYPE_NORMAL = "normal";
    public static final String SHATE_TYPE_IMAGE = "image";
    public String id;
    public String title;
    public String desc;
    public String kind;
    public String type;
    public String url;
    public String logo_url;//分享的小图
    public String picture_url;//分享内容的大图
    public String channel;

    public String mini_path;
    public String mpid;
    public String mp_page_path;
    public String mp_logo_url;

    public String error_msg;
    /**
     * Starts as SHATE_TYPE_NORMAL; SHATE_TYPE_IMAGE is the only other constant defined here.
     */
    public String share_type = SHATE_TYPE_NORMAL;//logo-normal,picture-image
    
    public Map<?, ?> route;

    public String place;

    public boolean show_dialog;
    public String dialog_title;
    public String page_type;
    public String dialog_left_text;
    public String dialog_right_text;
    public boolean need_bind_phone;

}
