/*
 * Base screen for paged user lists: subclasses supply each page through fetchUserCollection, and
 * this class handles pull-to-refresh, paging, keyword search and row binding. onCreate,
 * refreshList and a header pull all reload the first page, while a footer pull appends the page
 * after the last loaded user's seq. Search mode swaps the source to ServerApi.searchUsers with the
 * same cursor scheme, and clearing the text restores the unsearched list kept in allUsers.
 * UserListAdapter reads the users field directly, so every change to it is followed by
 * notifyDataSetChanged.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.UserCollection;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.activity.follow.UserDetailClickListener;
import cn.galvivo.ui.activity.follow.UserItemHolder;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表的基类
 *
 */
public abstract class NewUserListActivity extends BaseActivity implements View.OnClickListener {

    protected PullToRefreshView pullToRefreshView;
    protected UserListAdapter userAdapter;
    protected TopBar topBar;
    protected LinearLayout bottomLayout;
    //当前用户id
    protected Integer currentUserId;
    //开启该activity获得的用户id
    protected Integer userId;
    //上一个activity传过来的视频id
    protected Integer videoId;
    /**
     * Passed to searchUsers and compared in bindUserItem, where "contact" and "buyVipForOther"
     * suppress the row click. It is not assigned in this class, so it stays null unless a subclass
     * sets it.
     */
    protected String listSource;
    protected BlankView blankView;
    // 搜索相关
    protected Button topBarRightButton;
    protected View searchBar;
    protected ImageView backSearchButton; // 返回按钮
    private EditText searchInput;  // 输入搜索关键字
    private ImageView clearSearchButton; // 删除按钮
    private TextView searchButton;  // 点击后执行搜索
    protected boolean searching; // 当前是否搜索状态
    protected String keyword; // 搜索关键字
    /**
     * List the adapter shows; it becomes null if a first-page fetch returns no collection, which
     * getCount treats as empty.
     */
    protected List<User> users = new ArrayList<>();
    /**
     * Page size sent with every search request; fetchUserCollection receives only the cursor.
     */
    protected final int pageSize = 20;

    /**
     * Last non-search first page. After such a load it is the same list object as users, so pages
     * appended by loadNextPage also land here, and afterTextChanged can restore it whole.
     */
    protected List<User> allUsers = new ArrayList<>();
    /**
     * Appended to the collection's user number to form userCountText, e.g. 35 with suffix " fans"
     * gives "35 fans".
     */
    protected String userCountSuffix = "";

    private PullToRefreshView.HeaderRefreshListener headerListener =
            new PullToRefreshView.HeaderRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    loadFirstPage();
                }
            };

    private PullToRefreshView.FooterRefreshListener footerListener =
            new PullToRefreshView.FooterRefreshListener() {
                @Override
                public void onFooterRefresh(PullToRefreshView view) {
                    loadNextPage();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_list);

        currentUserId = ServerApi.getCurrentUserId();
        // Missing extras default to 0, so these Integer fields are never null after onCreate.
        userId = this.getIntent().getIntExtra("byUserId", 0);
        videoId = this.getIntent().getIntExtra("video_id", 0);
        // When buying VIP for someone else, the top bar's right button is hidden.
        boolean buyVipForOther = getIntent().getBooleanExtra("buy_vip", false);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_box);
        String topTitle = this.getIntent().getStringExtra("topTitle");
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        topBar.setTitle(topTitle);

        topBarRightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        topBarRightButton.setOnClickListener(this);
        if (buyVipForOther) {
            topBarRightButton.setVisibility(View.GONE);
        }
        blankView = (BlankView) findViewById(R.id.blank_view);

        pullToRefreshView = (PullToRefreshView)
                findViewById(R.id.everyday_list_pull_to_refresh_layout);
        pullToRefreshView.setOnHeaderRefreshListener(headerListener);
        pullToRefreshView.setOnFooterRefreshListener(footerListener);
        pullToRefreshView.setHeaderRefreshEnabled(true);
        pullToRefreshView.setFooterRefreshEnabled(true);

        ListView userList = (ListView) findViewById(R.id.user_list);
        userAdapter = new UserListAdapter();
        userList.setAdapter(userAdapter);

        ///////////////////////// 搜索相关
        searchBar = findViewById(R.id.top_search);
        backSearchButton = (ImageView) findViewById(R.id.back_search);
        backSearchButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_text);
        clearSearchButton = (ImageView) findViewById(R.id.search_delete);
        clearSearchButton.setOnClickListener(this);
        searchButton = (TextView) findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        // One object serves as both key listener and text watcher, so Enter and clearing the text
        // work on the same search state.
        SearchTextWatcher textWatcher = new SearchTextWatcher();
        searchInput.setOnKeyListener(textWatcher);
        searchInput.addTextChangedListener(textWatcher);

        // onAfterInit runs after all views are bound but before the first load, so subclasses can
        // set listSource or userCountSuffix in time.
        onAfterInit();
        refreshList();
    }

    protected void refreshList() {
        loadFirstPage();
    }

    /**
     * Replaces users with the first page, fetched with a null cursor, behind a progress dialog;
     * the AsyncTask fetches off the UI thread and applies the result in onPostExecute.
     */
    private void loadFirstPage() {
        new AsyncTask() {
            private List<User> pageUsers;
            Dialog progressDialog;
            UserCollection collection = null;

            @Override
            protected Object doInBackground(Object[] params) {
                // execute passes an empty String[], so this cast holds.
                return loadUsers((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(NewUserListActivity.this,
                        MyApplication.getResString(R.string.load_data));
            }

            protected Integer loadUsers(String... params) {
                if (searching) {
                    pageUsers = ServerApi.searchUsers(
                            listSource, keyword, null, pageSize);
                } else {
                    // Only a non-search load refreshes allUsers, so a search never overwrites the
                    // list restored when the query is cleared.
                    collection = fetchUserCollection(null);
                    if (collection != null) {
                        pageUsers = collection.getUserList();
                        allUsers = pageUsers;
                    }
                }
                return 0;
            }

            protected void onLoaded(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                // If the fetch returned nothing, pageUsers is null and the list is emptied.
                users = pageUsers;
                userAdapter.notifyDataSetChanged();
                if (collection != null && collection.getUserNumber() != null) {
                    // Keeps the previous count text when the collection or its number is null.
                    userCountText = collection.getUserNumber() + userCountSuffix;
                }
                onUsersChanged();
                // Ends the header spinner whether or not data arrived.
                pullToRefreshView.headerRefreshComplete();
            }
        }.execute(new String[0]);

    }

    protected void onUsersChanged() {

    }

    /**
     * Appends the page that follows the last shown user, using that user's seq as the cursor for
     * both search and normal lists; result 1 means new items arrived, 0 means nothing to add.
     */
    private void loadNextPage() {
        new AsyncTask() {
            private List<User> moreUsers;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadMoreUsers((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoadMoreDone((Integer) result);
            }

            protected Integer loadMoreUsers(String... params) {
                // With nothing loaded there is no cursor, so paging does nothing until a first
                // page exists.
                if (EmptyCheckUtil.isEmptyCollection(users)) {
                    return 0;
                }
                User lastUser = users.get(users.size() - 1);
                if (lastUser == null) {
                    return 0;
                }
                if (searching) {
                    moreUsers = ServerApi.searchUsers(
                            listSource, keyword, lastUser.getSeq(), pageSize);
                } else {
                    UserCollection moreCollection = fetchUserCollection(lastUser.getSeq());
                    if (moreCollection != null) {
                        moreUsers = moreCollection.getUserList();
                    }
                }
                // Example: 20 users shown and the server returns 12 more, so this returns 1 and
                // the list grows to 32; an empty or null page returns 0.
                if (EmptyCheckUtil.hasCollectionItems(moreUsers)) {
                    return 1;
                }
                return 0;
            }

            protected void onLoadMoreDone(Integer result) {
                if (result == 1) {
                    users.addAll(moreUsers);
                    userAdapter.notifyDataSetChanged();
                }
                // Ends the footer spinner even when nothing was appended.
                pullToRefreshView.footerRefreshComplete();
            }
        }.execute(new String[0]);
    }

    /**
     * Subclasses fetch one page on the background thread; seq is null for the first page and
     * otherwise the seq of the last user already shown.
     */
    protected abstract UserCollection fetchUserCollection(String seq);

    protected void onAfterInit() {

    }

    @Override
    public void onClick(View v) {
        if (v == backSearchButton) {
            // The back arrow in the search bar closes the whole screen.
            this.finish();
        } else if (v == clearSearchButton) {
            searching = false;
            // Clearing the text fires afterTextChanged, which shows allUsers again.
            searchInput.setText("");
        } else if (v == searchButton) {
            keyword = searchInput.getText().toString();
            // An empty keyword leaves the current mode and list unchanged.
            if (!keyword.equals("")) {
                searching = true;
                loadFirstPage();
            }
        }
    }

    /**
     * Reads the outer users field on each call, so swapping the list needs only
     * notifyDataSetChanged. Rows come from getUserItemView, then subclasses decorate them in
     * onItemBound.
     */
    public class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public User getUser(int position) {
            return users.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User user = getUser(position);
            View view = getUserItemView(position, convertView, user, parent);
            onItemBound(view, user);
            return view;
        }
    }

    //子类实现，用于填充数据
    protected void onItemBound(View view, User user) {
    }

    /**
     * Override point for a different row; the default binds user_item3 with source page
     * "user_list".
     */
    protected View getUserItemView(int position, View convertView, User user, ViewGroup parent) {
        return bindUserItem(this, user, position, convertView, "user_list", listSource, parent);
    }

    /**
     * Text shown in every row's name view; empty until a first page with a user number loads.
     */
    private String userCountText = "";

    /**
     * View-holder pattern: a new row is inflated and its child views cached in a UserItemHolder
     * under tag_first, a recycled row reuses that holder, and either way only the data is rebound.
     */
    private View bindUserItem(final Activity activity, User user, int position,
                              View convertView, String sourcePage, String listSource, ViewGroup viewGroup) {
        View view;
        UserItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.user_item3, viewGroup, false);
            holder = new UserItemHolder();
            holder.headIcon = (HeadIconView) view.findViewById(R.id.logo);
            holder.nameMedal = (NameMedalView) view.findViewById(R.id.name_medal_view);
            holder.nameMedal.setNameMaxEms(5);
            holder.followIcon = (ImageView) view.findViewById(R.id.user_right_btn);
            holder.inviteIcon = (ImageView) view.findViewById(R.id.check_box);
            holder.actionView = view.findViewById(R.id.head_view);
            holder.nameText = (TextView) view.findViewById(R.id.number);
            holder.subtitleText = (TextView) view.findViewById(R.id.help);
            view.setTag(R.id.tag_first, holder);
        } else {
            view = convertView;
            holder = (UserItemHolder) view.getTag(R.id.tag_first);
        }
        holder.headIcon.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
        // Rows from contact or buy-VIP-for-others lists get no click to the user detail page.
        if ("contact".equals(listSource) || "buyVipForOther".equals(listSource)) {
        } else {
            view.setOnClickListener(new UserDetailClickListener(activity, user));
        }
        holder.nameMedal.bindUser(user);
        // The follow click is wired only when applyFollowState returns true for this user's state
        // and id.
        if (StateIconHelper.applyFollowState(
                user.getFollowState(), holder.followIcon, user.getIdInServer())) {
            holder.followIcon.setOnClickListener(
                    new FollowClickListener(activity, user, holder.followIcon, sourcePage));
        }
        // Only the first row shows the head view, so it acts as a header inside the rows.
        if (position == 0) {
            holder.actionView.setVisibility(View.VISIBLE);
        } else {
            holder.actionView.setVisibility(View.GONE);
        }
        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.nameText.setText(userCountText);
        holder.subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subtitle opens the help page in an H5Activity.
                H5Activity.start(activity, WebUrls.amityHelpUrl, true);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen started with request code 1002 that returns RESULT_OK makes the list
        // reload its first page.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                refreshList();
            }
        }
    }

    /**
     * Watches the search input: emptying it leaves search mode and shows allUsers again, and Enter
     * or the search key take the same path as the search button.
     */
    public class SearchTextWatcher implements TextWatcher, View.OnKeyListener {
        @Override
        public void afterTextChanged(Editable s) {
            if (EmptyCheckUtil.hasText(s.toString())) {
                clearSearchButton.setVisibility(View.VISIBLE);
            } else {
                // Restoring allUsers makes no network call; the last non-search list is shown as
                // it is.
                searching = false;
                clearSearchButton.setVisibility(View.GONE);
                users = allUsers;
                onUsersChanged();
                userAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both down and up events are consumed so the key never reaches the EditText, but the
            // search runs only once, on key up.
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
    }
}
