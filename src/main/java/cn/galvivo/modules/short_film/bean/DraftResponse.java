/*
 * Draft outcome holder: a raw response, a JSON result string and an int type, next to three status
 * constants.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

public class DraftResponse implements BaseBean{
	
	public static final int VALID = -1;
	public static final int INVALID = 1;
	public static final int BROKEN = 2;
	
	public String response;
	public int type;
	public String jsonResult;
}
