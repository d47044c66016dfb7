/*
 * Shows a paged list of recommended interest groups under a fixed header, and switches to a blank
 * view when a refresh returns none. GroupAdapter serves as the XBaseView's unify listener and
 * reports group actions back to this fragment. onLoadingChanged reloads from offset 0 and
 * onLoadingFinished loads more from the current item count; both go through loadGroups. That
 * method fetches 20 groups per Retrofit call, replacing the list on refresh and appending to it on
 * load-more.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.modules.main.model.bean.InterestGroup;
import cn.galvivo.modules.main.ui.adapter.GroupAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InterestGroupFragment extends BaseFragment implements GroupAdapter.GroupActionListener {
    private XBaseView<Group, GroupAdapter.GroupViewHolder> groupView;
    private View headerView;
    private BlankView blankView;
    private GroupAdapter groupAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_interest_group, container, false);
        groupView = parentView.findViewById(R.id.xbv_group);
        blankView = parentView.findViewById(R.id.blank_view);
        groupView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Inflated without a parent and then reused: its count text becomes the recommendation
        // label and its help view is hidden.
        headerView = inflater.inflate(R.layout.view_contact_header, null);
        groupView.getItemAdapter().setHeaderView(headerView, groupView.getRecyclerView());
        groupAdapter = new GroupAdapter(getContext(), false);
        groupAdapter.setShowTopBorder(true);
        groupAdapter.setListener(this); // 设置群组操作的监听
        // The adapter, not this fragment, receives the XBaseView's list callbacks.
        groupView.setUnifyListener(groupAdapter);
        TextView userText = headerView.findViewById(R.id.user_count);
        userText.setText(R.string.recommend_for_you);
        View helpView = headerView.findViewById(R.id.help);
        helpView.setVisibility(View.GONE);
        blankView = parentView.findViewById(R.id.blank_view);
        return parentView;
    }

    @Override
    protected void loadData(final Callbacks.ResultCallback callback, boolean forceRefresh, boolean notify) {
        // Only starts the refresh UI; the callback and both flags are ignored here.
        groupView.startRefresh();
    }

    private void loadGroups(final boolean refresh, final int offset) {
        // A refresh always asks for offset 0, whatever offset is passed. Example: with 40 groups
        // already loaded, a load-more asks for offset 40 with a limit of 20.
        Call<InterestGroup> call = RetrofitManager.getInstance().getApi().getInterestGroups(refresh ? 0 : offset, 20);
        call.enqueue(new Callback<InterestGroup>() {
            @Override
            public void onResponse(Call<InterestGroup> call, Response<InterestGroup> response) {
                InterestGroup body = response.body();
                // The matching spinner is stopped before the body is checked, so it ends even when
                // the response carries no body.
                if (refresh) {
                    groupView.stopRefresh();
                } else groupView.stopLoadMore();

                if (body != null) {
                    if (refresh) {
                        // A refresh replaces the items and shows the blank view when no group came
                        // back. A load-more only appends and leaves visibility as it was.
                        groupView.getItemAdapter().setItems(body.groups);
                        updateVisibility(EmptyCheckUtil.hasCollectionItems(body.groups));
                    } else {
                        groupView.getItemAdapter().appendItems(body.groups);
                    }
                } else {
                    // A null body, as Retrofit gives for a non-2xx response, shows the blank view
                    // on refresh and is ignored on load-more.
                    if (refresh) {
                        updateVisibility(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<InterestGroup> call, Throwable t) {
                // A network failure only ends the spinner; items and visibility stay unchanged.
                if (refresh) {
                    groupView.stopRefresh();
                } else groupView.stopLoadMore();
            }
        });
    }


    @Override
    public void onGroupClick(Group group) {

    }

    /**
     * Exactly one of the list and the blank view is visible, and the blank view is given null info
     * when shown.
     */
    private void updateVisibility(boolean hasGroups) {
        if (hasGroups) {
            groupView.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
        } else {
            groupView.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo(null);
        }
    }

    @Override
    public void onLoadingChanged(boolean refresh) {
        loadGroups(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean loadMore) {
        // The offset is the number of items already held, or 0 when getData returns null.
        loadGroups(false, (groupView.getData() != null) ? groupView.getData().size() : 0);
    }
}
