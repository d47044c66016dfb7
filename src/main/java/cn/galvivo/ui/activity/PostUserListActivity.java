/*
 * Lists the members of a post passed as the "postBar" extra, with pull-to-refresh and silent
 * load-more handed to a PostMemberManager. The screen closes at once when the extra is missing. A
 * top button, shown only when the post is followed, invites friends for owners and opens a menu
 * for everyone else; the search and back buttons open member search or close the screen.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.adapter.PostMemberAdapter;
import cn.galvivo.ui.presenter.PostMemberManager;
import cn.galvivo.ui.view.RefreshHeaderView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;

import com.andview.refreshview.XRefreshView;

public class PostUserListActivity extends BaseActivity implements View.OnClickListener {

    private ImageView addButton;
    private PostMemberManager presenter;
    /**
     * True when the post's rank is "30" or "20"; picks the top button's icon and its click action.
     */
    private boolean isOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_user_list);
        PostBar postBar = (PostBar) getIntent().getSerializableExtra("postBar");
        // Without the post nothing can load, so the screen finishes and skips the rest of setup.
        if (postBar == null) {
            finish();
            return;
        }
        isOwner = postBar.getRank().equals("30") || postBar.getRank().equals("20");

        XRefreshView refreshView = (XRefreshView) findViewById(R.id.refresh_view);

        addButton = (ImageView) findViewById(com.moxin.caipai.R.id.add_btn);
        addButton.setOnClickListener(this);
        addButton.setImageResource(isOwner ? R.drawable.nav_add_icon : R.drawable.nav_more_icon);
        // Hidden unless the post is followed, so the add-button click path runs only then.
        addButton.setVisibility(postBar.getFollowed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        PostMemberAdapter adapter = new PostMemberAdapter(this, postBar);
        recyclerView.setAdapter(adapter);


        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setPinnedContent(true);
        refreshView.setMoveForHorizontal(true);
        refreshView.setSilenceLoadMore(true);
        refreshView.setPreLoadCount(10);
        refreshView.setCustomHeaderView(new RefreshHeaderView(this));
        // Both gestures call presenter, which is assigned later in onCreate but before the user
        // can make any gesture.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                super.onLoadMore(isSilence);
                presenter.loadMore();
            }
        });

        presenter = new PostMemberManager(this, postBar, adapter, refreshView);
        // Starts the first load, since pull-to-refresh is not triggered automatically.
        presenter.refresh();
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            if (isOwner) {
                presenter.inviteFriends();
            } else {
                presenter.showAddMenu(addButton);
            }
        } else if (view.getId() == R.id.search_btn) {
            presenter.openSearch();
        } else if (view.getId() == R.id.back) {
            finish();
        }
    }
}
