/*
 * Searches the members of one post, passed as the "post" extra, and shows the matches in a
 * vertical list. onCreate builds the list and a refresh view with both pull gestures off, then
 * gives the adapter, post and refresh view to a PostMemberManager; each doSearch passes the
 * inherited query string to that manager.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.SearchResultBaseActivity;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.adapter.PostMemberAdapter;
import cn.galvivo.ui.presenter.PostMemberManager;
import cn.galvivo.ui.view.RefreshHeaderView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;

import com.andview.refreshview.XRefreshView;

public class PostMemberSearchActivity extends SearchResultBaseActivity {

    private PostMemberManager memberPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PostBar postBar = (PostBar) getIntent().getSerializableExtra("post");
        XRefreshView refreshView = (XRefreshView) findViewById(R.id.refresh_view);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        PostMemberAdapter adapter = new PostMemberAdapter(this, postBar);
        recyclerView.setAdapter(adapter);

        // Both pull gestures are off, so the results change only through searches.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        refreshView.setPinnedContent(true);
        refreshView.setMoveForHorizontal(true);
        refreshView.setCustomHeaderView(new RefreshHeaderView(this));

        // Built before initFromIntent because doSearch dereferences memberPresenter, so any search
        // started from there or later needs it set.
        memberPresenter = new PostMemberManager(this, postBar, adapter, refreshView);

        initFromIntent();
    }


    @Override
    protected void doSearch() {
        // query is the search text field kept by the base search activity.
        memberPresenter.search(query);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_post_member;
    }
}
