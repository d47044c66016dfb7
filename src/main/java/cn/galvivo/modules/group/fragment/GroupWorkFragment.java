/*
 * Shows the works posted to one group's space in a refreshable list, 20 per request, with an empty
 * state that can also show the group notice. The list widget drives loading: onLoadingChanged
 * reloads from offset 0, and onLoadingFinished appends from the current item count. loadData and
 * the two EventBus events start a refresh through the widget. After each refresh the group role is
 * passed to the hosting GroupZoneActivity. The option menu on a video item lets the user delete
 * the item, and lets managers also recommend it. Both actions go through the server, then update
 * the list in place and post an EditGroupWorkEvent.
 */
package cn.galvivo.modules.group.fragment;

import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.AnnounceChangeEvent;
import cn.galvivo.modules.group.activity.GroupAnnounceListActivity;
import cn.galvivo.modules.group.activity.GroupZoneActivity;
import cn.galvivo.modules.im.model.bean.BodyEditGroupWork;
import cn.galvivo.modules.im.model.bean.EditGroupWorkEvent;
import cn.galvivo.modules.im.model.bean.GroupWorkList;
import cn.galvivo.modules.im.model.bean.UpGroupWorkEvent;
import cn.galvivo.modules.im.ui.adapter.GroupWorkAdapter;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;

public class GroupWorkFragment extends BaseFragment implements View.OnClickListener, GroupWorkAdapter.GroupWorkListener {
    private XBaseView<GroupWorkList.Item, GroupWorkAdapter.GroupWorkViewHolder> listView;
    private BlankView emptyView;
    private String groupId;
    /**
     * Recomputed from GroupWorkList.role on every non-null response; roles "400" and "300" count
     * as manager and unlock the recommend option in showItemMenu.
     */
    private boolean isManager = false;
    public View noticeLayout;
    public TextView noticeText;

    public GroupWorkFragment() {
    }

    /**
     * The group id travels in the arguments under "groupid", the key read back in onCreate.
     */
    public static GroupWorkFragment newInstance(String gid) {
        GroupWorkFragment fragment = new GroupWorkFragment();
        Bundle bundle = new Bundle();
        bundle.putString("groupid", gid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the whole life
        // of the fragment.
        EventBus.getDefault().register(this);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            groupId = bundle.getString("groupid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_work, container, false);
        // The adapter gets this fragment as its GroupWorkListener, which routes item option taps
        // and notice taps back here.
        listView = (XBaseView) view.findViewById(R.id.xbv_group_work);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));
        GroupWorkAdapter groupWorkAdapter = new GroupWorkAdapter(getContext(), this);
        emptyView = (BlankView) view.findViewById(R.id.bv_empty);
        listView.setUnifyListener(groupWorkAdapter);
        noticeLayout = view.findViewById(R.id.group_notice);
        noticeLayout.setOnClickListener(this);
        noticeText = (TextView) view.findViewById(R.id.group_notice_text);
        return view;
    }

    /**
     * The arguments are not used; the list widget's refresh ends up calling loadWorks(true, 0)
     * through onLoadingChanged.
     */
    @Override
    protected void loadData(ResultCallback loadComplete, boolean isRefresh, boolean showLoading) {
        listView.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpGroupWorkEvent event) {
        if (event != null) {
            listView.startRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnnounceChangeEvent event) {
        listView.startRefresh();
    }

    /**
     * A refresh always requests offset 0, whatever offset is passed. The matching refresh or
     * load-more indicator is stopped first on both success and failure.
     */
    private void loadWorks(final boolean refresh, int offset) {
        RetrofitManager.getInstance().getApi().getGroupWorks(groupId, refresh ? 0 : offset, 20)
                .enqueue(new Callback<GroupWorkList>() {
                    @Override
                    public void onResponse(Call<GroupWorkList> call, retrofit2.Response<GroupWorkList> response) {
                        if (refresh) listView.stopRefresh();
                        else listView.stopLoadMore();
                        GroupWorkList list = response.body();
                        if (list != null) {
                            // The role and the notice are read from static fields of
                            // GroupWorkList, not from the response object.
                            if ("400".equals(GroupWorkList.role) || "300".equals(GroupWorkList.role)) {
                                isManager =  true;
                            } else {
                                isManager =  false;
                            }
                            // A refresh replaces all items, and an empty page switches to the
                            // empty state; a load-more page is appended.
                            if (refresh) {
                                listView.getItemAdapter().setItems(list.obs);
                                if (EmptyCheckUtil.hasCollectionItems(list.obs)) {
                                    listView.setVisibility(View.VISIBLE);
                                    noticeLayout.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.GONE);
                                } else {
                                    showEmptyState();
                                }
                                // The host must be GroupZoneActivity, or this cast throws.
                                if (getActivity() != null) {
                                    GroupZoneActivity activity = (GroupZoneActivity) getActivity();
                                    activity.role = GroupWorkList.role;
                                    activity.updateCardVisibility();
                                }
                            } else {
                                listView.getItemAdapter().appendItems(list.obs);
                            }
                        } else {
                            // A null body on a refresh shows the empty state; on load-more it is
                            // ignored.
                            if (refresh) {
                                showEmptyState();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupWorkList> call, Throwable t) {
                        if (refresh) listView.stopRefresh();
                        else listView.stopLoadMore();
                    }
                });
    }

    /**
     * The group notice is shown above the empty view only when it has text; the list itself is
     * always hidden here.
     */
    private void showEmptyState() {
        if (EmptyCheckUtil.hasText(GroupWorkList.group_notice)) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(GroupWorkList.group_notice);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setInfo(MyApplication.getResString(R.string.no_work));
    }

    @Override
    public void onLoadingChanged(boolean firstScreen) {
        loadWorks(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean firstScreen) {
        // The next page starts after the items already loaded: with 20 items the request asks for
        // offset 20.
        loadWorks(false, listView.getData().size());
    }

    @Override
    public void onWorkOptionClick(final GroupWorkList.Item item) {
        // Only video items with an item_id get a menu; their target is cast to GroupWorkList.Work
        // to read the recommend flag.
        if (item.item_id != null && "video".equals(item.target_type)) {
            showItemMenu(((GroupWorkList.Work) item.target).recommend, item);
        }
    }

    @Override
    public void onNoticeClick() {
        GroupAnnounceListActivity.start(getContext(), groupId, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_notice:
                onNoticeClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Managers get "recommend", or "recommended" once the work is already recommended;
     * "recommended" and "cancel" reach the default branch and do nothing. Every user gets "delete"
     * and "cancel", so a non-manager sees two entries and a manager sees four.
     */
    private void showItemMenu(boolean recommend, final GroupWorkList.Item item){
        BottomPopDialog dialog = new BottomPopDialog(getContext());
        List<PopStringItem> items = new ArrayList<>();
        if(isManager) {
            if (recommend) {
                items.add(new PopStringItem("recommended", "已推荐"));
            } else {
                items.add(new PopStringItem("recommend", "推荐上热门"));
            }
        }
        items.add(new PopStringItem("delete", "从群空间删除"));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem popItem) {
                switch (popItem.getId()) {
                    case "delete":
                        // Deleting asks for confirmation first; only the positive button sends the
                        // request.
                        final MessageDialog dialog = new MessageDialog(getContext());
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setContentText("确定要删除作品吗？");
                        dialog.setLeftText("取消");
                        dialog.setRightText("确定");
                        dialog.show();
                        dialog.setListener(new MessageDialog.ButtonCallback() {
                            @Override
                            public void onNegative() {}

                            @Override
                            public void onPositive() {
                                updateWork(item, "delete");
                            }
                        });
                        break;
                    case "recommend":
                        updateWork(item, "recommend");
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();

    }

    /**
     * Sends item_id and the action as kind, and shows a progress dialog that is dismissed on both
     * success and failure. Only state 200 changes the list.
     */
    private void updateWork(final GroupWorkList.Item item, final String action) {
        final BodyEditGroupWork body = new BodyEditGroupWork();
        body.item_id = item.item_id;
        body.kind = action;

        final LoadingDialog dialog = AppUtil.showProgressDialog(getContext(), MyApplication.getResString(R.string.submit));
        RetrofitManager.getInstance().getApi().editGroupWork(groupId, body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, retrofit2.Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(dialog);
                if (response.body() != null) {
                    if (response.body().state == 200) {
                        if (action.equals("delete")) {
                            // The item is removed locally rather than reloading the list.
                            listView.getItemAdapter().removeItem(item);
                            EventBus.getDefault().post(new EditGroupWorkEvent(""));
                        } else if (action.equals("recommend")) {
                            ((GroupWorkList.Work) item.target).recommend = true;
                            // Marking the work as recommended makes the next menu show "已推荐"; only
                            // that row is redrawn, at the item's current index.
                            listView.getItemAdapter().notifyItemChanged(listView.getData().indexOf(item));
                            EventBus.getDefault().post(new EditGroupWorkEvent(""));
                        }
                    } else if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        // Other states show the server's error_msg as a toast, when it has text,
                        // and also print it to standard output.
                        ToastUtil.showToast(getContext(), response.body().data.error_msg);
                        System.out.print(response.body().data.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                AppUtil.safeDismiss(dialog);
            }
        });

    }

}
