/*
 * A base screen that shows a paged list of users, where subclasses supply fetchUsers and may
 * override the empty text and canLoadMore. listController receives the list callbacks and routes
 * refresh and paging through dataProvider. A refresh calls fetchUsers with no cursor and no page,
 * and each later page passes the seq of the last loaded user plus the page number. When a load
 * completes, the blank view is updated according to whether the list holds users.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public abstract class UserListActivity extends BaseActivity implements View.OnClickListener {

    protected TopBar topBar;
    protected Button rightButton;
    protected final int pageSize = 20;
    protected Integer userId;
    private String title;

    private BlankView blankView;
    protected XBaseView<User, UserAdapter.UserViewHolder> listView;
    /**
     * isFollowMode is tied to canLoadMore, so a subclass that disables paging also turns off
     * follow mode in the adapter.
     */
    private UserAdapter<UserAdapter.UserViewHolder> listController = new UserAdapter() {

        @Override
        public void onItemClick(View view, Object itemEntity) {
            openUserDetail(view, (User) itemEntity);
        }

        @Override
        protected boolean isFollowMode() {
            return canLoadMore();
        }

        @Override
        public Object createHolder(View view, boolean isItem) {
            return newHolder(view, isItem);
        }

        public UserAdapter<UserAdapter.UserViewHolder>.UserViewHolder newHolder(View view, boolean isItem) {
            return new UserAdapter.UserViewHolder(view, isItem);
        }

        @Override
        public void onRefresh(boolean inAsync) {
            loadUsers(inAsync);
        }

        @Override
        public void onLoadMore(boolean inAsync) {
            // Paging goes back through listController with dataProvider, which ends in loadPage
            // below.
            listController.loadMore(listView, dataProvider);
        }

        @Override protected Context getLoaderContext() {return UserListActivity.this;}
    };

    protected void openUserDetail(View view, User user) {
        Intent intent = new Intent(this, NewUserDetailFontActivity.class);
        intent.putExtra("user_id", user.getIdInServer());
        startActivity(intent);
    }

    BaseListLoader.DataSource dataProvider = new BaseListLoader.EmptyDataSource(){
        @Override public List fetchList(boolean isRefresh) {
            return fetchUsers(null, null);
        }
        // The cursor is read from the current last item, so this works only after a refresh has
        // loaded at least one user.
        @Override public List loadPage(int currentPage) {
            // The cursor is the seq of the last item in the loaded data.
            return fetchUsers(listView.getData().get(listView.getData().size() - 1).getSeq(), currentPage);
        }
        @Override public boolean isEmpty() {return true;}
        // The loader's completion flag is forwarded as isUseRealList, which decides whether the
        // blank view is touched at all.
        @Override public void setLoadComplete(boolean hasData) {refreshEmptyView(hasData);}
    };

    /**
     * When the flag is false, nothing changes. Otherwise the blank view hides if the list has
     * items, and shows getEmptyText() if the list is empty.
     */
    protected void refreshEmptyView(boolean isUseRealList) {
        if (isUseRealList) {
            if (EmptyCheckUtil.hasCollectionItems(listView.getData()))
                blankView.setVisibility(View.GONE);
            else {
                blankView.setVisibility(View.VISIBLE);
                blankView.setInfo(getEmptyText());
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        blankView = (BlankView) findViewById(R.id.blank_view);
        // Defaults to 0 when the caller sent no "byUserId" extra.
        userId = getIntent().getIntExtra("byUserId", 0);
        title = getIntent().getStringExtra("topTitle");
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        topBar.setTitle(title);
        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        listView = (XBaseView) findViewById(R.id.user_list);
        // 1 为纵向布局
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, 1, false));
        listView.setUnifyListener(listController);
        // The first load passes inAsync false, as does the reload after request 1002.
        loadUsers(false);
    }

    private void loadUsers(boolean inAsync) {
        listController.refreshData(listView, this, 0, 0, dataProvider, inAsync);
    }

    @Override
    public void onClick(View view) {
    }

    protected abstract List<User> fetchUsers(String seq, Integer currentPage);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from request code 1002 reloads the list through a full refresh.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            loadUsers(false);
        }
    }

    /**
     * Returns null by default; subclasses override it to give the text shown on an empty list.
     */
    protected String getEmptyText() {
        return null;
    }

    /**
     * Returns true by default, which also keeps follow mode on in listController.
     */
    protected boolean canLoadMore() {
        return true;
    }

}
