/*
 * Popup listing PopStringDialog's items as plain text rows. onCreate sets the window to screen
 * width, inflates one TextView per item into the layout's LinearLayout, and makes each row report
 * its item to the listener, if one is set, before dismissing.
 */
package cn.galvivo.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.ui.view.PopStringDialog;

/*
    弹出框，位于屏幕中央
 */
public class CenterPopDialog extends PopStringDialog {

    public CenterPopDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_center_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Only the width is changed; the gravity stays the window's default.
        params.width = MyApplication.getScreenRect().width();
        dialogWindow.setAttributes(params);
        LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_pop_center_dialog);

        for (int i = 0; i < items.size(); i++) {
            final PopStringItem item = items.get(i);
            // Inflating against rootView without attaching lets the row's XML layout parameters
            // apply before addView adds it.
            TextView itemView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_pop_center_dialog, rootView, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                    dismiss();
                }
            });
            itemView.setText(item.getName());
            itemView.setTextColor(item.getColor());
            rootView.addView(itemView);
        }
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

}
