/*
 * Shows a group's recommended works in a list that can be refreshed and paged, with each page
 * fetched from the server API. The group id comes in through the fragment arguments, and the list
 * view and adapter are built in onCreateView. Every fetch goes through loadWorks. A refresh asks
 * for the first 20 items and replaces the list; a load-more asks for the 20 after the items
 * already held and appends them. An EditGroupWorkEvent on the EventBus starts a new refresh, and
 * an empty first page swaps the list for a blank view.
 */
package cn.galvivo.modules.group.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.model.bean.EditGroupWorkEvent;
import cn.galvivo.modules.im.model.bean.GroupWorkRecommendList;
import cn.galvivo.modules.im.ui.adapter.GroupWorkRecommendAdapter;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 圈子推荐阅片
 */

public class GroupWorkRecommendFragment extends BaseFragment implements GroupWorkRecommendAdapter.GroupWorkRecommendListener {

    private XBaseView<GroupWorkRecommendList.WorkRecommend, GroupWorkRecommendAdapter.GroupWorkRecommendViewHolder> mWorkListView;
    private String mGroupId;
    private GroupWorkRecommendAdapter mAdapter;
    private BlankView mEmptyView;

    public static GroupWorkRecommendFragment newInstance(String groupId) {
        GroupWorkRecommendFragment fragment = new GroupWorkRecommendFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate, or mGroupId stays null and is passed
        // as null to getGroupWorkRecommend.
        args.putString("groupid", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here and is undone in onDestroy, so events can arrive before
        // onCreateView has built the list; that is why onMessageEvent checks mWorkListView for
        // null.
        EventBus.getDefault().register(this);
        Bundle arg = getArguments();
        if (null != arg) {
            mGroupId = arg.getString("groupid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_work_recommend, container, false);
        mWorkListView = (XBaseView<GroupWorkRecommendList.WorkRecommend, GroupWorkRecommendAdapter.GroupWorkRecommendViewHolder>) view.findViewById(R.id.xbv_group_work);
        mEmptyView = (BlankView) view.findViewById(R.id.bv_empty);
        // 1 = vertical
        mWorkListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new GroupWorkRecommendAdapter(getContext(), this);
        mWorkListView.setUnifyListener(mAdapter);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditGroupWorkEvent event) {
        if (event != null) {
            if (mWorkListView != null) {
                mWorkListView.startRefresh();
            }
        }
    }

    @Override
    protected void loadData(ResultCallback callback, boolean isDirectLoad, boolean hasLoaded) {
        // Loading always starts as a refresh of the list view, whatever the flags are.
        mWorkListView.startRefresh();
    }

    private void loadWorks(final boolean isRefresh, int offset) {
        // The offset is forced to 0 on refresh; otherwise it is the caller's count of items
        // already held, and the page size is fixed at 20. For example, with 40 items shown a
        // load-more asks for offset 40 and count 20.
        Call<GroupWorkRecommendList> call = RetrofitManager.getInstance().getApi().getGroupWorkRecommend(mGroupId, isRefresh ? 0 : offset, 20);
        call.enqueue(new Callback<GroupWorkRecommendList>() {
            @Override
            public void onResponse(Call<GroupWorkRecommendList> workCall, Response<GroupWorkRecommendList> response) {
                // The matching indicator is stopped before the body is checked, so it ends even
                // when the body is null.
                if (isRefresh) {
                    mWorkListView.stopRefresh();
                } else {
                    mWorkListView.stopLoadMore();
                }
                GroupWorkRecommendList list = response.body();
                if (null != list) {
                    if (isRefresh) {
                        mWorkListView.getItemAdapter().setItems(list.recommend);

                        if (EmptyCheckUtil.hasCollectionItems(list.recommend)) {
                            mWorkListView.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                        } else {
                            showEmptyState();
                        }
                    } else {
                        mWorkListView.getItemAdapter().appendItems(list.recommend);
                    }
                } else {
                    // A null body on load-more leaves the list as it is; on refresh it shows the
                    // empty view, though the old items stay in the adapter.
                    if (isRefresh) showEmptyState();
                }
            }

            @Override
            public void onFailure(Call<GroupWorkRecommendList> call, Throwable t) {
                // A failure only ends the indicator; items already shown stay and no message is
                // given.
                if (isRefresh) {
                    mWorkListView.stopRefresh();
                } else {
                    mWorkListView.stopLoadMore();
                }
            }
        });
    }

    private void showEmptyState() {
        mWorkListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setInfo(MyApplication.getResString(R.string.no_work));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLoadingChanged(boolean init) {
        // Always fetches the first page; the init flag has no effect.
        loadWorks(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean isRefresh) {
        // The next offset is the number of items the list view holds now.
        loadWorks(false, mWorkListView.getData().size());
    }
}
