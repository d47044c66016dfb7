/*
 * Shows a ranked, single-column list of Slide or PostBar items whose pages come from the
 * subclass's loadItems. loaderCallbacks maps the loader's first-page and next-page requests onto
 * loadItems, using null for the first page. onCreateView connects an XBaseView to a
 * PopularAdapter. The adapter binds rank badges and details, opens items on click and requests the
 * next page on load-more. loadData starts a full refresh through that adapter, so onCreateView
 * must have run first.
 */
package cn.galvivo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.List;

public abstract class SlideAndPostPopularFragment<T extends ListItem> extends BaseFragment {

    private XBaseView<T, PopularAdapter.PopularViewHolder> listView;
    private PopularAdapter adapterHelper;

    /**
     * fetchList ignores showProgress and always asks for the first page. loadPage passes the last
     * id through, boxed to Integer.
     */
    public BaseListLoader.EmptyDataSource<T> loaderCallbacks = new BaseListLoader.EmptyDataSource<T>() {
        @Override
        public List<T> fetchList(boolean showProgress) {
            return loadItems(null);
        }

        @Override
        public List<T> loadPage(int lastId) {
            return loadItems(lastId);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_popular, container, false);
        listView = (XBaseView) view.findViewById(R.id.x_base_view);
        // Vertical and not reversed. Pull-to-refresh is off, so refreshes come only through
        // loadData.
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        listView.setPullRefreshEnable(false);
        adapterHelper = new PopularAdapter();
        listView.setUnifyListener(adapterHelper);

        return view;
    }

    /**
     * Returns one page of items, where lastId is null for the first page.
     */
    protected abstract List<T> loadItems(Integer lastId);

    @Override
    protected void loadData(ResultCallback callback, boolean isRefresh, boolean lazyLoad) {
        // Every call refreshes from the first page. callback, isRefresh and lazyLoad are unused.
        adapterHelper.refreshData(listView, getActivity(), R.string.load_data, 0,
                loaderCallbacks, false);
    }

    public class PopularAdapter extends BaseListLoader<T, SlideAndPostPopularFragment<T>.PopularAdapter.PopularViewHolder> {

        @Override
        protected Context getLoaderContext() {
            return SlideAndPostPopularFragment.this.getContext();
        }

        /**
         * A slide opens its video and a post bar opens the post activity. Other item types do
         * nothing.
         */
        @Override
        public void onItemClick(View view, T item) {
            if (item instanceof Slide) {
                Slide slide = (Slide) item;
                UnifyJumpHandler.INS.jumpToVideo(getLoaderContext(), ColorvPlace.popular.name(), slide.getIdInServer(), null);
            } else if (item instanceof PostBar) {
                ActivityDispatchManager.INS.startPostActivity(getLoaderContext(), (PostBar) item, 0);
            }
        }

        @Override
        public void bindItem(PopularViewHolder holder, int position, T item, int itemCount) {
            // Holders are recycled, so each visibility is set in both branches.
            if (position == 0) {
                holder.topBlock.setVisibility(View.VISIBLE);
            } else {
                holder.topBlock.setVisibility(View.GONE);
            }
            // Positions 0 to 2 show medal images and later rows show a 1-based number. For
            // example, position 3 shows "4".
            if (position < 3) {
                holder.rankImage.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.GONE);
                if (position == 0) {
                    holder.rankImage.setImageResource(R.drawable.rank1);
                } else if (position == 1) {
                    holder.rankImage.setImageResource(R.drawable.rank2);
                } else {
                    holder.rankImage.setImageResource(R.drawable.rank3);
                }
            } else {
                holder.rankImage.setVisibility(View.GONE);
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankText.setText("" + (position + 1));
            }

            // A slide loads its logo by full URL and hides the subtitle, while a post bar loads a
            // server path and shows its info as the subtitle. Any other item type keeps the
            // recycled row's icon and text.
            if (item instanceof Slide) {
                Slide slide = (Slide) item;
                ImageLoader.loadImageDirect(getLoaderContext(), slide.getLogoUrl(),
                        R.drawable.placeholder_100_100, holder.icon);
                holder.title.setText(slide.getName());
                holder.subTitle.setVisibility(View.GONE);
                holder.info.setText(slide.getRecommendation());
            } else if (item instanceof PostBar) {
                PostBar postBar = (PostBar) item;
                ImageLoader.loadImageFromServer(getLoaderContext(), postBar.getLogoPath(),
                        R.drawable.placeholder_100_100, holder.icon);
                holder.title.setText(postBar.getName());
                holder.subTitle.setVisibility(View.VISIBLE);
                holder.subTitle.setText(postBar.getInfo());
                holder.info.setText(postBar.getRecommendation());
            }
        }

        @Override
        public PopularViewHolder createHolder(View view, boolean isItem) {
            return new PopularViewHolder(view, isItem);
        }

        @Override
        public void onLoadMore(boolean isSilence) {
            // Pulling up at the end requests the next page through loadMore.
            adapterHelper.loadMore(listView, loaderCallbacks);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_crew_popular;
        }

        public class PopularViewHolder extends ItemViewHolder {

            public View topBlock;
            public ImageView rankImage;
            public TextView rankText;
            public ImageView icon;
            public TextView title;
            public TextView subTitle;
            public TextView info;

            /**
             * Views are looked up only for item rows, so for other rows these fields stay null and
             * bindItem must get only item holders.
             */
            public PopularViewHolder(View view, boolean isItem) {
                super(view, isItem);
                if (isItem) {
                    topBlock = view.findViewById(R.id.top_block);
                    rankImage = (ImageView) view.findViewById(R.id.rank_image);
                    rankText = (TextView) view.findViewById(R.id.rank_text);
                    icon = (ImageView) view.findViewById(R.id.icon);
                    title = (TextView) view.findViewById(R.id.title);
                    subTitle = (TextView) view.findViewById(R.id.sub_title);
                    info = (TextView) view.findViewById(R.id.info);
                }
            }
        }
    }
}
