/*
 * Shows a pushed image in a dialog whose window is stretched over the whole screen and anchored to
 * the bottom. The image view's height is set from the image's own aspect ratio, then the picture
 * is loaded from its URL. Tapping the image follows the info's route through UnifyJumpHandler and
 * dismisses; tapping the close icon only dismisses.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.PushImageInfo;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

public class PushImageDialog extends Dialog implements View.OnClickListener {

    /**
     * Supplied at construction and read in onCreate and onClick, so it must not be null.
     */
    private PushImageInfo pushInfo;
    private ImageView closeView;
    private ImageView imageView;


    public PushImageDialog(Context context, PushImageInfo info) {
        super(context);
        this.pushInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_push_image);

        imageView = (ImageView) findViewById(R.id.img);
        closeView = (ImageView) findViewById(R.id.img_close);

        imageView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // The ratio is height over width, computed in float. A 600 by 400 image gives 1.5, so the
        // view becomes 1.5 times the pixel value AppUtil.dp2px returns for 285. A width of 0 makes
        // the ratio Infinity or NaN, and the int cast then yields Integer.MAX_VALUE or 0.
        float imgRatio = pushInfo.getImage_height() * 1f / pushInfo.getImage_width();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = (int) (AppUtil.dp2px(285) * imgRatio);
        imageView.setLayoutParams(lp);

        ImageLoader.loadImageDirect(getContext(), pushInfo.getImage_url(), 0, imageView);

        // The transparent window background lets only the layout's own shapes show around the
        // image.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                dismiss();
                break;
            // The route is followed before the dialog is dismissed, and the context is taken from
            // the dialog while it is still showing.
            case R.id.img:
                UnifyJumpHandler.INS.jump(getContext(), pushInfo.getRoute(), true);
                dismiss();
        }
    }

    /**
     * 重写show，使Dialog居底并铺满窗口
     */
    @Override
    public void show() {
        // The window exists only once the dialog is showing, so its attributes are changed after
        // super.show(). Clearing the decor view's padding lets the MATCH_PARENT size reach the
        // screen edges.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
    }
}
