/*
 * Lets the user pick one of their own posts from a created list or a followed list, and returns it
 * to the calling activity; each loaded list is cut down in place to video posts.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.view.v4.SimpleTabView;

import java.util.ArrayList;
import java.util.List;

public class ShareToMyPostActivity extends PostListActivity {

    private int createdTabIndex = 0;
    private int followedTabIndex = 1;

    @Override
    protected void initViews() {
        // Starts on the created list, which matches the tab selected at first below.
        this.queryKey = "created";

        SimpleTabView tab_box = (SimpleTabView) findViewById(R.id.tab_box);
        List<String> tabs = new ArrayList<>();
        tabs.add(createdTabIndex, getString(R.string.my_create));
        tabs.add(followedTabIndex, getString(R.string.my_join));
        tab_box.setTitlesAt(tabs, createdTabIndex);
        tab_box.setOnTabSelectListener(new SimpleTabView.OnTabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                selectTab(index);
            }
        });

        this.pageSize = 200;
    }

    /**
     * Maps a tab index to its query key and reloads. Any index other than 0 or 1 is ignored.
     */
    private void selectTab(int index) {
        if (index == createdTabIndex) {
            this.queryKey = "created";
            loadData(false, false);
        } else if (index == followedTabIndex) {
            this.queryKey = "followed";
            loadData(false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void openPost(PostBar post) {
        // The caller receives a one-element list under "posts" with RESULT_OK, and then this
        // screen closes.
        ArrayList<PostBar> selectedPosts = new ArrayList<>();
        selectedPosts.add(post);
        Intent data = new Intent();
        data.putExtra("posts", selectedPosts);
        this.setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    protected void onDataLoaded(List<PostBar> data) {
        super.onDataLoaded(data);

        // Only video posts can be shared to
        List<PostBar> videoPosts = new ArrayList<>();
        for (PostBar post : data) {
            if (!post.getKind().equals("video_upload") && !post.getKind().equals("video_subject")) continue;
            videoPosts.add(post);
        }
        // Refills the list that was passed in rather than making a new one, so anything holding
        // that list sees only posts of kind video_upload or video_subject.
        data.clear();
        data.addAll(videoPosts);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_post;
    }
}
