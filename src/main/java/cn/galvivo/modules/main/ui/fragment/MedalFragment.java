/*
 * Shows medal data as a MedalHeaderView followed by one row per OtherMedal, each row holding a
 * grid of that entry's medals. loadData only starts the XBaseView refresh. The inner
 * MedalUnifyListener, registered as the view's unify listener, answers in onRefresh with one
 * Retrofit request. It passes the whole result to the header and other_medals to the rows. For
 * every row it creates a MedalHeaderHolder and, on each bind, a fresh MedalAdapter that fills the
 * grid and handles taps on it.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.Medals;
import cn.galvivo.modules.main.model.bean.Medals.OtherMedal;
import cn.galvivo.modules.main.ui.activity.MedalInfoActivity;
import cn.galvivo.modules.main.ui.views.MedalHeaderView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.MyGridView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MedalFragment extends BaseFragment {

    /**
     * MedalHeaderHolder is the holder for the list rows; the header itself is the separate
     * MedalHeaderView below.
     */
    private XBaseView<OtherMedal, MedalFragment.MedalHeaderHolder> medalView;
    private MedalHeaderView headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_medal, container, false);
        medalView = parentView.findViewById(R.id.x_base_view);
        medalView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        MedalUnifyListener listener = new MedalUnifyListener();
        headerView = new MedalHeaderView(getContext());
        // The header is attached empty here and receives its data in onRefresh.
        medalView.getItemAdapter().setHeaderView(headerView, medalView.getRecyclerView());
        medalView.setUnifyListener(listener);
        return parentView;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback callback, boolean forceRefresh, boolean notify) {
        // This only starts the refresh. The request is made in onRefresh.
        medalView.startRefresh();
    }

    /**
     * Adapts BaseListLoader's untyped callbacks to medal types by casting, so every item must be
     * an OtherMedal and every holder a MedalHeaderHolder.
     */
    public class MedalUnifyListener extends BaseListLoader {

        @Override
        public int getLayoutId() {
            return R.layout.item_medal;
        }

        /**
         * Taps on a whole row end here with no action; taps on single medals are handled by
         * MedalAdapter.
         */
        public void onMedalSelected(View view, OtherMedal medal) {

        }

        @Override
        public void onItemClick(View itemView, Object itemData) {
            onMedalSelected(itemView, (OtherMedal) itemData);
        }

        @Override
        public void bindItem(Object holder, int position, Object itemData, int viewType) {
            bindMedal((MedalHeaderHolder) holder, position, (OtherMedal) itemData, viewType);
        }

        /**
         * isItem is passed through, so only item views look up their child views.
         */
        @Override
        public Object createHolder(View itemView, boolean isItem) {
            return newViewHolder(itemView, isItem);
        }

        @Override
        protected Context getLoaderContext() {
            return MedalFragment.this.getContext();
        }

        public void bindMedal(MedalHeaderHolder holder, int position, OtherMedal medal, int viewType) {
            ImageLoader.loadImageDirect(getLoaderContext(),
                    medal.title_url, R.color.white, holder.titleImage);
            // A row with medals shows its grid and hides the empty text. A row with a null or
            // empty list shows none_text instead. A new MedalAdapter is built on every bind, so a
            // recycled row never keeps the medals of the row it showed before.
            if (EmptyCheckUtil.hasCollectionItems(medal.medals)) {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.noneText.setVisibility(View.GONE);
                MedalAdapter adapter = new MedalAdapter(medal.medals);
                holder.gridView.setAdapter(adapter);
                // The same adapter handles clicks, so a tap indexes into the list this row was
                // bound with.
                holder.gridView.setOnItemClickListener(adapter);
            } else {
                holder.gridView.setVisibility(View.GONE);
                holder.noneText.setVisibility(View.VISIBLE);
                holder.noneText.setText(medal.none_text);
            }
        }

        public MedalFragment.MedalHeaderHolder newViewHolder(View itemView, boolean isItem) {
            return new MedalFragment.MedalHeaderHolder(itemView, isItem);
        }

        @Override
        public void onRefresh(boolean refresh) {
            // The refresh flag is ignored: each call fetches the full medal set in one request,
            // with no paging.
            Call<BaseResponse<Medals>> call = RetrofitManager.getInstance().getApi().getMedals();
            call.enqueue(new Callback<BaseResponse<Medals>>() {
                @Override
                public void onResponse(Call<BaseResponse<Medals>> call, Response<BaseResponse<Medals>> response) {
                    // The spinner stops first, so it ends even when the body or its data is null;
                    // in that case the header and rows keep their old content.
                    medalView.stopRefresh();
                    if (response.body() != null && response.body().data != null) {
                        Medals medals = response.body().data;
                        headerView.setMedals(medals);
                        medalView.getItemAdapter().setItems(medals.other_medals);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<Medals>> call, Throwable t) {
                    medalView.stopRefresh();
                }
            });
        }

    }

    public class MedalHeaderHolder extends ItemViewHolder {
        private ImageView titleImage;
        private TextView noneText;
        private MyGridView gridView;

        public MedalHeaderHolder(View itemView, boolean isItem) {
            super(itemView, isItem);
            // Views created with isItem false skip the lookups, leaving these fields null.
            if (isItem) {
                titleImage = (ImageView) itemView.findViewById(R.id.title_image);
                noneText = (TextView) itemView.findViewById(R.id.none_text);
                gridView = (MyGridView) itemView.findViewById(R.id.grid_view);
            }
        }
    }

    public class MedalAdapter extends BaseAdapter implements  AdapterView.OnItemClickListener {

        private List<Medals.MedalInfo> medalInfos;

        public MedalAdapter(List<Medals.MedalInfo> medalInfos) {
            this.medalInfos = medalInfos;
        }

        @Override
        public int getCount() {
            // A null or empty list counts as zero, so the grid then shows nothing.
            return EmptyCheckUtil.hasCollectionItems(medalInfos) ? medalInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getMedalInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        /**
         * Only called with positions below getCount, which keeps the index within the list.
         */
        public Medals.MedalInfo getMedalInfo(int position) {
            return medalInfos.get(position);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Medals.MedalInfo medal = medalInfos.get(position);
            // Only owned medals open MedalInfoActivity, with the medal id, the logo URL and false;
            // taps on medals that are not owned do nothing.
            if (medal.owned) {
                MedalInfoActivity.start(getContext(), medal.medal_id, medal.logo_url, false);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MedalFragment.MedalItemViewHolder holder;
            // A cell is inflated and its holder stored as the tag only when no recycled view is
            // offered; otherwise the holder is read back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_sub_medal, parent, false);
                holder = new MedalFragment.MedalItemViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.sub_medal_image);
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // The image is made square at 0.1867 of the screen width. For example, on a 1080
                // px wide screen, 1080 × 0.1867 = 201.636, which the int cast truncates to 201 px.
                int width = (int) (MyApplication.getScreenRect().width() * 0.1867);
                params.width = params.height = width;
                holder.imageView.setLayoutParams(params);
                holder.textView = (TextView) convertView.findViewById(R.id.sub_medal_text);
                convertView.setTag(holder);

            } else {
                holder = (MedalItemViewHolder) convertView.getTag();
            }

            Medals.MedalInfo medal = medalInfos.get(position);

            // The image and text are rebound on every call, so a recycled cell shows this
            // position's medal.
            ImageLoader.loadImageDirect(getContext(),
                    medal.logo_url, R.color.white, holder.imageView);
            holder.textView.setText(medal.desc);

            return convertView;
        }
    }

    /**
     * Holds a grid cell's views. It is stored as the cell's tag, so the lookups run once per
     * inflated cell.
     */
    public class MedalItemViewHolder {
        private ImageView imageView;
        private TextView textView;
    }

}
