/*
 * Dialog showing the first user of a recommendation: name, head icon with VIP mark, and
 * description text. The main button reports the click to the server without waiting for the reply,
 * jumps to the bean's route and dismisses the dialog. The close icon only dismisses.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClipToUserDialog extends Dialog implements View.OnClickListener {

    private RecommendUserActivity.RecommendBean recommendBean;
    private Context context;
    private TextView userNameView;
    private TextView descView;
    private HeadIconView headIconView;

    public ClipToUserDialog(Context context, RecommendUserActivity.RecommendBean recommendBean) {
        super(context);
        this.context = context;
        this.recommendBean = recommendBean;
        // requestWindowFeature must be called before the content view is set. setContentView runs
        // later in onCreate, so calling it in the constructor satisfies that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clip_to_user);
        findViewById(R.id.img_close).setOnClickListener(this);
        headIconView = findViewById(R.id.head_icon_view);
        userNameView = findViewById(R.id.tv_user_name);
        descView = findViewById(R.id.tv_desc);
        findViewById(R.id.btn).setOnClickListener(this);
        // A transparent drawable background removes the default dialog frame around the custom
        // layout.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        // Requires recommendBean.list to be non-empty with a User as its first element. Any
        // further users in the list are not shown.
        User user = (User) recommendBean.list.get(0);
        userNameView.setText(user.getName());
        headIconView.setHeadIcon(null, user.getIcon(), user.getVip());
        descView.setText(user.desc_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                // The report is fire-and-forget: both callbacks are empty. Its outcome never
                // affects the jump or the dismissal that follow right away.
                RetrofitManager.getInstance().getApi()
                        .postRecommendClick(recommendBean.kind, recommendBean.info)
                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                             Response<BaseResponse<EmptyResponse>> response) {
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                            }
                        });
                // Navigation uses the context given at construction, not the dialog's own context.
                UnifyJumpHandler.INS.jump(context, recommendBean.route, false);
                dismiss();
                break;
            case R.id.img_close:
                dismiss();
                break;
        }
    }

}
