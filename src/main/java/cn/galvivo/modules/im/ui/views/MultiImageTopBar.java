/*
 * Custom top bar that inflates chat_top_bar into itself and provides setters for a title, a left
 * and a right image, and a pair of secondary images. Both constructors run init, which looks up
 * the child views and makes only the left image clickable. Tapping it finishes the hosting
 * Activity when the context is one.
 */
package cn.galvivo.modules.im.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class MultiImageTopBar extends RelativeLayout implements View.OnClickListener {
    private TextView titleView;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView secondLeftImage;
    private ImageView secondRightImage;
    /**
     * Kept so onClick can finish the screen; nothing happens for a context that is not an
     * Activity.
     */
    private Context context;

    public MultiImageTopBar(Context context) {
        super(context);
        init(context);

    }

    public MultiImageTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.chat_top_bar, this, true);

        titleView = (TextView) findViewById(R.id.topBarTitleTv);
        leftImage = (ImageView) findViewById(R.id.topBarLeftImage);
        rightImage = (ImageView) findViewById(R.id.topBarRightImage);
        secondLeftImage = (ImageView) findViewById(R.id.topBarSecondLeftImage);
        secondRightImage = (ImageView) findViewById(R.id.topBarSecondRightImage);

        leftImage.setOnClickListener(this);

    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftImage(int image) {
        leftImage.setImageResource(image);
    }

    public void setRightImage(int image) {
        rightImage.setImageResource(image);
    }

    /**
     * -1 hides both secondary images. Any other value shows both, but the image is set only on
     * secondRightImage; secondLeftImage keeps whatever it showed.
     */
    public void setRightSecondImage(int image) {
        if (image == -1){
            secondLeftImage.setVisibility(GONE);
            secondRightImage.setVisibility(GONE);
        }else{
            secondLeftImage.setVisibility(VISIBLE);
            secondRightImage.setVisibility(VISIBLE);
            secondRightImage.setImageResource(image);
        }
    }

    public void hideSecondRightImage() {
        setRightSecondImage(-1);
    }

    @Override
    public void onClick(View v) {
        // Only the left image has this listener, so the check matches every click that reaches
        // here.
        if (v == leftImage) {
            if (context instanceof Activity) ((Activity) context).finish();
        }
    }



}
