/*
 * Shows the user's block list, loaded once on the first resume through a Retrofit call, and lets
 * the user remove entries from it. The top-bar button switches a manage mode on and off; in that
 * mode a bottom bar offers select-all and delete. Selection lives in each item's hasSelect flag,
 * which the select-all, count and delete logic all read from the list view's data. A delete sends
 * the selected user ids with kind "delete". On state 200 it drops the selected rows, refreshes the
 * empty state and leaves manage mode.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.modules.main.model.bean.BlackListInfo;
import cn.galvivo.modules.main.ui.adapter.BlackListAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 黑名单
 */
public class BlackListActivity extends BaseActivity implements View.OnClickListener, BlackListAdapter.OnBlackItemClickListener {

    /**
     * Holds the loaded BlackItem list; its getData() is the single list that selection, counting
     * and removal all iterate.
     */
    private XBaseView<BlackListInfo.BlackItem, BlackListAdapter.BlackItemViewHolder> listView;

    private BlankView emptyView;

    private RelativeLayout buttonBar;
    private LinearLayout select_all; // 全选按钮
    private ImageView select_all_image;
    private TextView tv_select_all;
    private TextView tv_select_delete;

    private Button topBarRightBtn;

    private BlackListAdapter adapter;

    /**
     * True while the delete bar is shown; every change is copied into adapter.editable and
     * followed by updateManageUi.
     */
    private boolean manageMode;
    /**
     * Toggled by each select-all click and reset to false when manage mode ends, so the next
     * select-all click always selects.
     */
    private boolean selectAllFlag;

    /**
     * Keeps onResume from reloading the list each time the screen comes back to the front.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initViews();
    }

    private void initViews() {
        listView = (XBaseView) findViewById(R.id.x_base_view);
        emptyView = (BlankView) findViewById(R.id.blank_view);
        buttonBar = (RelativeLayout) findViewById(R.id.button_bar);
        select_all = (LinearLayout) findViewById(R.id.select_all);
        select_all_image = (ImageView) findViewById(R.id.select_all_image);
        tv_select_all = (TextView) findViewById(R.id.select_text);
        tv_select_delete = (TextView) findViewById(R.id.delete);
        // The right top-bar button is looked up through a separate resource class rather than this
        // module's R.
        topBarRightBtn = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);

        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, MyLinearLayoutManager.VERTICAL, false));
        adapter = new BlackListAdapter();
        adapter.setItemClickListener(this);
        // Starts false to match manageMode; the two are set together in onClick and
        // removeSelectedItems.
        adapter.editable = false;
        listView.setPreLoadCount(10);
        listView.setUnifyListener(adapter);

        // Stays hidden until a load returns a non-empty list; onClick ignores it while it is not
        // visible.
        topBarRightBtn.setVisibility(View.INVISIBLE);
        topBarRightBtn.setOnClickListener(this);
        tv_select_delete.setOnClickListener(this);
        select_all.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            // The refresh indicator started here is stopped in onResponse.
            listView.startRefresh();
            loadBlackList();
        }
    }

    @Override
    public void onBlackItemClick(BlackListInfo.BlackItem item) {
        // Redraws only the clicked row, found by its index in the data, then recounts the
        // selection for the select-all icon and label.
        listView.getItemAdapter().notifyItemChanged(listView.getData().indexOf(item));

        // 更新状态: 全选, 其他
        updateSelectAllState();
    }

    /**
     * Shows the bar with a cancel label in manage mode, or hides it with a manage label otherwise,
     * then syncs row selection through refreshSelection.
     */
    private void updateManageUi() {
        if (manageMode) {
            buttonBar.setVisibility(View.VISIBLE);
            topBarRightBtn.setText(getString(R.string.cancel));
        } else {
            buttonBar.setVisibility(View.GONE);
            topBarRightBtn.setText(getString(R.string.manage));
        }
        refreshSelection();
    }

    private void refreshSelection() {
        // Leaving manage mode clears every hasSelect flag through selectAll(false), so old
        // selections cannot be deleted later.
        if (!manageMode) {
            selectAllFlag = false;
            selectAll(selectAllFlag); // 清空任何选择状态
        } else {
            // Entering manage mode only redraws all rows, keeping any flags already set.
            listView.getItemAdapter().notifyAllChanged();
        }
    }

    private void loadBlackList() {
        Call<BlackListInfo> call = RetrofitManager.getInstance().getApi().getBlackList();
        call.enqueue(new Callback<BlackListInfo>() {
            @Override
            public void onResponse(Call<BlackListInfo> call, Response<BlackListInfo> response) {
                listView.stopRefresh();
                // Pull-to-refresh is turned off after the first reply, so the list is fetched only
                // once per screen.
                listView.setPullRefreshEnable(false);
                if (response != null) {
                    BlackListInfo info = response.body();
                    // A null body leaves the current items in place, but the empty state is still
                    // re-evaluated below.
                    if (info != null) {
                        listView.getItemAdapter().setItems(info.black_list);
                    }
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<BlackListInfo> call, Throwable t) {
            }
        });
    }

    private void updateEmptyState() {
        // Non-empty data shows the list and a Manage button. Empty data shows the blank view with
        // its message and hides the button, which also disables manage mode toggling.
        if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            topBarRightBtn.setVisibility(View.VISIBLE);
            topBarRightBtn.setText(getString(R.string.manage));
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setInfo("黑名单为空～");
            topBarRightBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With newTask the intent goes through PushHelper.openInNewTask; otherwise it is started from
     * the given context.
     */
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, BlackListActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private void deleteUsers(List<String> objectIds) {
        // Nothing selected means no dialog and no request.
        if (EmptyCheckUtil.isEmptyCollection(objectIds)) {
            return;
        }

        BlackListEdit edit = new BlackListEdit();
        edit.user_ids = objectIds;
        edit.kind = "delete";

        // The dialog is dismissed on both response and failure.
        final LoadingDialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().editBlackList(edit);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                // A reply without a body only closes the dialog; the selection is kept.
                if (response.body() == null) return;

                // Only state 200 removes rows. Any other state shows the server's error_msg as a
                // toast when one is present.
                if (response.body().state == 200) {
                    // 删除成功: 移除已选中的条目
                    removeSelectedItems();
                } else {
                    if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        ToastUtil.showToast(BlackListActivity.this, response.body().data.error_msg);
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
     * Removes rows by their current hasSelect flags, then updates the empty view before leaving
     * manage mode. That order lets updateManageUi set the final button text and hide the bar.
     */
    private void removeSelectedItems() {
        List<BlackListInfo.BlackItem> list = new ArrayList<>();
        for (BlackListInfo.BlackItem item : listView.getData()) {
            if (item.hasSelect)
                list.add(item);
        }
        // Matches are gathered first and removed in one call, so the data list is not changed
        // while it is being iterated.
        listView.getItemAdapter().removeItems(list);

        updateEmptyState();

        // 停止选择
        manageMode = false;
        adapter.editable = manageMode;
        updateManageUi();
    }

    private void updateSelectAllState() {
        List<String> list = new ArrayList<>();
        for (BlackListInfo.BlackItem item : listView.getData()) {
            if (item.hasSelect) {
                list.add(item.user_id);
            }
        }

        // All are selected when the counts match. For example, 3 of 3 selected lights the
        // select-all icon, while 2 of 3 does not.
        boolean selected = list.size() == listView.getData().size();
        select_all_image.setSelected(selected);

        updateSelectedCount(list.size());
    }

    private void updateSelectedCount(int count) {
        // Zero shows the default prompt string; otherwise the count is built into the text, so 2
        // gives "已选择2个用户".
        if (count == 0) {
            tv_select_all.setText(MyApplication.getResString(R.string.select_user));
        } else {
            tv_select_all.setText("已选择" + count + "个用户");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == topBarRightBtn) {
            // 管理/取消
            if (topBarRightBtn.getVisibility() != View.VISIBLE) return;

            manageMode = !manageMode;
            adapter.editable = manageMode;
            updateManageUi();

        } else if (view == tv_select_delete) {
            // 删除
            if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                // Only selected items with a non-empty user_id are sent.
                List<String> list = new ArrayList<>();
                for (BlackListInfo.BlackItem item : listView.getData()) {
                    if (item.hasSelect && EmptyCheckUtil.hasText(item.user_id)) {
                        list.add(item.user_id);
                    }
                }
                deleteUsers(list);
            }
        } else if (view == select_all) {
            // 全选/全清
            selectAllFlag = !selectAllFlag;
            selectAll(selectAllFlag);
        }
    }

    /**
     * Does nothing on empty data, not even the icon change. Otherwise it sets every flag, redraws
     * all rows and shows either the full count or zero.
     */
    private void selectAll(boolean select) {
        if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
            select_all_image.setSelected(select);
            for (BlackListInfo.BlackItem item : listView.getData()) {
                item.hasSelect = select;
            }
            listView.getItemAdapter().notifyAllChanged();

            if (select) {
                updateSelectedCount(listView.getData().size());
            } else {
                updateSelectedCount(0);
            }
        }
    }
}
