/*
 * Shows the users that a given user follows, loaded from the server in pages of 20, with a header
 * view that holds recommended users and a follow count. The user id and title come from the
 * launching intent. The first onResume starts the list's refresh. onVisibleChanged loads the first
 * page, and onHintChanged loads later pages using the seq of the last loaded item as the cursor.
 * After each first-page load, updateEmptyState picks one of four layouts, depending on whether the
 * followed list and the recommended list have items.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.model.bean.UserFollowers;
import cn.galvivo.modules.main.model.bean.UserListItem;
import cn.galvivo.modules.main.ui.adapter.UserListAdapter;
import cn.galvivo.modules.main.ui.views.PartBlankView;
import cn.galvivo.modules.main.ui.views.UserFollowListHeadViewNormal;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.UserSearchActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.utils.Utils;

import retrofit2.Call;
import retrofit2.Response;

public class MyFollowActivity extends BaseActivity implements View.OnClickListener, UserListAdapter.LoadListener {

    private XBaseView<UserListItem, UserListAdapter.UserViewHolder> followListView;
    private UserListAdapter adapter;
    private XRefreshView refreshView;
    private PartBlankView partBlankView;
    private RelativeLayout cardContainer;
    private BlankView blankView;
    private TopBar topBar;
    private Button rightBtn;
    /**
     * True until the first onResume, so the automatic refresh runs once per activity instance.
     */
    private boolean needsRefresh = true;
    private UserFollowListHeadViewNormal headView;
    private Integer userId;
    private String title;
    /**
     * The total count from the latest response, shown in the header text instead of the number of
     * loaded items.
     */
    private int followCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow);

        // initArgument
        userId = getIntent().getIntExtra("userId", 0);
        title = getIntent().getStringExtra("title");
        if (userId != null) {
            // When the shown user is the current user, the title from the intent is replaced with
            // the string resource for one's own follow list.
            if (userId.equals(ServerApi.getCurrentUserId())) {
                title = MyApplication.getResString(R.string.my_attention);
            }
        } else {
            finish();
        }

        initViews();
        topBar.setRightButton(null,"添加好友");
        topBar.setRightBtnTextColor(Color.parseColor("#f55a45"));
        // Set after initViews, so this listener replaces the one that initViews put on the same
        // button; here the button opens AddFriendsActivity.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendsActivity.start(activity);
            }
        });

    }

    private void initViews() {
        topBar = (TopBar) this.findViewById(R.id.tb_title);
        topBar.setTitle(title);
        rightBtn = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        // Hidden until updateEmptyState finds followed users; INVISIBLE keeps the button's space
        // in the top bar.
        rightBtn.setVisibility(View.INVISIBLE);
        rightBtn.setOnClickListener(this);

        followListView = (XBaseView<UserListItem, UserListAdapter.UserViewHolder>) findViewById(R.id.xbv_my_followes);
        refreshView = (XRefreshView) findViewById(R.id.xrv_refresh);
        // Both pull gestures are off; this view is only shown as the container in the case with
        // recommended users but no followed users.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        partBlankView = (PartBlankView) findViewById(R.id.partblankview);
        partBlankView.setTipVisible(false);
        adapter = new UserListAdapter(this, this);

        cardContainer = (RelativeLayout) findViewById(R.id.cardview_container);
        blankView = (BlankView) findViewById(R.id.bv_my_follow);

        followListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter, built with this activity as its LoadListener, is registered as the list's
        // listener.
        followListView.setUnifyListener(adapter);

        headView = new UserFollowListHeadViewNormal(this);
        headView.setListVisible(false);
        followListView.getItemAdapter().setHeaderView(headView, followListView.getRecyclerView());
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            followListView.startRefresh();
        }
    }

    /**
     * A refresh sends a null cursor to get the first page, and a load-more sends nextSeq. The
     * callback first stops the spinner that matches the mode, then replaces or appends items.
     */
    private void loadFollowers(final boolean refresh, String nextSeq) {
        Call<UserFollowers> call = RetrofitManager.getInstance().getApi().getUserFollowings(String.valueOf(userId),
                refresh ? null : nextSeq,
                20);
        call.enqueue(new retrofit2.Callback<UserFollowers>() {
            @Override
            public void onResponse(Call<UserFollowers> call, Response<UserFollowers> response) {
                if (refresh) {
                    followListView.stopRefresh();
                } else {
                    followListView.stopLoadMore();
                }
                UserFollowers wrapper = response.body();
                if (wrapper != null) {
                    // Stored before the branch, so refresh and load-more responses both update the
                    // count that updateEmptyState shows.
                    followCount = wrapper.count;

                    if (refresh) {
                        // A refresh replaces both the followed list and the recommended users,
                        // then re-evaluates the layout; a load-more only appends and keeps the
                        // current layout.
                        followListView.getItemAdapter().setItems(wrapper.users);
                        headView.setUserList(wrapper.recommend_users);
                        updateEmptyState();
                    } else {
                        followListView.getItemAdapter().appendItems(wrapper.users);
                    }
                } else {
                    // A null body re-evaluates the layout using the data already held.
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<UserFollowers> call, Throwable t) {
                // A failed load-more only stops its spinner, so the items already shown stay in
                // place.
                if (refresh) {
                    followListView.stopRefresh();
                    updateEmptyState();
                } else {
                    followListView.stopLoadMore();
                }
            }
        });
    }

    /**
     * Handles four cases. Followed and recommended users both present: the list shows with the
     * header list and the count. Followed only: the list and count show and the header list is
     * hidden. Recommended only: the list is hidden and the header moves into cardContainer.
     * Neither: the full blank view shows. For example, 0 followed and 3 recommended users gives
     * the third case, and the add button stays INVISIBLE.
     */
    private void updateEmptyState() {
        if (EmptyCheckUtil.hasCollectionItems(followListView.getData()) && headView.hasItems()) {
            refreshView.setVisibility(View.GONE);
            blankView.setVisibility(View.GONE);
            followListView.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            headView.setListVisible(true);
            headView.setFollowCountVisible(true);
            headView.setFollowCountText("我的关注(" + followCount + ")");
        } else if (EmptyCheckUtil.hasCollectionItems(followListView.getData())) {
            refreshView.setVisibility(View.GONE);
            blankView.setVisibility(View.GONE);
            followListView.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            headView.setListVisible(false);
            headView.setFollowCountVisible(true);
            headView.setFollowCountText("我的关注(" + followCount + ")");
        } else if (headView.hasItems()) {
            refreshView.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
            followListView.setVisibility(View.GONE);
            rightBtn.setVisibility(View.INVISIBLE);
            headView.setListVisible(true);
            headView.setFollowCountVisible(false);
            partBlankView.setInfo("关注列表为空，快去添加好友");
            // The header is detached from the list before it is added to cardContainer, because a
            // view can have only one parent.
            Utils.removeViewFromParent(headView);
            cardContainer.addView(headView);
        } else {
            refreshView.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            followListView.setVisibility(View.GONE);
            rightBtn.setVisibility(View.INVISIBLE);
            blankView.setInfo("关注列表为空，快去添加好友");
        }
    }


    @Override
    public void onVisibleChanged(boolean firstTime) {
        loadFollowers(true, null);
    }

    @Override
    public void onHintChanged(boolean firstTime) {
        // Example: with 20 loaded items, the cursor is the seq of item 19, the last one; with no
        // items the cursor is null.
        loadFollowers(false, EmptyCheckUtil.hasCollectionItems(followListView.getData()) ?
                String.valueOf(followListView.getData().get(followListView.getData().size()-1).seq)
                :null);
    }




    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // Opens the search screen only while the button is visible, which happens only in the
            // layouts that have followed users.
            if (rightBtn.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(this, UserSearchActivity.class);
                intent.putExtra("kind","following");
                startActivity(intent);
            }
        }
    }

    /**
     * clearTop chooses PushHelper.openInNewTask over a plain startActivity; either way the userId
     * and title extras read in onCreate are passed.
     */
    public static void start(Context context, int userId, String title, boolean clearTop) {
        Intent intent = new Intent(context, MyFollowActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        if (clearTop) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startForResult(Activity activity, int userId, String title, int requestCode) {
        Intent intent = new Intent(activity, MyFollowActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, requestCode);
    }

}
