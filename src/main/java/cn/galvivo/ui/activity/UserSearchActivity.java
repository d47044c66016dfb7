/*
 * Searches users on the server and lists the results in pages of 20. doSearch, also run on
 * pull-to-refresh, loads the first page through pageLoader when the query has text, and load-more
 * asks pageLoader for the page after the last loaded user. The kind extra goes into every search,
 * and the contact extra decides whether tapping a user opens that user's profile or returns the
 * user to the caller as the result.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.activity.SearchResultBaseActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class UserSearchActivity extends SearchResultBaseActivity {
    private XBaseView<User, UserAdapter.UserViewHolder> userListView;
    private String kind;
    private boolean contact;

    private int pageSize = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchText.setHint(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.search_user_hint));

        kind = getIntent().getStringExtra("kind");
        contact = getIntent().getBooleanExtra("contact", false);

        userListView = (XBaseView<User, UserAdapter.UserViewHolder>) findViewById(R.id.user_list);
        // 1 = vertical orientation
        userListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, 1, false));
        // The same UserAdapter instance is the view's listener and also drives refresh and
        // load-more through its refreshData and loadMore calls.
        userListView.setUnifyListener(unifyListener);

        initFromIntent();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_search;
    }

    @Override
    protected void doSearch() {
        // An empty or missing query does nothing, so refreshing with no text leaves the current
        // list in place.
        if (EmptyCheckUtil.hasText(query)) {
            unifyListener.refreshData(userListView, UserSearchActivity.this, 0, 0, pageLoader, false);
        }
    }

    BaseListLoader.DataSource pageLoader = new BaseListLoader.EmptyDataSource(){

        @Override
        public List<User> fetchList(boolean reload) {
            // The first page sends a null seq, and reload is ignored, so every fetch starts from
            // the beginning of the results.
            return ServerApi.searchUsers(kind, query, null, pageSize);
        }

        @Override
        public List<User> loadPage(int dataSize) {
            // The next page starts after the seq of the item at dataSize - 1. dataSize must be
            // between 1 and the loaded size, or get throws.
            String seq = ((User) userListView.getData().get(dataSize - 1)).getSeq();
            // With 20 users loaded, seq comes from the user at index 19 and the server is asked
            // for the next 20 after it.
            return ServerApi.searchUsers(kind, query, seq, pageSize);
        }
    };

    private UserAdapter<UserAdapter.UserViewHolder> unifyListener = new UserAdapter() {

        @Override
        public void onItemClick(View itemView, Object object) {
            openUser(itemView, (User) object);
        }

        @Override
        public Object createHolder(View view, boolean isItem) {
            // Holder creation goes through newViewHolder, so it is built in one place.
            return newViewHolder(view, isItem);
        }

        public UserViewHolder newViewHolder(View itemView, boolean isItem) {
            return new UserViewHolder(itemView, isItem);
        }

        @Override
        protected Context getLoaderContext() {
            return UserSearchActivity.this;
        }


        public void openUser(View itemView, User user) {

            // Outside contact mode the tap opens the user's detail page by server id and the
            // search screen stays open.
            if(!contact) {
                Intent intent = new Intent(UserSearchActivity.this, NewUserDetailFontActivity.class);
                intent.putExtra("user_id", user.getIdInServer());
                startActivity(intent);
            } else {
                // Picking a contact: hand the user back to the caller
                Intent data = new Intent();
                data.putExtra("user", user);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @Override
        public void onRefresh() {
            // Pull-to-refresh reruns the same query from the first page, with the same non-empty
            // check.
            doSearch();
        }

        @Override
        public void onLoadMore(boolean isPulldown) {
            unifyListener.loadMore(userListView, pageLoader);
        }
    };
}
