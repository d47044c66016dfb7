/*
 * Header for a music list: inflates a layout with a search box and a four-column grid of music
 * categories. setMusicCats replaces the shared category list, which the inner adapter reads
 * directly, and refreshes the grid. Clicks on the search box or on a category item are forwarded
 * through MusicHeaderCallback. Each constructor runs init, which creates the adapter that
 * setMusicCats notifies.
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
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import java.util.List;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class MusicNetHeaderView extends LinearLayout implements View.OnClickListener{

    private Context context;

    private View searchBox;

    private MusicHeaderCallback headerCallBack;

    private List<MusicNetBeanResponse.MusicCat> musicCats;

    /**
     * Keeps the caller's list reference and refreshes every item. A null list shows an empty grid,
     * because getItemCount returns 0.
     */
    public void setMusicCats(List<MusicNetBeanResponse.MusicCat> musicCats) {
        this.musicCats = musicCats;
        adapter.notifyDataSetChanged();
    }

    public void setMusicHeaderCallBack(MusicHeaderCallback headerCallBack) {
        this.headerCallBack = headerCallBack;
    }

    private MusicCatAdapter adapter;

    public MusicNetHeaderView(Context context) {
        super(context);
        init(context);
    }

    public MusicNetHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MusicNetHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // With attachToRoot set to true, the inflated views become children of this layout, so
        // findViewById on this can find them.
        LayoutInflater.from(context).inflate(R.layout.view_music_net_header, this, true);

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.header_recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MusicCatAdapter();
        recyclerView.setAdapter(adapter);
        // Adds 15dp above every item, including the first row.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = AppUtil.dp2px(15);
            }
        });

        searchBox = this.findViewById(R.id.search_box);
        ViewGroup.LayoutParams layoutParams = searchBox.getLayoutParams();
        // The search box width is forced to the screen width minus 36dp, whatever width the layout
        // resource gives it.
        layoutParams.width = MyApplication.getScreenRect().width() - AppUtil.dp2px(36);
        searchBox.setLayoutParams(layoutParams);
        searchBox.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the search box registers this listener in this class; item clicks go through
        // CatViewHolder.
        switch (v.getId()){
            case R.id.search_box:
                if(MusicNetHeaderView.this.headerCallBack != null){
                    MusicNetHeaderView.this.headerCallBack.onSearchClick();
                }
                break;
        }
    }

    /**
     * Binds items by position against the outer musicCats field, so it always shows the list last
     * passed to setMusicCats.
     */
    public class MusicCatAdapter extends RecyclerView.Adapter<MusicCatAdapter.CatViewHolder>{

        @Override
        public void onBindViewHolder(CatViewHolder viewHolder, int position) {
            bindCat(viewHolder, position);
        }

        @Override
        public CatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createCatHolder(viewGroup, viewType);
        }

        public CatViewHolder createCatHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_music_header_view, viewGroup, false);
            return new CatViewHolder(view);
        }

        public void bindCat(CatViewHolder viewHolder, int position) {
            MusicNetBeanResponse.MusicCat cat = musicCats.get(position);
            // The icon is loaded from the category's URL into the holder's image view, and the
            // name goes into its text view.
            ImageLoader.loadImage(context, cat.cat_icon_url, 0, viewHolder.iconView);
            viewHolder.nameView.setText(cat.cat_name);
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives zero items.
            return CollectionUtil.isNotEmpty(musicCats) ? musicCats.size() : 0;
        }

        public class CatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            /**
             * A quarter of the screen width after taking 10dp off each side. For example, a 1080px
             * screen at 3x density gives (1080 - 60) / 4 = 255px.
             */
            private int itemWidth = (int)((MyApplication.getScreenRect().width() - AppUtil.dp2px(10) * 2) / 4f);
            private ImageView iconView;
            private TextView nameView;

            public CatViewHolder(View itemView) {
                super(itemView);
                // Overrides the width the item layout was inflated with, using the params set up
                // when it was inflated against the parent.
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = itemWidth;
                itemView.setLayoutParams(layoutParams);

                iconView = (ImageView)itemView.findViewById(R.id.item_header_img);
                nameView = (TextView)itemView.findViewById(R.id.item_header_txt);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position can be NO_POSITION while the adapter data is changing, and the
                // click is dropped then.
                int position = getAdapterPosition();
                if(MusicNetHeaderView.this.headerCallBack != null && position != RecyclerView.NO_POSITION){
                    MusicNetHeaderView.this.headerCallBack.onCatSelected(musicCats.get(position));
                }
            }
        }
    }

    public interface MusicHeaderCallback{
        void onSearchClick();
        void onCatSelected(MusicNetBeanResponse.MusicCat cat);
    }
}
