/*
 * Shows user search results in a vertical list and opens a user's detail screen when a row is
 * tapped. The anonymous UserAdapter acts as the list's listener: a refresh logs a "search_people"
 * event with the inherited keyword and reloads through dataLoader, and reaching the end loads the
 * next page. dataLoader asks ServerApi for 20 users matching keyword per request. search()
 * triggers a refresh only once onCreateView has assigned listView.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import com.baidu.mobstat.StatService;

import java.util.List;

public class SearchResultUserFragment extends BaseSearchFragment {
    private XBaseView<User, UserAdapter.UserViewHolder> listView;
    private BlankView blankView;

    /**
     * One object both builds the row holders and drives loading. onRefresh and onLoadMore pass
     * this fragment's listView and dataLoader into the loader's own reloadData and loadMore.
     */
    private BaseListLoader<User, UserAdapter.UserViewHolder> listListener = new UserAdapter() {

        @Override
        protected Context getLoaderContext() {
            return SearchResultUserFragment.this.getContext();
        }

        @Override
        public void onItemClick(View view, Object item) {
            openUser(view, (User) item);
        }

        public void openUser(View view, User item) {
            Intent intent = new Intent(getLoaderContext(), NewUserDetailFontActivity.class);
            // The detail screen receives the user's server-side id under the "user_id" extra.
            intent.putExtra("user_id", item.getIdInServer());
            startActivity(intent);
        }

        @Override
        public void onRefresh(boolean firstLoad) {
            StatService.onEvent(getLoaderContext(), "search_people", keyword);
            // The firstLoad flag from the view is forwarded unchanged.
            listListener.reloadData(listView, dataLoader, firstLoad);
        }

        @Override
        public void onLoadMore(boolean loadMore) {
            listListener.loadMore(listView, dataLoader);
        }

        @Override
        public Object createHolder(View view, boolean fontAsset) {
            return newHolder(view, fontAsset);
        }

        public UserAdapter.UserViewHolder newHolder(View itemView, boolean fontAsset) {
            return new UserViewHolder(itemView, fontAsset);
        }


    };

    /**
     * fetchList and loadPage differ only in the page argument: null for the first request and
     * nextPage afterwards. Both use a page size of 20 and the current keyword.
     */
    BaseListLoader.DataSource dataLoader = new BaseListLoader.EmptyDataSource<User>() {
        @Override
        public List<User> fetchList(boolean first) {
            return ServerApi.getUserList(null, 20, keyword);
        }

        @Override
        public List<User> loadPage(int nextPage) {
            return ServerApi.getUserList(nextPage, 20, keyword);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setLoadComplete(boolean first) {
            // Only the first load decides the blank view, so appended pages never show or hide it.
            // Example: a first query that returns zero users makes the blank view visible with the
            // search_user_none promote text.
            if (first) {
                if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.search_user_none));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);

        listView = (XBaseView) view.findViewById(R.id.list);
        // Vertical and not reversed, so results read top to bottom.
        MyLinearLayoutManager manager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.getRecyclerView().setLayoutManager(manager);
        listView.setUnifyListener(listListener);

        blankView = (BlankView) view.findViewById(R.id.blank_view);

        return view;
    }

    @Override
    protected void search() {
        // listView is null until onCreateView runs, so an earlier search() does nothing and no
        // refresh is queued for later.
        if (listView != null) {
            listView.startRefresh();
        }
    }
}
