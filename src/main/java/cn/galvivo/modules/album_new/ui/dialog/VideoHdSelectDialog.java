/*
 * Bottom sheet that lets the user pick normal or HD output, or cancel. Each pick passes a
 * PopStringItem keyed "normal" or "hd" to the inherited listener, if one is set, and then
 * dismisses. Each show slides the sheet in, loads the cached videohd preference into hdEnabled,
 * and starts an asynchronous request. If that reply carries data, it overwrites both hdEnabled and
 * the preference. Because the reply can arrive after show returns, callers reading the public
 * hdEnabled field may see it change later.
 */
package cn.galvivo.modules.album_new.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.album_new.model.bean.VideoHDBean;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.MyPreference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoHdSelectDialog extends PopStringDialog {


    public boolean hdEnabled;

    private LinearLayout bottomRootView;
    private TextView normalView;
    private LinearLayout hdLayout;
    private TextView cancelView;

    public VideoHdSelectDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_video_hd_select);

        // 增加弹框屏幕占比  对话框添加布局
        Window win = getWindow();
        // Width is set to the full screen width from MyApplication, so the sheet spans the screen
        // along the bottom edge.
        WindowManager.LayoutParams params = win.getAttributes();
        params.width = MyApplication.getScreenRect().width();
        win.setGravity(Gravity.BOTTOM);
        win.setAttributes(params);

        bottomRootView = (LinearLayout) findViewById(R.id.bottom_pop_root_view);
        normalView = (TextView) findViewById(R.id.tv_normal);
        hdLayout = (LinearLayout) findViewById(R.id.ll_hd);
        cancelView = (TextView) findViewById(R.id.tv_cancle);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the dialog still closes.
                if (listener != null) {
                    listener.onItemClick(new PopStringItem("normal", ""));
                }
                dismiss();
            }
        });
        hdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(new PopStringItem("hd", ""));
                }
                dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void show() {
        super.show();
        hdEnabled = MyPreference.INSTANCE.getAttributeBoolean("videohd",false);

        Animation translateAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        bottomRootView.startAnimation(translateAnimation);

        loadHdSetting();


    }

    /**
     * Failures and replies with no body or no data are ignored, leaving hdEnabled and the
     * preference at their cached values.
     */
    private void loadHdSetting() {
        RetrofitManager.getInstance().getApi().getVideoHdSetting().enqueue(new Callback<BaseResponse<VideoHDBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoHDBean>> call, Response<BaseResponse<VideoHDBean>> response) {
                if (response.body() != null && response.body().data != null){
                    hdEnabled = response.body().data.hd;
                    MyPreference.INSTANCE.setAttributeBoolean("videohd",hdEnabled);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoHDBean>> call, Throwable t) {

            }
        });
    }
}
