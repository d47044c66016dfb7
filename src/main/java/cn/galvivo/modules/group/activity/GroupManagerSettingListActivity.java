/*
 * Shows a group's member list for admin editing and lets a group manager invite users or select
 * and remove members. memberAdapter is set as the list view's unify listener. The adapter is built
 * with this activity as its action listener, and its callbacks onSelectModeChanged and
 * onSelectAllChanged run a first-page reload and a next-page load through loadMembers. Selection
 * lives on each loaded Member's isSelect flag; onMemberSelected recounts it into selectedCount,
 * which confirmRemove and removeSelectedMembers check before acting. A confirmed removal sends the
 * selected ids, drops those rows, posts DeleteGroupMemberEvent and leaves selection mode.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import cn.galvivo.modules.im.ui.adapter.GroupManagerAdapter;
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupManagerSettingListActivity extends BaseActivity implements View.OnClickListener, GroupManagerAdapter.OnManagerActionListener{

    /**
     * Read from the "groupid" extra, given to the adapter and sent with every member and kick
     * request.
     */
    private String groupId;
    /**
     * Lets onResume refresh the list only the first time, not on later resumes.
     */
    private boolean firstResume = true;
    /**
     * Only when true does the top-right button open the menu or leave selection mode.
     */
    private boolean isManager = false;

    //----------组件---------------
    private XBaseView<GroupMemeberList.Member, GroupManagerAdapter.ManagerMemberViewHolder> memberList;
    private GroupManagerAdapter memberAdapter;
    private Button rightButton;
    private RelativeLayout messageLayout;
    private ImageView closeTipButton;

    // 选择模式
    private boolean selectMode = false;
    /**
     * Cached number of selected members; recomputed in onMemberSelected and reset to zero in
     * resetSelection and clearRemovedMembers.
     */
    private int selectedCount = 0;
    private LinearLayout deleteLayout;
    private TextView deleteTip;
    private TextView deleteButton;

    // 删除群成员对话框
    private MessageDialog confirmDialog;

    // 进度对话框
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manager_setting_list);
        // Both extras are written by start under the same keys; a missing manager flag defaults to
        // false.
        groupId = getIntent().getStringExtra("groupid");
        isManager    = getIntent().getBooleanExtra("groupmanager",false);
        initViews();
    }

    private void initViews(){
        rightButton    = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        messageLayout  = (RelativeLayout) findViewById(R.id.rl_message);
        closeTipButton = (ImageView) findViewById(R.id.iv_colse_message);
        memberList     = (XBaseView<GroupMemeberList.Member, GroupManagerAdapter.ManagerMemberViewHolder>) findViewById(R.id.xbv_group_member);
        memberList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter receives this activity as its action listener, together with the group id.
        memberAdapter = new GroupManagerAdapter(this, this, groupId);

        memberList.setUnifyListener(memberAdapter);
        memberList.setPreLoadCount(10);
        RefreshFooterView footer = new RefreshFooterView(this);
        footer.setFooterHeight(AppUtil.dp2px(60.0F));
        // The load-more row is a RefreshFooterView 60 dp tall.
        memberList.getItemAdapter().setCustomLoadMoreView(footer);

        deleteLayout   = (LinearLayout) findViewById(R.id.ll_delete);
        deleteTip      = (TextView)  findViewById(R.id.tv_delete_tip);
        deleteButton   = (TextView)  findViewById(com.moxin.caipai.R.id.tv_delete);

        closeTipButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

    }

    /**
     * Switches the top-right button between a text label with no icon while selecting and an empty
     * label with the gray more icon on its right otherwise. It then clears every selection and
     * shows or hides the delete bar.
     */
    private void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;

        if (this.selectMode) {
            rightButton.setText("取消");
            rightButton.setCompoundDrawables(null, null, null, null);
        } else {
            rightButton.setText("");
            rightButton.setCompoundDrawables(null,
                    null,
                    tintDrawable(getResources().getDrawable(R.drawable.nav_more_icon)),
                    null);
        }

        // Runs before the delete bar is shown, so the tip starts from a zero count.
        resetSelection(selectMode);

        if(selectMode){
            deleteLayout.setVisibility(View.VISIBLE);
            deleteTip.setText("请选择用户");
            deleteTip.setTextColor(Color.parseColor("#8e9197"));
        }else{
            deleteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears isSelect on every loaded member, zeroes selectedCount and redraws. Pull-to-refresh is
     * disabled while managing and enabled again on leaving.
     */
    private void resetSelection(boolean manageMode) {
        memberAdapter.manageMode = manageMode;
        List<GroupMemeberList.Member> members = memberList.getData();
        for (GroupMemeberList.Member mb : members) {
            mb.isSelect = false;
        }

        selectedCount = 0;

        memberList.getItemAdapter().notifyDataSetChanged();

        memberList.setPullRefreshEnable(!manageMode);
    }

    private void openUserActivity() {
        Intent intent = new Intent(GroupManagerSettingListActivity.this, ColorVUserActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    /**
     * Entries are matched by their string ids in the listener; "delete" enters selection mode and
     * "cancel" does nothing there.
     */
    private void showMoreMenu() {
        final List<PopStringItem> itemList;
        BottomPopDialog popDialog;
        itemList = new ArrayList<>();
        popDialog = new BottomPopDialog(this);
        itemList.add(new PopStringItem("invite", "邀请用户加入"));
        itemList.add(new PopStringItem("delete", "删除群成员"));
        itemList.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        popDialog.setItems(itemList);
        popDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "invite":
                        openUserActivity();
                        break;
                    case "delete":
                        setSelectMode(true);
                        break;
                    case "cancel":
                        break;
                }
            }
        });
        popDialog.show();
    }

    /**
     * With fromInit true the request starts from 0 and the result replaces the list; with false it
     * starts from lastId and the result is appended. Each request asks for 20 members with the
     * "admin_edit" type.
     */
    private void loadMembers(boolean fromInit, int lastId) {
        Call<GroupMemeberList> call = RetrofitManager.getInstance().getApi().getGroupMembers(groupId, "admin_edit", fromInit ? 0 : lastId, 20);
        call.enqueue(new Callback<GroupMemeberList>() {
            @Override
            public void onResponse(Call<GroupMemeberList> call, Response<GroupMemeberList> response) {
                // The matching indicator is stopped before the body is checked, so it ends even
                // when the reply is empty.
                if (fromInit) {
                    memberList.stopRefresh();
                } else {
                    memberList.stopLoadMore();
                }
                if (response.body() != null) {
                    GroupMemeberList data = response.body();
                    // An empty or missing members list changes nothing; on a refresh the old rows
                    // stay.
                    if (EmptyCheckUtil.hasCollectionItems(data.members)) {
                        if (fromInit) {
                            memberList.getItemAdapter().setItems(data.members);
                        } else {
                            memberList.getItemAdapter().appendItems(data.members);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupMemeberList> call, Throwable t) {
                if (fromInit) {
                    memberList.stopRefresh();
                } else {
                    memberList.stopLoadMore();
                }
                // After a failure the call is cancelled and the list is left as it was.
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
        // The first refresh runs here rather than in onCreate, and later resumes skip it.
        if (firstResume) {
            firstResume = false;
            memberList.startRefresh();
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
     * 打开设置页面
     */
    public static void start(Context context,String groupId,boolean isManager,boolean withAnim) {
        // The keys "groupid" and "groupmanager" must match those read in onCreate. withAnim
        // chooses PushHelper.openInNewTask; otherwise the context starts the activity directly.
        Intent intent = new Intent(context, GroupManagerSettingListActivity.class);
        intent.putExtra("groupid",groupId);
        intent.putExtra("groupmanager",isManager);
        if(withAnim) {
            PushHelper.openInNewTask(context,intent);
        }else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onSelectModeChanged(boolean selectMode) {
        // Reloads from the start, because fromInit true forces the offset to 0.
        loadMembers(true, 0);
    }

    @Override
    public void onSelectAllChanged(boolean selectAll) {
        // Uses the number of rows already loaded as lastId; with 40 loaded, the next request
        // starts at 40 and its members are appended.
        loadMembers(false, memberList.getData().size());
    }

    @Override
    public void onMemberSelected() {
        // Recounts from scratch over all loaded members rather than adjusting the old count. Three
        // selected rows put the count 3 into the tip in a darker color; zero restores the original
        // prompt and color.
        List<GroupMemeberList.Member> members = memberList.getData();
        selectedCount = 0;
        for (GroupMemeberList.Member mb : members) {
            if (mb.isSelect) {
                selectedCount += 1;
            }
        }
        if (selectedCount == 0) {
            deleteTip.setText("请选择用户");
            deleteTip.setTextColor(Color.parseColor("#8e9197"));
        } else {
            deleteTip.setText("已选择" + selectedCount + "个用户");
            deleteTip.setTextColor(Color.parseColor("#585b63"));
        }
    }

    @Override
    public void onAddMember() {
        // A newly added member is picked up by a full refresh of the list.
        memberList.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_colse_message:
                messageLayout.setVisibility(View.GONE);
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                // For non-managers this button does nothing.
                if(isManager) {
                    if (!selectMode) {
                        showMoreMenu();
                    } else {
                        setSelectMode(false);
                    }
                }
                break;
            case com.moxin.caipai.R.id.tv_delete:
                confirmRemove();
                break;
        }
    }


    private void confirmRemove() {
        // Without a selection the delete button does nothing.
        if (selectedCount <= 0) {
            return;
        }
        // Any earlier dialog is dismissed before the field is replaced, so only one confirmation
        // stays open.
        AppUtil.safeDismiss(confirmDialog);
        confirmDialog = new MessageDialog(this);
        confirmDialog.setTitleText(MyApplication.getResString(R.string.tip));
        confirmDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        confirmDialog.setRightText(MyApplication.getResString(R.string.confirm));
        // Exactly one selected member gets the singular wording; two or more get the plural.
        if (selectedCount == 1) {
            confirmDialog.setContentText("确定要将该用户从本群中移除?");
        } else {
            confirmDialog.setContentText("确定要将选中用户从本群中移除?");
        }
        confirmDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                removeSelectedMembers();
            }

            @Override
            public void onNegative() {

            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons, and only the
        // positive one removes anything.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    private void removeSelectedMembers() {
        // Repeats the guard in confirmRemove.
        if (selectedCount <= 0) {
            return;
        }

        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
        KickGroupBody body = new KickGroupBody();
        body.user_ids = new ArrayList<>();
        List<GroupMemeberList.Member> members = memberList.getData();
        // Ids are collected with the same isSelect and non-null id test that clearRemovedMembers
        // uses, so the rows removed locally match the ids sent. Integer.parseInt throws
        // NumberFormatException for an id that is not a decimal integer.
        for (GroupMemeberList.Member mb : members) {
            if (mb.isSelect && mb.id != null) {
                body.user_ids.add(Integer.parseInt(mb.id));
            }
        }
        RetrofitManager.getInstance().getApi().kickGroupMembers(groupId, body)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        // Dismissed first, so the progress dialog closes whatever the reply holds.
                        AppUtil.safeDismiss(progressDialog);
                        BaseResponse body = response.body();
                        if (body != null) {
                            // Only state 200 counts as success. Any other state shows
                            // data.error_msg when it has text, and a null body shows nothing.
                            if (body.state == 200) {
                                clearRemovedMembers();
                                cn.galvivo.util.ToastUtil.showToast(GroupManagerSettingListActivity.this, "已成功移除");
                                EventBus.getDefault().post(new DeleteGroupMemberEvent(""));
                            } else {
                                EmptyResponse data = (EmptyResponse) body.data;
                                if (data != null && EmptyCheckUtil.hasText(data.error_msg)) {
                                    cn.galvivo.util.ToastUtil.showToast(GroupManagerSettingListActivity.this, data.error_msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        // On a network failure only the dialog closes; the selection and the list
                        // stay as they were, so the user can try again.
                        AppUtil.safeDismiss(progressDialog);
                    }
                });
    }

    /**
     * 从列表中移除已删除群成员
     */
    private void clearRemovedMembers() {
        // Drops the rows whose ids were just sent, then performs a click on the top-right button.
        List<GroupMemeberList.Member> members = memberList.getData();
        List<GroupMemeberList.Member> list = new ArrayList<>();
        for (GroupMemeberList.Member mb : members) {
            if (mb.isSelect && mb.id != null) {
                list.add(mb);
            }
        }
        memberList.getItemAdapter().removeItems(list);
        selectedCount = 0;
        if (rightButton != null) {
            // The click runs onClick. Selection mode is entered only from the more menu, which
            // only managers reach, so the click takes the setSelectMode(false) branch and hides
            // the delete bar.
            rightButton.performClick();
        }
    }

    /**
     * Wraps the icon at 0.6 alpha with a gray SRC_IN filter, which repaints every opaque pixel
     * gray while keeping the icon's shape.
     */
    private AlphaDrawable tintDrawable(Drawable drawable) {
        AlphaDrawable alphaDrawable = new AlphaDrawable(drawable);
        alphaDrawable.setAlpha(0.6f);
        alphaDrawable.setIconColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
        return alphaDrawable;
    }


    // 成功删除群成员后发送
    public static class DeleteGroupMemberEvent extends EventBusMessage {
        /**
         * Posted on the default EventBus by removeSelectedMembers after a successful removal.
         */
        public DeleteGroupMemberEvent(String filter) {
            super(filter);
        }
    }

}
