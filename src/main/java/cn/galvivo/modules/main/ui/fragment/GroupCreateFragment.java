/*
 * Lists the groups a user created, 20 per page. The adapter drives paging through onLoadingChanged
 * for a refresh from offset 0 and onLoadingFinished to append from the current count. When a
 * refresh finds no groups, recommended groups are listed under a tip header. In share mode inside
 * PostAndGroupActivity, tapping a group posts its id in a SelectGroupOrUserPostEvent and closes
 * the activity. Any ExitGroupEvent carrying a group id triggers a refresh, with EventBus
 * registration bound to the view's lifetime.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupCreateFragment extends BaseFragment implements GroupAdapter.GroupActionListener {

    public XBaseView<Group, GroupAdapter.GroupViewHolder> groupList;

    private GroupAdapter groupAdapter;

    private PartBlankView blankView;
    private PostAndGroupActivity postActivity;
    private Integer userId;
    private boolean shareMode;

    /**
     * userId is unboxed by putInt, so a null userId throws here.
     */
    public static GroupCreateFragment newInstance(Integer userId, boolean shareMode) {
        GroupCreateFragment groupCreateFragment = new GroupCreateFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);
        bundle.putBoolean("share", shareMode);
        groupCreateFragment.setArguments(bundle);
        return groupCreateFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are expected from newInstance; without them getArguments returns null and this
        // line throws.
        userId = bundle.getInt("user_id");
        shareMode = bundle.getBoolean("share");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_creatorjoin, container, false);
        // instanceof is already false for null, so the null check adds nothing to the result.
        if (getContext()!=null && getContext() instanceof PostAndGroupActivity){
            postActivity = (PostAndGroupActivity)getContext();
        }
        blankView = new PartBlankView(getActivity());
        groupList = (XBaseView<Group, GroupAdapter.GroupViewHolder>) view.findViewById(R.id.xbv_group);
        groupList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        groupAdapter = new GroupAdapter(getContext(),shareMode);
        groupAdapter.setListener(this);
        groupList.setUnifyListener(groupAdapter);
        // Paired with unregister in onDestroyView, so each view registers once. EventBus throws if
        // the same subscriber is registered twice.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    protected void loadData(ResultCallback callback, boolean refresh, boolean loadMore) {
        groupList.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void exitGroupEvent(ExitGroupEvent event) {
        if (event.groupId != null && groupList != null) {
            groupList.startRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onGroupClick(Group group) {
        // Outside share mode, or when hosted by another activity, tapping a group does nothing
        // here.
        if (postActivity != null && shareMode) {
            SelectGroupOrUserPostEvent selectEvent = new SelectGroupOrUserPostEvent("");
            selectEvent.groupIds = new ArrayList<>();
            selectEvent.groupIds.add(group.group_id);
            EventBus.getDefault().post(selectEvent);
            postActivity.finish();
        }
    }

    @Override
    public void onLoadingChanged(boolean force) {
        loadGroups(true,0);
    }

    @Override
    public void onLoadingFinished(boolean force){
        // The offset is the number of items already loaded: with 20 shown, the next page starts at
        // 20. With null data the offset is 0.
        loadGroups(false,groupList.getData()==null? 0:groupList.getData().size());
    }

    public void loadGroups(final boolean pullToRefresh,final int start) {
        // The server receives userId as a string, 20 as the page size, 0 in share mode and 1
        // otherwise, and the "created" filter.
        RetrofitManager.getInstance().getApi().getUserGroups("" + userId,start,20,shareMode?0:1 ,"created").enqueue(new Callback<GroupList>() {
            @Override
            public void onResponse(Call<GroupList> call, Response<GroupList> response) {
                // Only the spinner that matches the request type is stopped, pull-to-refresh or
                // load-more.
                if (pullToRefresh) {
                    groupList.stopRefresh();
                } else {
                    groupList.stopLoadMore();
                }
                if(response.body()!=null){
                    // A non-empty page hides the top border. On refresh it clears the
                    // recommendation header and replaces the items; on load-more it appends them.
                    if (EmptyCheckUtil.hasCollectionItems(response.body().group)){
                        groupAdapter.setShowTopBorder(false);
                        if (pullToRefresh) {
                            groupList.getItemAdapter().setHeaderView(null,groupList.getRecyclerView());
                            groupList.getItemAdapter().setItems(response.body().group);
                        }else {
                            groupList.getItemAdapter().appendItems(response.body().group);
                        }
                    }else if(pullToRefresh){
                        groupAdapter.setShowTopBorder(true);
                        if (EmptyCheckUtil.hasCollectionItems(response.body().recommend)){// 加载推荐数据
                            blankView.setInfo(MyApplication.getResString(R.string.recommend_tip));
                            groupList.getItemAdapter().setHeaderView(blankView,groupList.getRecyclerView());
                        }
                        groupList.getItemAdapter().setItems(response.body().recommend);
                    }
                }
            }
            @Override
            public void onFailure(Call<GroupList> call, Throwable t) {
                if (pullToRefresh) {
                    groupList.stopRefresh();
                } else {
                    groupList.stopLoadMore();
                }
            }
        });
    }

}
