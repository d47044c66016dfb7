/*
 * Shows a group's members in a paged list and lets managers remove some of them. The first
 * onResume starts a refresh, and the list view then calls onLoadingChanged and onLoadingFinished,
 * which fetch pages through loadMembers. For a manager, the top-bar button opens a menu whose
 * delete entry turns on select mode. The adapter reports taps through onSelectionChanged, which
 * recounts selectedCount. The delete button then goes through confirmKick to kickSelectedMembers.
 * On success the picked rows are removed locally, select mode is left through the top-bar button,
 * and a DeleteGroupMemberEvent is posted on EventBus.
 */
package cn.galvivo.modules.group.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.im.model.bean.GroupMemeberList;
import cn.galvivo.modules.im.model.bean.KickGroupBody;
import cn.galvivo.modules.im.ui.adapter.GroupMemberListAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.activity.ColorVUserActivity;
import cn.galvivo.ui.view.AlphaDrawable;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.RefreshFooterView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 群成员列表
 */
public class GroupMemberListActivity extends BaseActivity implements View.OnClickListener, GroupMemberListAdapter.GroupMemberListListener {

    /**
     * Read from the "groupid" extra and sent with both the member fetch and the kick request.
     */
    private String groupId;

    private Button rightBtn;

    private XBaseView<GroupMemeberList.Member, GroupMemberListAdapter.GroupMemberViewHolder> memberView;
    private GroupMemberListAdapter memberAdapter;
    /**
     * Makes the automatic refresh run on the first onResume only, not each time the screen comes
     * back.
     */
    private boolean firstLoad = true;
    /**
     * Either this flag or isManagerAdvice enables the top-bar menu and deleting; both come from
     * extras written by start.
     */
    private boolean isManager = false;
    private boolean isManagerAdvice = false;
    /**
     * True while rows can be picked for removal; it decides whether a top-bar tap opens the menu
     * or cancels.
     */
    private boolean selectMode = false;

    private LinearLayout deleteLayout;
    private TextView deleteTip;
    private TextView deleteBtn;

    private MessageDialog confirmDialog;

    private Dialog progressDialog;

    /**
     * Recounted from all rows by onSelectionChanged and reset to 0 whenever select mode changes or
     * rows are removed; confirmKick and kickSelectedMembers return at once while it is 0.
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);
        groupId = getIntent().getStringExtra("groupid");
        isManager = getIntent().getBooleanExtra("groupmanager", false);
        isManagerAdvice = getIntent().getBooleanExtra("groupmanageradvice", false);
        initView();
    }

    private void initView() {

        rightBtn = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);

        // 群成员列表
        memberView = (XBaseView) findViewById(R.id.xbv_group_member);
        memberView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        memberAdapter = new GroupMemberListAdapter(this, this);
        memberView.setUnifyListener(memberAdapter);
        memberView.setPreLoadCount(10);
        // 加载更多时显示的loading视图
        RefreshFooterView footer = new RefreshFooterView(this);
        footer.setFooterHeight(AppUtil.dp2px(60f));
        memberView.getItemAdapter().setCustomLoadMoreView(footer);

        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
        deleteTip = (TextView) findViewById(R.id.tv_delete_tip);
        deleteBtn = (TextView) findViewById(com.moxin.caipai.R.id.tv_delete);
        // Only managers get click listeners, so for others the delete button does nothing;
        // INVISIBLE hides the top-bar button but keeps its space in the layout.
        if (isManager || isManagerAdvice) {
            rightBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(this);
            rightBtn.setOnClickListener(this);
        } else {
            rightBtn.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Switches the top-bar button between the cancel text and a gray more icon, and clears every
     * selection through updateSelectMode. The delete bar shows, with the neutral prompt, only in
     * select mode.
     */
    private void setSelectMode(boolean mode) {
        selectMode = mode;
        if (selectMode) {
            rightBtn.setText("取消");
            rightBtn.setCompoundDrawables(null, null, null, null);
        } else {
            rightBtn.setText("");
            AlphaDrawable alphaDrawable = createGrayIcon(getResources().getDrawable(R.drawable.nav_more_icon));
            rightBtn.setCompoundDrawables(null, null, alphaDrawable, null);
        }
        updateSelectMode(mode);
        if (mode) {
            deleteLayout.setVisibility(View.VISIBLE);
            deleteTip.setText("请选择用户");
            deleteTip.setTextColor(Color.parseColor("#8e9197"));
        } else {
            deleteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears isSelect on every loaded member and zeroes selectedCount, so entering or leaving
     * select mode always starts with nothing picked; then it redraws all rows.
     */
    private void updateSelectMode(boolean isSelectMode) {
        memberAdapter.selectMode = isSelectMode;
        List<GroupMemeberList.Member> memberList = memberView.getData();
        for (GroupMemeberList.Member member : memberList) {
            member.isSelect = false;
        }
        selectedCount = 0;
        memberView.getItemAdapter().notifyDataSetChanged();

        // 选择模式下禁用刷新
        memberView.setPullRefreshEnable(!isSelectMode);
    }

    /**
     * Hands this group's id to ColorVUserActivity under the key "groupId", which differs in case
     * from this screen's own "groupid" extra.
     */
    private void openMemberProfile() {
        // 邀请用户加入
        Intent intent = new Intent(this, ColorVUserActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    /**
     * The menu items carry ids that the switch below matches; choosing "cancel" takes no action
     * here.
     */
    private void showMoreMenu() {

        final List<PopStringItem> itemList = new ArrayList<PopStringItem>();
        BottomPopDialog dialog = new BottomPopDialog(this);
        itemList.add(new PopStringItem("invite", "邀请用户加入"));
        itemList.add(new PopStringItem("delete", "删除群成员"));
        itemList.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        dialog.setItems(itemList);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(final PopStringItem item) {

                switch (item.getId()) {
                    case "invite": // 邀请用户加入
                        openMemberProfile();
                        break;
                    case "delete": // 删除群成员
                        setSelectMode(true);
                        break;
                    case "cancel": // 取消
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Loads one page of 20 members. A refresh ignores offset and asks from 0. Refresh results go
     * through setItems and later pages through appendItems. An empty or missing member list leaves
     * the rows as they are.
     */
    private void loadMembers(final boolean isRefresh, int offset) {
        RetrofitManager.getInstance().getApi().getGroupMembers(groupId, "member", isRefresh ? 0 : offset, 20).enqueue(new Callback<GroupMemeberList>() {
            @Override
            public void onResponse(Call<GroupMemeberList> call, Response<GroupMemeberList> response) {
                // The indicator that matches the request type is stopped first, so it stops even
                // when the body is null.
                if (isRefresh) {
                    memberView.stopRefresh();
                } else {
                    memberView.stopLoadMore();
                }

                if (response.body() != null) {
                    GroupMemeberList memberList = response.body();
                    if (EmptyCheckUtil.hasCollectionItems(memberList.members)) {
                        if (isRefresh) {
                            memberView.getItemAdapter().setItems(memberList.members);
                        } else {
                            memberView.getItemAdapter().appendItems(memberList.members);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupMemeberList> call, Throwable throwable) {
                if (isRefresh) {
                    memberView.stopRefresh();
                } else {
                    memberView.stopLoadMore();
                }
                // A failed request only stops the indicator and cancels the call; the rows stay as
                // they were.
                call.cancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstLoad) {
            firstLoad = false;
            // 加载群成员
            memberView.startRefresh();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the three extras that onCreate reads; with newTask the intent goes through
     * PushHelper.openInNewTask instead of startActivity.
     */
    public static void start(Context context, String groupId, boolean isManager, boolean isManagerAdvice, boolean newTask) {
        Intent intent = new Intent(context, GroupMemberListActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("groupmanager", isManager);
        intent.putExtra("groupmanageradvice", isManagerAdvice);
        if(newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Refresh callback of the list view: it ignores isLoading and always reloads from offset 0.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        loadMembers(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean lastDataSize) {
        // The offset is the number of rows already shown; for example, after two full pages of 20
        // the next request asks from 40. The lastDataSize flag is not used.
        loadMembers(false, memberView.getData().size());
    }

    @Override
    public void onSelectionChanged() {
        // The count is rebuilt over all rows rather than adjusted by one, so it stays right
        // however the adapter changed selections; with 3 selected the tip reads "已选择3个用户" in the
        // darker colour.
        selectedCount = 0;
        List<GroupMemeberList.Member> memberList = memberView.getData();
        for (GroupMemeberList.Member member : memberList) {
            if (member.isSelect) selectedCount++;
        }
        if(selectedCount == 0) {
            deleteTip.setText("请选择用户");
            deleteTip.setTextColor(Color.parseColor("#8e9197"));
        } else {
            deleteTip.setText("已选择" + selectedCount + "个用户");
            deleteTip.setTextColor(Color.parseColor("#585b63"));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == com.moxin.caipai.R.id.topBarRightBtn) {
            // Checked again even though only managers get this listener.
            if (isManager || isManagerAdvice) {
                if (!selectMode) {
                    showMoreMenu();
                } else {
                    // While selecting, the button acts as cancel: select mode ends and all
                    // selections are cleared.
                    setSelectMode(false);
                }
            }
        } else if (id == com.moxin.caipai.R.id.tv_delete) {
            confirmKick();
        }
    }

    private void confirmKick() {
        // Any confirm dialog still open is dismissed before a new one is built. The text is
        // singular for one member and plural otherwise. Only the positive button starts the kick,
        // and the dialog can't be cancelled, so the user must pick a button.
        if(selectedCount <= 0) return;

        AppUtil.safeDismiss(confirmDialog);
        confirmDialog = new MessageDialog(this);
        confirmDialog.setTitleText(MyApplication.getResString(R.string.tip));
        confirmDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        confirmDialog.setRightText(MyApplication.getResString(R.string.confirm));
        if (selectedCount == 1) {
            confirmDialog.setContentText("确定要将该用户从本群中移除?");
        } else {
            confirmDialog.setContentText("确定要将选中用户从本群中移除?");
        }
        confirmDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                kickSelectedMembers();
            }

            @Override
            public void onNegative() {
                // do nothing
            }
        });
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    private void kickSelectedMembers() {
        // Sends the ids of the selected members, parsed as integers; selected members with a null
        // id are skipped.
        if(selectedCount <= 0) return;

        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
        KickGroupBody body = new KickGroupBody();
        body.user_ids = new ArrayList<>();
        List<GroupMemeberList.Member> memberList = memberView.getData();
        for (GroupMemeberList.Member member : memberList) {
            if(member.isSelect && member.id != null) {
                body.user_ids.add(Integer.parseInt(member.id));
            }
        }
        RetrofitManager.getInstance().getApi().kickGroupMembers(groupId, body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                final BaseResponse<EmptyResponse> baseResponse = response.body();
                if (baseResponse != null) {
                    // State 200 means success. Any other state shows the server's error_msg when
                    // it has text. A null body or a failure only dismisses the progress dialog.
                    if (baseResponse.state == 200) {
                        // Rows are removed locally instead of being reloaded; the toast and a
                        // DeleteGroupMemberEvent with an empty message follow.
                        removeSelectedFromList();
                        ToastUtil.showToast(GroupMemberListActivity.this, "已成功移除");
                        // 通知群成员发生变化
                        EventBus.getDefault().post(new DeleteGroupMemberEvent(""));
                    } else {
                        EmptyResponse data = baseResponse.data;
                        if(data != null && EmptyCheckUtil.hasText(data.error_msg)) {
                            ToastUtil.showToast(GroupMemberListActivity.this, data.error_msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    /**
     * Gathers the same selected members with non-null ids that kickSelectedMembers sent, and
     * removes them in one removeItems call.
     */
    private void removeSelectedFromList() {
        List<GroupMemeberList.Member> targets = new ArrayList<>();
        List<GroupMemeberList.Member> memberList = memberView.getData();
        for (GroupMemeberList.Member member : memberList) {
            if(member.isSelect && member.id != null) {
                targets.add(member);
            }
        }
        memberView.getItemAdapter().removeItems(targets);
        selectedCount = 0;
        if(rightBtn != null) {
            // Because selectMode is still true here, the simulated tap goes through onClick to
            // setSelectMode(false), which restores the more icon and hides the delete bar.
            rightBtn.performClick();
        }
    }

    /**
     * Alpha 0.6 fades the icon, and the SRC_IN gray filter paints gray over the icon's opaque
     * pixels while keeping its shape.
     */
    private AlphaDrawable createGrayIcon(Drawable drawable) {
        AlphaDrawable alphaDrawable = new AlphaDrawable(drawable);
        alphaDrawable.setAlpha(0.6f);
        alphaDrawable.setIconColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
        return alphaDrawable;
    }

    /**
     * Posted after a successful kick; it carries only the message given to it, which is empty
     * there.
     */
    public static class DeleteGroupMemberEvent extends EventBusMessage {
        public DeleteGroupMemberEvent(String msg) {
            super(msg);
        }
    }

}
