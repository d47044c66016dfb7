/*
 * Base screen for a vertical, pull-to-refresh list of posts. onCreate inflates the subclass
 * layout, lets the subclass set up its views, then wires the list view to the adapter field;
 * onResume starts a load each time the screen comes back. The adapter sends refresh and load-more
 * gestures back here, and both paths pull data through dataLoader, which calls the overridable
 * fetchPosts with queryKey and pageSize and hands each result to the onDataLoaded hook. Subclasses
 * change what is loaded by setting queryKey, listStyle or pageSize, or by overriding fetchPosts,
 * openPost and the hooks.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.PostListAdapter;
import cn.galvivo.ui.view.v4.XBaseView;

import java.util.List;

public abstract class PostListActivity extends BaseActivity {

    protected BlankView blankView;
    protected XBaseView<PostBar, PostListAdapter.PostViewHolder> xBaseView;
    /**
     * Read at call time by every fetchPosts call and by the adapter's getQueryKey, so a subclass
     * can set it in initViews before the first load in onResume.
     */
    protected String queryKey;
    /**
     * Sent with both the first-page request and each numbered-page request.
     */
    protected int pageSize = 20;

    /**
     * Cleared by the first onResume, so only the first load shows the loading text.
     */
    private boolean firstLoad = true;
    /**
     * Returned to the adapter through getStyle each time it asks.
     */
    protected PostListAdapter.STYLE listStyle = PostListAdapter.STYLE.normal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // Runs before xBaseView and blankView are looked up, so subclass code here sees both as
        // null; the layout is already set, so its own findViewById calls work.
        initViews();

        xBaseView = (XBaseView) findViewById(R.id.x_base_view);
        xBaseView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        xBaseView.setPullRefreshEnable(true);
        // The adapter field is built by its initializer before onCreate runs, so it is not null
        // here; it receives the list's refresh and load-more callbacks.
        xBaseView.setUnifyListener(adapter);
        blankView = (BlankView) findViewById(R.id.blank_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume passes R.string.loading so a loading message shows; later resumes, such
        // as coming back from a post, reload with 0 and no message.
        if (firstLoad) {
            firstLoad = false;
            loadData(false, true);
        } else
            loadData(false, false);
    }

    protected void loadData(boolean isSilent, boolean showRF) {
        // Restarts the list from the first page: the adapter drives dataLoader, whose fetchList
        // asks for posts with a null reference value.
        adapter.refreshData(xBaseView, this, showRF ? R.string.loading : 0, 0, dataLoader, false);
    }

    private void refreshData() {
        // Asks the adapter for the next page, which it gets through dataLoader.loadPage.
        adapter.loadMore(xBaseView, dataLoader);
    }

    /**
     * Hook run after a pull-started load completes and the list has scrolled to the top; empty by
     * default.
     */
    protected void onRefreshDone(){

    }

    /**
     * Adapter whose callbacks route item clicks, pull-to-refresh and load-more back into this
     * activity.
     */
    PostListAdapter<PostListAdapter.PostViewHolder> adapter = new PostListAdapter<PostListAdapter.PostViewHolder>(){

        @Override
        public void onItemClick(View view, PostBar postBar) {
            openPost(postBar);
        }

        @Override
        public PostViewHolder createHolder(View v, boolean isItem) {
            return new PostViewHolder(v, isItem);
        }

        @Override
        protected Context getLoaderContext() {
            return PostListActivity.this;
        }

        @Override
        protected STYLE getStyle() {
            return listStyle;
        }

        protected String getQueryKey() {
            return queryKey;
        }

        @Override
        public void onRefresh(boolean show) {
            // Pull-to-refresh reloads the first page without the loading text.
            loadData(true, false);
        }

        @Override
        public void onLoadMore(boolean silenct) {
            PostListActivity.this.refreshData();
        }

    };
    /**
     * Supplies pages to the adapter: fetchList for the first page with a null reference value,
     * loadPage for a numbered page, both through fetchPosts.
     */
    BaseListLoader.DataSource dataLoader = new BaseListLoader.EmptyDataSource<PostBar>() {

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List<PostBar> fetchList(boolean isSilent) {
            return fetchPosts(queryKey, null, pageSize);
        }

        @Override
        public void setList(boolean isSilent, List<PostBar> list) {
            onDataLoaded(list);
        }

        @Override
        public void setLoadComplete(boolean byPull) {
            // Only pull refreshes scroll back to the top and fire onRefreshDone; load-more
            // completions leave the scroll position alone.
            if(byPull) {
                // Back to the top after a pull refresh
                xBaseView.getRecyclerView().scrollToPosition(0);
                onRefreshDone();
            }
        }

        @Override
        public List<PostBar> loadPage(int page) {
            return fetchPosts(queryKey, page, pageSize);
        }
    };

    /**
     * Defaults to the channel posts for queryKey; refValue is null for a first-page load and the
     * page number for later ones.
     */
    protected List<PostBar> fetchPosts(String queryKey, final Object refValue, final int pageSize) {
        return PostApi.getChannelPosts(queryKey, refValue, pageSize);
    }

    /**
     * Hook that receives each loaded list from setList; empty by default.
     */
    protected void onDataLoaded(List<PostBar> list){

    }

    protected void openPost(PostBar postBar){
        // Opens the post screen with 0 as the last argument; subclasses override this to change
        // what a click does.
        ActivityDispatchManager.INS.startPostActivity(this, postBar, 0);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();




}
