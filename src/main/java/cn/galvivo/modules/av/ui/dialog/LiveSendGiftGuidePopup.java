/*
 * Builds a focusable guide popup that shows one line of text and sizes the window from the
 * measured text width. createPopup only constructs the PopupWindow; the caller positions and shows
 * it.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class LiveSendGiftGuidePopup {

    private Context context;
    private String text;

    public LiveSendGiftGuidePopup(Context conetxt, String text) {
        this.context = conetxt;
        this.text = text;
    }

    public PopupWindow createPopup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popwindow_live_send_gift_guide, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_live_editor_guide);
        textView.setText(text);

        // The width is the text measured at 14dp plus 25dp of padding. At density 2, text
        // measuring 100px gives 100 + 50 = 150px, and the height is fixed at 35dp, or 70px.
        Paint p = new Paint();
        p.setTextSize(AppUtil.dp2px(14));
        float textWidth = p.measureText(text);

        int width = (int) (textWidth + AppUtil.dp2px(25));
        int height = (int) AppUtil.dp2px(35);
        PopupWindow popupWindow = new PopupWindow(view, width, height, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background drawable, together with outside-touchable, lets a tap outside
        // the popup close it without drawing a frame.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);
        return popupWindow;
    }
}
