/*
 * A table of text colors, each with an id, two color strings and raw JSON data.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonObject;

import java.util.List;

public class TextColorBean implements BaseBean{
	public List<Color> table;

	public static class Color implements BaseBean {
		public String color_id;
		public String color1;
		public String color2;
		public JsonObject json_data;
	}
}
