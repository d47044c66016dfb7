/*
 * Shows one group announcement, fetched by the id passed in the start intent, and lets a user
 * whose returned role is 0 delete it. onCreate wires the top-bar right button, hides it, reads the
 * id and then calls loadAnnounce, which binds the response into the header view and reveals the
 * button for role 0. Tapping the button opens a bottom menu, then a confirm dialog, and only a
 * confirmed delete calls the delete API. On state 200 it posts an AnnounceChangeEvent so the list
 * screen reloads, and then closes.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AnnounceChangeEvent;
import cn.galvivo.modules.main.model.bean.HelpDetailBean;
import cn.galvivo.modules.main.ui.views.HelpDetailHeaderView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupAnnounceDetailActivity extends BaseActivity implements View.OnClickListener {

    private Button rightButton;

    /**
     * Puts the id under the key "announce_Id", which onCreate reads back with the same spelling;
     * anim is passed through to PushHelper.
     */
    public static void start(Context context, String announceId, boolean anim) {
        Intent intent = new Intent(context, GroupAnnounceDetailActivity.class);
        intent.putExtra("announce_Id", announceId);
        PushHelper.startActivity(context, intent, anim);
    }

    private String announceId;
    private HelpDetailHeaderView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_announce_detail);
        rightButton = (Button)findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space in the top bar while it stays hidden
        // until loadAnnounce sees role 0.
        rightButton.setVisibility(View.INVISIBLE);

        announceId = getIntent().getStringExtra("announce_Id");

        headerView = (HelpDetailHeaderView)findViewById(R.id.header_view);

        // Runs only after announceId, rightButton and headerView are set, because the request and
        // its callback use all three.
        loadAnnounce();
    }

    /**
     * The request is asynchronous, so the screen first shows with the button hidden and the header
     * unbound until the reply arrives.
     */
    private void loadAnnounce() {
        RetrofitManager.getInstance().getApi().getAnnounceDetail(announceId).enqueue(new Callback<BaseResponse<HelpDetailBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<HelpDetailBean>> call, Response<BaseResponse<HelpDetailBean>> response) {
                // A null response, body or data leaves the header unbound and the button hidden,
                // with no message shown.
                if (response != null && response.body() != null && response.body().data != null) {
                    HelpDetailBean data = response.body().data;
                    // Only role 0 gets the delete menu; any other value keeps the button
                    // invisible.
                    if (data.role == 0) {
                        rightButton.setVisibility(View.VISIBLE);
                    }
                    headerView.bind(data,false);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<HelpDetailBean>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the top-bar right button is handled; clicks from other views do nothing.
        if (id == com.moxin.caipai.R.id.topBarRightBtn) {
            // Each item pairs an id, which the listener switches on, with its display text; the
            // cancel item also gets a grey color.
            List<PopStringItem> items = new ArrayList<>();
            items.add(new PopStringItem("delete", "删除"));
            items.add(new PopStringItem("cancel", "取消", Color.parseColor("#999999")));
            BottomPopDialog dialog = new BottomPopDialog(activity);
            dialog.setItems(items);
            dialog.show();
            dialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem popStringItem) {
                    String flag = popStringItem.getId();
                    // Only "delete" has a case, so choosing cancel runs no code in this listener.
                    switch (flag) {
                        case "delete":
                            MessageDialog deleteDialog  = new MessageDialog(activity);
                            deleteDialog.setTitleWithImage(true);
                            deleteDialog.setContentText("删除后将无法恢复");
                            deleteDialog.setLeftText("再考虑下");
                            deleteDialog.setRightText("确认删除");
                            deleteDialog.show();
                            // Only onPositive acts; onNegative is empty, so declining leaves the
                            // announcement untouched.
                            deleteDialog.setListener(new MessageDialog.ButtonCallback() {
                                @Override
                                public void onPositive() {
                                    RetrofitManager.getInstance().getApi().deleteAnnounce(announceId).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                        @Override
                                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                            if (response != null && response.body() != null) {
                                                // The event is posted before finish so a registered
                                                // list screen refreshes; any state other than 200
                                                // keeps this screen open.
                                                if (response.body().state == 200) {
                                                    EventBus.getDefault().post(new AnnounceChangeEvent("delete"));
                                                    GroupAnnounceDetailActivity.this.finish();
                                                }
                                                // The server message is toasted whatever the state,
                                                // so both success and error text reach the user.
                                                if (EmptyCheckUtil.hasText(response.body().msg)) {
                                                    ToastUtil.showToast(activity, response.body().msg);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                                        }
                                    });
                                }

                                @Override
                                public void onNegative() {

                                }
                            });
                            break;
                    }
                }
            });
        }
    }
}
