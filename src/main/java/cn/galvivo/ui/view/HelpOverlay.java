/*
 * Shows a one-time help overlay over a square area of the screen, controlled by a stored
 * preference flag. showHelp works out the square's position from the display size, the top bar, a
 * 70dp band and the status bar, and puts a description image just above it. Two layers then cover
 * the screen above and below the square. onHelpDismissed clears and stores the flag, then hides
 * the overlay, so the help is not shown again.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Help;
import cn.galvivo.util.MyPreference;

import com.moxin.caipai.R;

public class HelpOverlay {
    /**
     * Loaded from preferences on construction; showHelp and onHelpDismissed act only while it is
     * true.
     */
    public boolean needHelp = false;
    private Activity activity;
    private DisplayMetrics metrics;

    public HelpOverlay(Activity activity) {
        this.activity = activity;
        needHelp = MyPreference.INSTANCE.getNeedHelp3();
    }

    public void onHelpDismissed() {
        // Runs only once: the flag is cleared and stored before the layer is hidden.
        if (needHelp) {
            needHelp = false;
            MyPreference.INSTANCE.setNeedHelp3(needHelp);
            hideHelpLayer();
        }
    }

    public void showHelp() {
        if (needHelp) {
            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // y0 is the top bar height, so showHelp must run after layout; before that the height
            // reads 0.
            int y0 = activity.findViewById(R.id.top_bar).getHeight();
            int y1 = Float.valueOf(70 * metrics.density).intValue();
            // Centres a width-by-width square in the space left below the top bar. For example,
            // height 1920, y0 144, density 3 (y1 210), status bar 72 and width 1080 give y =
            // (1920-144-210-72-1080)/2 = 207, so the square starts at 351.
            int y = (height - y0 - y1 - MyApplication.getStatusBarHeight(activity) - width) / 2;
            Help help = new Help(y0 + y, y0 + y, width, width);
            help.setDescription(cn.galvivo.R.drawable.description_photo_scal);

            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                    help.getDescription());
            // The description is centred horizontally, with its bottom edge on the square's top
            // edge.
            help.setDx((width - bitmap.getWidth()) / 2);
            help.setDy((y0 + y) - bitmap.getHeight());
            showHelpViews(help);
        }
    }

    /**
     * Needs metrics from showHelp, which is its only caller.
     */
    private void showHelpViews(Help help) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        AbsoluteLayout helpLayer = (AbsoluteLayout) activity.findViewById(cn.galvivo.R.id.help_m);
        ImageView layer1 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m1);
        ImageView layer4 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m4);

        ImageView description = (ImageView) activity.findViewById(cn.galvivo.R.id.help_description);
        description.setImageResource(help.getDescription());
        AbsoluteLayout.LayoutParams descriptionParam = (AbsoluteLayout.LayoutParams) description
                .getLayoutParams();
        descriptionParam.x = help.getDx();
        descriptionParam.y = help.getDy();
        description.setLayoutParams(descriptionParam);

        helpLayer.setVisibility(View.VISIBLE);

        // Swallows clicks on the overlay layers
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        layer1.setOnClickListener(listener);
        layer4.setOnClickListener(listener);

        // layer1 covers from the top of the screen down to the square, and layer4 from the
        // square's bottom down to the screen height, leaving the square uncovered.
        layer1.setLayoutParams(new AbsoluteLayout.LayoutParams(width, help.getY(), 0, 0));
        layer4.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height - help.getY()
                - help.getHeight(), 0, help.getY() + help.getHeight()));
    }

    private void hideHelpLayer() {
        activity.findViewById(cn.galvivo.R.id.help_m).setVisibility(View.INVISIBLE);
    }

}
