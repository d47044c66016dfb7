/*
 * Lists pending applications for the PostBar passed in "postBar". PostMemberRequester loads them
 * into a PostApplyAdapter on a RecyclerView and reports failure or success through a callback that
 * shows or hides a BlankView. Rank "30" shows tabs for admin and join applications and starts on
 * the admin tab. Rank "20" hides the tabs and loads join applications only. Any other rank loads
 * nothing.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.adapter.PostApplyAdapter;
import cn.galvivo.ui.presenter.PostMemberRequester;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.SimpleTabView;

import java.util.ArrayList;
import java.util.List;

public class PostApplyActivity extends BaseActivity {

    /**
     * These values serve both as positions in the title list and as the tab ids that switchTab
     * compares.
     */
    private int adminTab = 0;
    private int joinTab = 1;
    private PostMemberRequester applyManager;
    private BlankView blankView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_apply);

        // The adapter, the requester and the rank check all use postBar without a null check, so
        // this extra is required.
        PostBar postBar = (PostBar) getIntent().getSerializableExtra("postBar");

        SimpleTabView tabView = (SimpleTabView) findViewById(R.id.tab_box);
        blankView = (BlankView) findViewById(R.id.blank_view);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layout = new MyLinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);

        PostApplyAdapter mApplyAdapter = new PostApplyAdapter(PostApplyActivity.this, postBar);
        recyclerView.setAdapter(mApplyAdapter);
        applyManager = new PostMemberRequester(this, postBar, mApplyAdapter);
        applyManager.setCallback(new PostMemberRequester.RequestCallback() {
            // On failure the blank view shows the member_none promote text; a later success hides
            // it again.
            @Override
            public void onFailure() {
                blankView.setInfo(PromoteHandler.getInstance().getPromote(
                        PromoteHandler.PROMOTE_KEY.member_none));
                blankView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess() {
                blankView.setVisibility(View.GONE);
            }
        });

        List<String> titles = new ArrayList<>();
        // List.add at an index works here only because index 0 is added before index 1; adding
        // index 1 first to the empty list would throw IndexOutOfBoundsException.
        titles.add(adminTab, getString(R.string.admin_apply_message));
        titles.add(joinTab, getString(R.string.join_apply_message));
        tabView.setTitlesAt(titles, adminTab);
        tabView.setOnTabSelectListener(new SimpleTabView.OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                switchTab(tabId);
            }
        });

        String rank = postBar.getRank();
        // Comparing from the string literals means a null rank matches neither branch, so no tab
        // is selected and no request is made.
        if ("30".equals(rank)) {
            tabView.setVisibility(View.VISIBLE);
            switchTab(adminTab);
        } else if ("20".equals(rank)) {
            tabView.setVisibility(View.GONE);
            applyManager.applyToJoin();
        }
    }

    /**
     * Tab ids other than adminTab and joinTab are ignored.
     */
    private void switchTab(int tabId) {
        if (tabId == adminTab) {
            applyManager.applyForAdmin();
        } else if (tabId == joinTab) {
            applyManager.applyToJoin();
        }
    }

}
