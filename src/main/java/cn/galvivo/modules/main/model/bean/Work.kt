/*
 * Holds one item's config, logo and mp4 data, each as url, path and etag, plus the mp4 size and
 * per-item status fields; every field has a default, so it can be built with no arguments.
 */
package cn.galvivo.modules.main.model.bean

import cn.galvivo.bean.BaseBean

/**
 * As a data class with var fields, equals and hashCode include isEditing, isChoose and progress,
 * so changing these changes equality.
 */
data class Work(
    var config_etag: String = "",
    var config_path: String = "",
    var config_url: String = "",
    var logo_url: String = "",
    var logo_path: String = "",
    var logo_etag: String = "",
    var mp4_url: String = "",
    var mp4_path: String = "",
    var mp4_etag: String = "",
    var mp4_width: Int = 0,
    var mp4_height: Int = 0,
    var name: String = "",
    var size: String = "",
    var type: String = "",
    var update_time: String = "",
    var work_id: String = "",
    var isEditing: Boolean = false,
    var isChoose: Boolean = false,
    var download_status: Int = 0,
    var isDraft: Boolean = false,//草稿类型
    var progress: Int = 0

) : BaseBean
