/*
 * Shows one recommendation, the first entry of a recommendation bean, as a cover image, a title
 * and a button label. Tapping the button reports the click to the API without waiting for any
 * reply. It then follows the entry's route and dismisses the dialog; the close icon only
 * dismisses.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.ImageLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendDialog extends Dialog {
    private ImageView cover;
    private ImageView closeView;
    private TextView titleView;
    private TextView goView;
    private RecommendUserActivity.RecommendBean recommendBean;

    public RecommendDialog(Context context, RecommendUserActivity.RecommendBean recommendBean) {
        super(context);
        this.recommendBean = recommendBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_album_recommend);
        // Only the first list element is used, and it is cast to RecommendObj. An empty list
        // throws IndexOutOfBoundsException here, and any other element type throws
        // ClassCastException, both while the dialog is being created.
        final RecommendUserActivity.RecommendObj recommendObj = (RecommendUserActivity.RecommendObj) recommendBean.list.get(0);
        cover = (ImageView) findViewById(R.id.img_cover);
        closeView = (ImageView) findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        goView = (TextView) findViewById(R.id.tv_go);
        // The image loads through the application context and shows the placeholder_160_90
        // drawable until it arrives.
        ImageLoader.loadImageDirect(MyApplication.getContext(),recommendObj.image_url,R.drawable.placeholder_160_90,cover);
        titleView.setText(recommendObj.title);
        goView.setText(recommendObj.button_text);
        goView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks are empty, so a failed or rejected report has no effect on the
                // user. The jump below runs right after the call is queued, not after it returns.
                RetrofitManager.getInstance().getApi().postRecommendClick(recommendBean.kind, recommendBean.info).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                    }
                });
                // This passes false as the third argument to jump, where PushImageDialog passes
                // true.
                UnifyJumpHandler.INS.jump(getContext(),recommendObj.route,false);
                dismiss();
            }
        });
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
}
