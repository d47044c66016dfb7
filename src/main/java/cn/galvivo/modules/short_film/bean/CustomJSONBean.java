/*
 * Names a custom template's mask and text videos and its structured background video.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;

public class CustomJSONBean implements BaseBean {

	public String mask_video;
	public String text_video;
	public BgVideo background_video;
}
