/*
 * Shows a title-less dialog that reports a diamond reward and closes when the confirm view is
 * tapped. The reward count is drawn in a fixed colour at 1.35 times the normal size.
 * setDiamondCount writes into the description view that onCreate looks up, so the dialog has to be
 * shown before the count is set.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;

public class DiamondBoxDialog extends Dialog implements View.OnClickListener {

    private TextView confirmButton;
    private TextView descText;

    public DiamondBoxDialog(Context context) {
        super(context);
        // Window features must be requested before any content is set, which is why this sits in
        // the constructor and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_diamond_box_open);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        descText = (TextView) findViewById(R.id.tv_desc);
        confirmButton.setOnClickListener(this);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    public void setDiamondCount(String count) {
        if (count != null) {
            SpannableString ss = new SpannableString("获得" + count + "颗钻石");
            // The fixed prefix is two characters long, so both spans cover indices 2 up to 2 plus
            // the count length. For count "15", indices 2 and 3 are coloured and enlarged, and the
            // prefix and suffix stay plain.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#DC311A")), 2, 2 + count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(1.35f), 2, 2 + count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descText.setText(ss);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                dismiss();
                break;
        }
    }
}
