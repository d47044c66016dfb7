/*
 * Shows the groups a given user has joined, in a refreshable, pageable list, and lets the host
 * screen pick one when opened in share mode. The list widget reports a refresh or a page request
 * through onLoadingChanged and onLoadingFinished, and both call loadGroups. loadGroups fetches 20
 * groups from an offset and either replaces or appends the rows. When a refresh returns no joined
 * groups, the server's recommended groups are shown instead, under a tip header. A group-exit
 * event on the bus forces a fresh reload.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.modules.im.model.bean.ExitGroupEvent;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.modules.main.model.bean.GroupList;
import cn.galvivo.modules.main.ui.adapter.GroupAdapter;
import cn.galvivo.modules.main.ui.views.PartBlankView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupJoinFragment extends BaseFragment implements GroupAdapter.GroupActionListener {
    public XBaseView<Group, GroupAdapter.GroupViewHolder> listView;
    private GroupAdapter adapter;
    private Integer userId;
    private boolean isShareMode;

    /**
     * userId is unboxed into the bundle, so it must be non-null. share selects share mode, which
     * changes the request flag and enables the click-to-select behaviour.
     */
    public static GroupJoinFragment newInstance(Integer userId, boolean share) {
        GroupJoinFragment fragment = new GroupJoinFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);
        bundle.putBoolean("share", share);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are assumed to come from newInstance. A fragment built any other way has a
        // null bundle here.
        Bundle bundle = this.getArguments();
        userId = bundle.getInt("user_id");
        isShareMode = bundle.getBoolean("share");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_creatorjoin, container, false);
        // postActivity is only set when the host is a PostAndGroupActivity. Under any other host,
        // onGroupClick does nothing.
        if (getContext() != null && getContext() instanceof PostAndGroupActivity) {
            postActivity = (PostAndGroupActivity) getContext();
        }
        blankView = new PartBlankView(getActivity());

        listView = (XBaseView) view.findViewById(R.id.xbv_group);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new GroupAdapter(getContext(), isShareMode);
        adapter.setListener(this);
        listView.setUnifyListener(adapter);

        // Registered once the views exist and unregistered in onDestroyView, so bus events only
        // arrive while listView is usable.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void loadData(ResultCallback callback, boolean isLoadFromLocalServer, boolean needLoadFromServer) {
        // The loader flags are ignored, and every load simply restarts the list's refresh.
        listView.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void exitGroupEvent(ExitGroupEvent event) {
        // Any exit event that carries a group id reloads the whole list from offset 0.
        if (event.groupId != null && listView != null) {
            listView.startRefresh();
        }
    }



    private PartBlankView blankView;

    @Override
    public void onLoadingChanged(boolean isRefresh) {
        // A refresh always restarts from offset 0 and replaces the rows.
        loadGroups(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean isRefresh) {
        // The next page starts at the current row count. For example, with 20 rows loaded, the
        // request asks for start=20.
        loadGroups(false, listView.getData() == null ? 0 : listView.getData().size());
    }

    private PostAndGroupActivity postActivity;

    @Override
    public void onGroupClick(Group group) {
        // Selecting only works in share mode. It posts a single-group selection and closes the
        // host screen.
        if (postActivity != null && isShareMode) {
            SelectGroupOrUserPostEvent event = new SelectGroupOrUserPostEvent("");
            event.groupIds = new ArrayList<>();
            event.groupIds.add(group.group_id);
            EventBus.getDefault().post(event);
            postActivity.finish();
        }
    }

    public void loadGroups(final boolean isRefresh, final int start) {
        // The page size is fixed at 20. The fourth argument is 0 in share mode and 1 otherwise.
        Call<GroupList> call = RetrofitManager.getInstance().getApi().getUserGroups(userId + "", start, 20, isShareMode ? 0 : 1,"joined");
        call.enqueue(new Callback<GroupList>() {
            @Override
            public void onResponse(Call<GroupList> call, Response<GroupList> response) {
                // The matching indicator is stopped before the body is checked, so it stops even
                // when the body is null.
                if (isRefresh) {
                    listView.stopRefresh();
                } else {
                    listView.stopLoadMore();
                }
                if (response.body() != null) {
                    if (EmptyCheckUtil.hasCollectionItems(response.body().group)) {
                        adapter.setShowTopBorder(false);
                        if (isRefresh) {
                            // Drops any recommendation header left from an earlier empty result.
                            listView.getItemAdapter().setHeaderView(null, listView.getRecyclerView());
                            listView.getItemAdapter().setItems(response.body().group);
                        } else {
                            listView.getItemAdapter().appendItems(response.body().group);
                        }
                    } else {
                        // An empty page during load-more leaves the existing rows untouched.
                        if (isRefresh) {
                            adapter.setShowTopBorder(true);
                            // The tip header is only added when recommendations exist, but the
                            // rows are replaced with the recommend list either way.
                            if (EmptyCheckUtil.hasCollectionItems(response.body().recommend)) {
                                blankView.setInfo(MyApplication.getAppString(R.string.recommend_tip));
                                listView.getItemAdapter().setHeaderView(blankView, listView.getRecyclerView());
                            }
                            listView.getItemAdapter().setItems(response.body().recommend);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupList> call, Throwable t) {
                // A failure stops the indicator and keeps the current rows.
                if (isRefresh) {
                    listView.stopRefresh();
                } else {
                    listView.stopLoadMore();
                }
            }
        });
    }
}
