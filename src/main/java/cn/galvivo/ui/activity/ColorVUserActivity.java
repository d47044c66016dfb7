/*
 * Shows a two-tab list of users tied to either a post or a group: tab 0 lists friends and tab 1
 * lists people who may be of interest. onCreate decides group mode once from the "groupId" extra.
 * From then on the postId or groupId feeds both the adapter's invite state and the ServerApi
 * queries in fetchUsers. The anonymous UserAdapter forwards refresh and load-more requests to
 * pageCallback, which fetches pages of 20 users keyed by the seq of the last loaded user and shows
 * the blank view when a finished load leaves the list empty. Switching tabs, or returning from
 * request 1002 with RESULT_OK, reloads from the first page.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.SimpleTabView;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorVUserActivity extends BaseActivity {

    private XBaseView<User, UserAdapter.UserViewHolder> userList;
    private BlankView blankView;

    /**
     * Read once when the activity object is constructed, before onCreate, and used as the viewer
     * id in the friend queries.
     */
    private Integer currentUserId = ServerApi.getCurrentUserId();

    /**
     * These indices are also the list positions at which onCreate adds the tab titles, so the two
     * must stay in step.
     */
    private int friendTabIndex = 0;
    private int recommendTabIndex = 1;

    private int currentTab=friendTabIndex;
    private Integer postId;
    private boolean isGroup =false;
    private String groupId;



    /**
     * Exactly one of the two invite states is non-null: the post id outside group mode, or the
     * group id parsed as an int in group mode.
     */
    private UserAdapter<UserAdapter.UserViewHolder>listListener=new UserAdapter() {
        @Override
        protected Context getLoaderContext() {
            return ColorVUserActivity.this;
        }

        @Override
        protected Integer getPrimaryInviteState() {
            if (isGroup) {
                return null;
            } else {
                return postId;
            }
        }

        @Override
        protected Integer getSecondaryInviteState() {
            if (isGroup) {
                // groupId must hold a decimal integer here. Only group mode reaches this line, and
                // there hasText has already ensured the string is not empty.
                return Integer.parseInt(groupId);
            } else {
                return null;
            }
        }

        @Override
        public Object createHolder(View view, boolean isItem) {
            return newHolder(view, isItem);
        }

        public UserAdapter.UserViewHolder newHolder(View view, boolean isItem) {
            return new UserAdapter.UserViewHolder(view, isItem);
        }

        @Override
        protected boolean isFollowMode() {
            return false;
        }

        @Override
        public void onItemClick(View view, Object data) {
            openUserDetail(view, (User) data);
        }

        public void openUserDetail(View view, User data) {
            Intent intent = new Intent(ColorVUserActivity.this, NewUserDetailFontActivity.class);
            intent.putExtra("user_id", data.getIdInServer());
            startActivity(intent);
        }

        @Override
        public void onRefresh(boolean showLoading) {
            refreshList(showLoading);
        }

        @Override
        public void onLoadMore(boolean showLoading) {
            // Load-more ignores showLoading and always pages through pageCallback.
            loadMore(userList,pageCallback);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorv_user);
        // Defaults to 0 when the extra is missing.
        postId = getIntent().getIntExtra("postId", 0);
        groupId = getIntent().getStringExtra("groupId");
        // Any non-empty groupId switches to group mode, and every query then ignores postId.
        if (EmptyCheckUtil.hasText(groupId)) {
            isGroup = true;
        } else {
            isGroup = false;
        }
        List<String> titles = new ArrayList<String>();
        titles.add(friendTabIndex, getString(R.string.my_friend));
        titles.add(recommendTabIndex, getString(R.string.may_interest_people));


        userList = (XBaseView<User, UserAdapter.UserViewHolder>) findViewById(R.id.x_base_view);
        SimpleTabView tabView=(SimpleTabView)findViewById(R.id.tab_box);
        blankView=(BlankView)findViewById(R.id.blank_view);

        // The friends tab starts selected, which matches the initial value of currentTab.
        tabView.setTitlesAt(titles,friendTabIndex);
        tabView.setOnTabSelectListener(new SimpleTabView.OnTabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                switchTab(index);
            }
        });

        // 1 = vertical orientation
        userList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, 1, false));
        userList.setUnifyListener(listListener);
        refreshList(false);
    }

    private void switchTab(int index) {

        this.currentTab = index;
        refreshList(false);
    }

    BaseListLoader.DataSource pageCallback = new BaseListLoader.EmptyDataSource() {
        @Override
        public List loadPage(int page) {
            // Continues from the seq of the last item now shown. With an empty list there is no
            // cursor, so null is returned instead of a page.
            if (EmptyCheckUtil.hasCollectionItems(userList.getData())) {
                User lastUser = userList.getData().get(userList.getData().size() - 1);
                String seq = lastUser.getSeq();
                return fetchUsers(seq);
            }

            return null;
        }

        @Override
        public List fetchList(boolean showLoading) {
            // A full refresh passes a null seq so the fetch starts from the first page.
            return fetchUsers(null);
        }

        @Override
        public void setLoadComplete(boolean complete) {
            // Only a finished load changes the blank view.
            if (complete) {
                if (EmptyCheckUtil.hasCollectionItems(userList.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(null);
                }
            }
        }

        @Override
        public boolean isEmpty(){
            return true;
        }


    };

    private void refreshList(boolean showLoading) {
        // Reloads from scratch through pageCallback. It is called on creation, on each tab change,
        // and after a successful return from request 1002.
        listListener.refreshData(userList, this,
                0, 0, pageCallback, showLoading);
    }

    /**
     * Picks the query from the tab and the mode. For example, group mode on tab 1 calls
     * getGroupUsers(seq, 20, groupId), while non-group mode on tab 0 calls getPostMemberUsers with
     * postId and a null group. Any other tab value yields null.
     */
    private List fetchUsers(String seq) {
        List<User> data = null;
        if (currentTab == friendTabIndex) {
            if (isGroup) {
                data = ServerApi.getPostMemberUsers(currentUserId, seq, 20, null, groupId);
            } else {
                data = ServerApi.getPostMemberUsers(currentUserId, seq, 20, postId, null);
            }
        } else if (currentTab == recommendTabIndex) {
            if (isGroup) {
                data = ServerApi.getGroupUsers(seq, 20, groupId);
            } else {
                data = ServerApi.getPostUsers(seq, 20, postId);
            }
        }

        return data;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            refreshList(false);
        }
    }
}
