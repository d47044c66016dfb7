/*
 * A text bubble that inflates a layout holding one TextView and switches it between two looks: a
 * selected background with red-orange text, or the plain background with grey text. setText and
 * setSelectStatus update the TextView directly, and getStatus returns the last selection set.
 */
package cn.galvivo.modules.main.ui.fragment.message_page.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class BubbleText extends RelativeLayout{
    private boolean selected;
    private String text;
    private Context context;
    private TextView textView;

    public BubbleText(Context context) {
        this(context,null);
    }

    public BubbleText(Context context, AttributeSet attr) {
        this(context,attr,0);
    }

    public BubbleText(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        this.context=context;
        setupViews();

    }

    private void setupViews() {
        // Inflating with attachToRoot true adds the layout as this view's child, so the lookup
        // below searches it. At construction text is still null and selected is false, so the
        // bubble starts empty in the unselected style.
        View v = LayoutInflater.from(context).inflate(R.layout.view_bubble_text, this, true);
        textView= (TextView) v.findViewById(R.id.tv_content);
        textView.setText(text);
        if (selected){
            textView.setBackground(getResources().getDrawable(R.drawable.bubble_text_selected));
            textView.setTextColor(Color.parseColor("#F55A45"));
        }else {
            textView.setBackground(getResources().getDrawable(R.drawable.bubble_text));
            textView.setTextColor(Color.parseColor("#666666"));
        }
    }

    public boolean getStatus()
    {
        return selected;
    }

    public void setText(String text) {
        this.text=text;
        textView.setText(text);
    }

    /**
     * Repeats the styling branch from setupViews, so a change to either look has to be made in
     * both places. The text is left unchanged.
     */
    public void setSelectStatus(boolean status) {
        selected=status;
        if (selected){
            textView.setBackground(getResources().getDrawable(R.drawable.bubble_text_selected));
            textView.setTextColor(Color.parseColor("#F55A45"));
        }else {
            textView.setBackground(getResources().getDrawable(R.drawable.bubble_text));
            textView.setTextColor(Color.parseColor("#666666"));
        }
    }
}
