/*
 * Dialog listing recommended users from a RecommendBean in a vertical RecyclerView. The title,
 * description and bottom-button text depend on the bean kind ("recommend_users" or "same_city"),
 * and a non-empty button_text overrides the button text. The bottom button reports the click,
 * then, once the login check passes, opens the contacts screen or follows the bean route. Inside a
 * row, the head icon opens the user's profile. The follow button toggles the follow state on a
 * background thread, writes the new state into that User object, and refreshes the row.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.ContactsFriendsActivity;
import cn.galvivo.modules.main.ui.adapter.RecommendFriendsAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsRecommendDialog extends Dialog {

    private Activity activity;
    private TextView titleView;
    private TextView descView;
    private ImageView closeView;
    private RecyclerView recyclerView;
    private TextView moreView;
    private RecommendFriendsAdapter adapter;
    private Dialog progressDialog;
    private RecommendUserActivity.RecommendBean recommendBean;

    public FriendsRecommendDialog(Activity activity, RecommendUserActivity.RecommendBean recommendBean) {
        super(activity);
        this.recommendBean = recommendBean;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_friends_recommend);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        recyclerView = findViewById(R.id.recycler_view);
        moreView = findViewById(R.id.tv_more);
        // 通讯录好友
        if (recommendBean.kind.equals("recommend_users")) {
            titleView.setText("好友推荐");
            descView.setText("让更多的人了解你，分享你的作品");
            moreView.setText("查看通讯录好友");
        }
        // 同城好友
        else if (recommendBean.kind.equals("same_city")) {
            titleView.setText("同城好友");
            descView.setText("和你在同一城市生活的人聊人生感悟");
            moreView.setText("查看附近的人");
        }

        // Applied after the kind-specific texts, so the text supplied by the bean wins over the
        // built-in one.
        if (EmptyCheckUtil.hasText(recommendBean.button_text)) {
            moreView.setText(recommendBean.button_text);
        }

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported before the login check. A user who is not logged in still
                // sends the report, and the result is ignored.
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
                // Navigation and dismissal happen only when AppUtil.afterLogin returns true. For a
                // kind other than the two handled ones, nothing follows and the dialog stays open.
                if (AppUtil.afterLogin(activity)) {
                    // 通讯录好友
                    if (recommendBean.kind.equals("recommend_users")) {
                        ContactsFriendsActivity.start(activity);
                        dismiss();
                    }
                    // 同城好友
                    else if (recommendBean.kind.equals("same_city")) {
                        UnifyJumpHandler.INS.jump(activity, recommendBean.route, false);
                        dismiss();
                    }
                }
            }
        });
        closeView = findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupRecyclerView();
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is built on the bean's own list. Follow-state changes made to these User
        // objects are therefore what the refreshed rows display.
        List dataList = recommendBean.list;
        adapter = new RecommendFriendsAdapter(dataList);
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.head_icon_view:
                        // Every list element must be a User for this cast and the one in
                        // followUser.
                        User user = (User) FriendsRecommendDialog.this.adapter.getItem(position);
                        NewUserDetailFontActivity.start(activity, user.getId());
                        break;
                    case R.id.img_follow:
                        followUser(position);
                        break;
                }
            }
        });
    }

    private void followUser(final int position) {
        // Without a current user or a login, the login screen opens and no request or progress
        // dialog is started.
        if (ServerApi.getCurrentUser() == null || !ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(activity, false, false);
            return;
        }
        // This progress dialog is dismissed in handleResult whatever the outcome.
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.submit));
        // 0 时关注，1 或 2 时取消关注
        final User user = (User) adapter.getItem(position);
        new AsyncTask<String, String, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {
                return requestFollow(strings);
            }

            @Override
            protected void onPostExecute(Integer res) {
                handleResult(res);
            }

            protected Integer requestFollow(String... strings) {
                int currFollow = user.getFollowState();// 当前用户与该用户的关注关系
                int userId = user.getId();
                int followState;
                // Any other state returns -1 without calling the server.
                if (0 == currFollow) {
                    followState = ServerApi.followUser(userId + "", null);
                } else if (1 == currFollow || 2 == currFollow) {
                    followState = ServerApi.unfollowUser(userId + "", null);
                } else {
                    return -1;
                }
                // The server's reply becomes the new local state. For example, a user in state 0
                // is followed; if followUser returns some state s other than -1, the user's state
                // becomes s and the task returns 1. A reply of -1 leaves the state unchanged.
                if (followState != -1) {
                    user.setFollowState(followState);
                } else {
                    return -1;
                }
                return 1;
            }

            // Only a result of 1 refreshes the row. Failures just close the progress dialog and
            // show nothing to the user.
            protected void handleResult(Integer res) {
                AppUtil.safeDismiss(progressDialog);
                if (res.intValue() == 1) {
                    adapter.notifyItemChanged(position);
                }
            }

        }.execute();
    }

}
