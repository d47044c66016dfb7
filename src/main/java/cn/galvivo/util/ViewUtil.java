/*
 * Sets the height of the first_page image inside a view and parses color strings without throwing.
 */
package cn.galvivo.util;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class ViewUtil {

	/**
	 * 设置首页图高度
	 */
	public static void setFirstPageHeight(View view, int height){
		ImageView firstPage = (ImageView) view.findViewById(R.id.first_page);
		// A height of 0 means half the screen width minus AppUtil.dp2px(7f); if that returns 21, a
		// 1080-px-wide screen gives 519.
		if (height == 0) {
			height = MyApplication.getScreenRect().width() / 2 - AppUtil.dp2px(7f);
		}
		firstPage.getLayoutParams().height = height;
	}

	public static int parseColorSafe(String colorHex) {
		// Null or an unparseable string yields Color.TRANSPARENT.
		if (colorHex != null) {
			try {
				return Color.parseColor(colorHex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Color.TRANSPARENT;
	}
}
