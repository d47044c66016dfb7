/*
 * Sizes a preview view to the aspect ratio of a content rectangle. Landscape content is fitted to
 * the screen width and portrait content to the free screen height, and the container gets matching
 * padding.
 */
package cn.galvivo.ui.activity.hanlder;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;

public class PreviewLayoutHelper {

    public static void applyPreviewLayout(Context activity, View layout_con, View et_url, Rect rect) {
        applyPreviewLayout(activity, layout_con, et_url, rect, 136);
    }

    public static void applyPreviewLayout(Context activity, View layout_con, View et_url, Rect rect, int minusBottom) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) et_url.getLayoutParams();
        // A square rect takes the landscape branch.
        if (rect.width() >= rect.height()) {
            layout_con.setPadding(AppUtil.dp2px(25), 0, AppUtil.dp2px(25), 0);
            // Example: a 1080 px wide screen at 3 px per dp leaves 930 px, so a 16:9 rect gets a
            // height of 523.
            params.height = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(50)) * rect.height() * 1.0f / rect.width());
        } else {
            layout_con.setPadding(0, AppUtil.dp2px(20), 0, AppUtil.dp2px(20));
            // The free height is the screen height minus minusBottom dp (136 by default), the top
            // bar and 40 dp of padding. It is then scaled by width over height.
            params.width = (int) ((MyApplication.getScreenRect().height() - AppUtil.dp2px(minusBottom) - AppUtil.INS.getTopBarHeight(activity) - AppUtil.dp2px(40)) * rect.width() * 1.0f / rect.height());
        }
        et_url.setLayoutParams(params);
    }
}
