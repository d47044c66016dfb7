/*
 * Shows a centred, half-dimmed dialog holding one image. Tapping the image passes the supplied
 * data map to UnifyJumpHandler for navigation. The image is sized to the screen width minus 44dp
 * at a fixed 331:512 aspect, and the window height is set to match. loadImage writes into the view
 * found in onCreate, so it works only once the dialog has been shown.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import java.util.Map;

public class SuperVipDialog extends Dialog{

    private ImageView imageView;
    private Map<?, ?> data;
    private int imageWidth, imageHeight;

    public SuperVipDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_supervip);
        imageWidth = MyApplication.getScreenRect().width() - AppUtil.dp2px(44);
        // The float arithmetic keeps the fraction until the final cast. At density 3 on a 1080px
        // screen, the width is 1080 - 132 = 948 and the height is 948 * 512 / 331 ≈ 1466.4,
        // truncated to 1466.
        imageHeight = (int)(1.0f * imageWidth * 512 / 331);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.5f;
        lp.width = MyApplication.getScreenRect().width();
        lp.height = imageHeight;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);

        imageView = (ImageView)findViewById(R.id.iv_root_view);
        FrameLayout.LayoutParams imgLayoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
        imgLayoutParams.width = imageWidth;
        imgLayoutParams.height = imageHeight;
        imageView.setLayoutParams(imgLayoutParams);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no data is set, a tap does nothing.
                if(data != null) {
                    LiveNewActivity.stopCount = 2;
                    UnifyJumpHandler.INS.jump(getContext(), data, false);
                }
            }
        });
    }

    public void setData(Map<?, ?> data) {
        this.data = data;
    }

    public void loadImage(String url) {
        ImageLoader.loadImageDirect(getContext(), url, R.drawable.placeholder_160_90, imageView);
    }
}
