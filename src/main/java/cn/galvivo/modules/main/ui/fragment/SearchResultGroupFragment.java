/*
 * Shows group search results for the keyword held by BaseSearchFragment in a paged list, with a
 * blank view when a search returns nothing. search starts a refresh, and the adapter's loading
 * callbacks call loadGroups: a refresh replaces the list, and a load-more appends the next 20
 * groups starting at the current item count.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.modules.main.ui.adapter.GroupAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class SearchResultGroupFragment extends BaseSearchFragment implements GroupAdapter.GroupActionListener{

    private XBaseView<Group, GroupAdapter.GroupViewHolder> groupList;
    private BlankView blankView;

    private GroupAdapter groupAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);

        groupList = (XBaseView<Group, GroupAdapter.GroupViewHolder>) view.findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        groupList.getRecyclerView().setLayoutManager(layoutManager);
        groupAdapter = new GroupAdapter(getContext(), false);
        groupAdapter.setShowTopBorder(true);
        // The fragment is the adapter's listener, and its onLoadingChanged and onLoadingFinished
        // callbacks drive every fetch.
        groupAdapter.setListener(this);
        groupList.setUnifyListener(groupAdapter);

        blankView = (BlankView) view.findViewById(R.id.blank_view);

        return view;
    }

    @Override
    protected void search() {
        // search can be called before onCreateView has created the list, in which case nothing
        // happens.
        if (groupList != null) {
            groupList.startRefresh();
        }
    }

    private void setListVisible(boolean visible) {
        if (visible) {
            groupList.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
        } else {
            groupList.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo(null);
        }
    }

    private void loadGroups(final boolean refresh, final int lastPos) {
        new AsyncTask<Void, Void, List<Group>>(){

            @Override
            protected List<Group> doInBackground(Void... params) {
                // A refresh passes a null offset to get the first page; a load-more passes the
                // number of items already held. Both request 20 groups for the keyword.
                return ServerApi.getGroupList(refresh ? null : lastPos, 20, keyword);
            }

            @Override
            protected void onPostExecute(List<Group> groups) {
                super.onPostExecute(groups);

                // Only the indicator matching the kind of load is stopped.
                if (refresh) {
                    groupList.stopRefresh();
                } else {
                    groupList.stopLoadMore();
                }

                if (refresh) {
                    groupList. getItemAdapter().setItems(groups);
                    // Visibility changes only on refresh, so an empty appended page leaves the
                    // list shown.
                    setListVisible(EmptyCheckUtil.isNotEmpty(groups));
                } else {
                    groupList. getItemAdapter().appendItems(groups);
                }
            }
        }.execute();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        loadGroups(true, 0);
    }

    @Override
    public void onLoadingFinished(boolean isRefresh) {
        // For example, with 40 groups loaded the next request starts at offset 40; with no data it
        // starts at 0.
        loadGroups(false, groupList.getData() != null ? groupList.getData().size() : 0);
    }

    @Override
    public void onGroupClick(Group group) {

    }
}
