/*
 * Builds a header with a search box and a four-column grid of category icons. init inflates the
 * layout, attaches HeaderAdapter to the RecyclerView, sizes the search box from the screen width
 * and wires its click. setCats swaps the list the adapter reads and refreshes the grid; the
 * adapter and its holders read the outer cats, context and callback fields directly. Taps on a
 * category or on the search box go to the registered CatClickListener, and are dropped if none is
 * set.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

public class MaterialNetHeaderView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private List<MaterialBeanResponse.MaterialCat> cats;
    private HeaderAdapter adapter;
    private CatClickListener callback;
    private View searchBox;
    private TextView searchHint;

    public MaterialNetHeaderView(Context context) {
        super(context);
        init(context);
    }

    public MaterialNetHeaderView(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    public MaterialNetHeaderView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_music_net_header, this, true);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.header_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new HeaderAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item gets a 15 dp top gap, including those in the first row.
                outRect.top = AppUtil.dp2px(15f);
            }
        });

        searchBox = findViewById(R.id.search_box);
        ViewGroup.LayoutParams params = searchBox.getLayoutParams();
        // The search box spans the full screen width minus 36 dp, taken from the application's
        // screen rect, not from the parent.
        params.width = MyApplication.getScreenRect().width() - AppUtil.dp2px(36f);
        searchBox.setLayoutParams(params);
        searchBox.setOnClickListener(this);
        searchHint = (TextView) findViewById(R.id.tv_search);
        searchHint.setHint("搜索素材");
    }

    public void setCats(List<MaterialBeanResponse.MaterialCat> cats) {
        // The list is stored by reference and the whole grid is redrawn; later changes to the same
        // list only show after another refresh.
        this.cats = cats;
        adapter.notifyDataSetChanged();
    }

    public void setMaterialHeaderCallBack(CatClickListener callback) {
        this.callback = callback;
    }

    /**
     * Set with setMaterialHeaderCallBack; both methods are called on the main thread from click
     * handlers.
     */
    public interface CatClickListener {
        void onCatClick(MaterialBeanResponse.MaterialCat cat);

        void onSearchClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_box:
                if (callback != null) {
                    callback.onSearchClick();
                }
                break;
        }
    }

    public class HeaderAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HeaderViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A null or empty list yields zero items, so the grid stays blank until setCats
            // supplies categories.
            return CollectionUtil.hasCollectionItems(cats) ? cats.size() : 0;
        }

        public HeaderViewHolder createHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_music_header_view, parent, false));
        }

        public void bindHolder(HeaderViewHolder holder, int position) {
            MaterialBeanResponse.MaterialCat cat = cats.get(position);
            ImageLoader.loadImage(context, cat.cat_icon_url, 0, holder.icon);
            holder.title.setText(cat.cat_name);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView icon;
            private TextView title;
            /**
             * A quarter of the screen width less 20 dp; for example a 1080 px screen where 10 dp
             * is 30 px gives (1080 - 60) / 4 = 255 px.
             */
            private int itemWidth = (int) ((MyApplication.getScreenRect().width() -
                    2 * AppUtil.dp2px(10f)) / 4.0f);

            public HeaderViewHolder(View itemView) {
                super(itemView);
                // The item layout is inflated with the parent, so its layout params are present
                // here to be overwritten.
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = itemWidth;
                itemView.setLayoutParams(params);
                icon = (ImageView) itemView.findViewById(R.id.item_header_img);
                title = (TextView) itemView.findViewById(R.id.item_header_txt);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (callback != null) {
                    // Looks up the category at the holder's current adapter position in the list
                    // held at click time.
                    callback.onCatClick(cats.get(getAdapterPosition()));
                }
            }
        }
    }
}
