/*
 * Shows the current user's honours as a paged vertical list, and a blank view with a promotional
 * message when a refresh leaves the list empty. onCreateView inflates the layout, captures the
 * activity and the current user id, and registers listPresenter as the list view's listener;
 * loadData then starts a refresh on that view. listPresenter forwards refresh and load-more
 * requests to its own reloadData and loadMore with listCallback, which fetches pages from
 * ServerApi and updates the blank view after a refresh completes.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.Honour;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.HonourAdapter;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class HonourFragment extends BaseFragment {

    private Activity mContext;
    private XBaseView<Honour, HonourAdapter.HonourViewHolder> mListView;
    private BlankView mBlankView;
    /**
     * Read once in onCreateView. Every request below uses this value, so a change of user is
     * picked up only when the view is created again.
     */
    private Integer userId;
    /**
     * Number of honours requested per call, for the first load and for later pages alike.
     */
    private int pageSize = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        userId = ServerApi.getCurrentUserId();

        View layout = LayoutInflater.from(mContext).inflate(R.layout.fragment_honour_rootview, container, false);
        mListView = (XBaseView) layout.findViewById(R.id.x_base_view);
        mBlankView = (BlankView) layout.findViewById(R.id.blank_view);

        mListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mListView.setUnifyListener(listPresenter);

        return layout;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean isLoadFromLocal, boolean isSilent) {
        super.loadData(resultCallback, isLoadFromLocal, isSilent);
        mListView.startRefresh();
    }

    /**
     * The adapter doubles as the list loader. The two overrides below route the list view's
     * refresh and load-more requests back into its own loading methods, with listCallback as the
     * data source.
     */
    private HonourAdapter<HonourAdapter.HonourViewHolder> listPresenter = new HonourAdapter<HonourAdapter.HonourViewHolder>() {

        @Override
        public HonourViewHolder createHolder(View itemView, boolean isItem) {
            return new HonourViewHolder(itemView, isItem);
        }

        @Override
        protected Context getLoaderContext() {
            return mContext;
        }

        @Override
        public void onRefresh(boolean isSilent) {
            // listPresenter refers to this same anonymous object, so the reload runs on the
            // adapter that is attached to mListView.
            listPresenter.reloadData(mListView, listCallback, isSilent);
        }

        @Override
        public void onLoadMore(boolean isSilent) {
            listPresenter.loadMore(mListView, listCallback);
        }
    };

    BaseListLoader.DataSource listCallback = new BaseListLoader.EmptyDataSource() {
        @Override
        public List fetchList(boolean isFirstLoad) {
            return ServerApi.getHonours(userId, null, pageSize);
        }

        @Override
        public List loadPage(int page) {
            return ServerApi.getHonours(userId, page, pageSize);
        }

        @Override
        public void setLoadComplete(boolean isRefresh) {
            // Load-more completions return early, so the blank view changes only after a refresh.
            // Its state is decided from the data the list view holds, not from the page just
            // fetched.
            if (!isRefresh) return;

            if (EmptyCheckUtil.hasCollectionItems(mListView.getData())) {
                mBlankView.setVisibility(View.GONE);
            } else {
                mBlankView.setVisibility(View.VISIBLE);
                mBlankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.honor_none));
            }
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

}
