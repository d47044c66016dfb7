/*
 * A RecyclerView that hosts its own adapter. It installs a GridLayoutManager and an inner
 * ItemAdapter that owns the item list, and it hands inflation, holder creation and binding to an
 * ItemViewListener. Item clicks go to an OnItemClickListener. Each bound item view carries its
 * model as its tag, and the click handler reports that tag back. Listeners should be set before
 * items arrive: holder creation reads the view listener without a null check, and it attaches the
 * click handler only if a click listener exists at that moment.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseRecyclerView<Model, VH extends RecyclerView.ViewHolder> extends RecyclerView {
    private Context context;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    protected ItemAdapter adapter;
    private ItemViewListener<Model, VH> viewListener;

    private OnItemClickListener itemClickListener;

    public BaseRecyclerView(Context context) {
        super(context);
        initView(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        recyclerView = this;

        // One span makes the grid act as a single column until setManagerSpanCount changes it.
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // The cast relies on the default item animator being a SimpleItemAnimator. Turning off
        // change animations makes notified changes rebind in place instead of cross-fading.
        SimpleItemAnimator defaultAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        defaultAnimator.setSupportsChangeAnimations(false);
    }

    public void setManagerSpanCount(int count) {
        layoutManager.setSpanCount(count);
        // Rebinding every item lets the cells lay out again at the new span width.
        adapter.notifyDataSetChanged();
    }

    public interface ItemViewListener<Model, VH> extends OnItemClickListener<Model>{
        int getItemLayoutResource();
        VH onNewViewHolder(View view);
        void onBindViewHolder(VH viewHolder, int position, Model item, int count);
    }

    public void setBaseRecyclerViewListener(ItemViewListener listener) {
        this.viewListener = listener;
    }

    public ItemAdapter getItemAdapter() {
        return adapter;
    }

    /**
     * ItemViewListener extends OnItemClickListener, so one object can handle both binding and
     * clicks.
     */
    public void setUnifyListener(ItemViewListener<Model, VH> listener) {
        setOnItemClickListener(listener);
        setBaseRecyclerViewListener(listener);
    }

    public List<Model> getData() {
        return adapter.getItems();
    }

    /**
     * Owns the list, and each mutation sends its matching fine-grained notification.
     */
    public class ItemAdapter extends RecyclerView.Adapter<VH> implements View.OnClickListener {

        private List<Model> items = new ArrayList<>();

        /**
         * Recreates an empty list if setItems was given null, so counting and appending keep
         * working.
         */
        private List<Model> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }

        public void setItems(List<Model> items) {
            // The caller's list is kept by reference, so later add and remove calls change that
            // same list.
            this.items = items;

            // The layout freeze around the full refresh is skipped while the RecyclerView is
            // already computing layout, so the freeze state is not toggled in the middle of a
            // pass.
            boolean busy = isComputingLayout();
            if (!busy)
                setLayoutFrozen(true);
            notifyDataSetChanged();
            if (!busy)
                setLayoutFrozen(false);
        }

        /**
         * Example: with 3 items, adding 2 puts them at positions 3 and 4 and reports the range (3,
         * 2). Null or empty input does nothing.
         */
        public synchronized void addItems(List<Model> addItems) {
            if(EmptyCheckUtil.hasCollectionItems(addItems)) {
                int start = getItems().size();
                getItems().addAll(addItems);
                notifyItemRangeInserted(start, addItems.size());
            }
        }

        public void removeItem(Model model){
            // indexOf uses equals, so the first equal item is the one removed. Null or absent
            // models are ignored.
            if(model != null && getItems().indexOf(model) != -1){
                notifyItemRemoved(getItems().indexOf(model));
                getItems().remove(model);
            }
        }

        /**
         * position must lie in 0..size-1, because List.remove(int) throws otherwise.
         */
        public void removeItemAt(int position){
            notifyItemRemoved(position);
            getItems().remove(position);
        }

        public void addItem(Model model){
            if(model != null){
                getItems().add(model);
                notifyItemInserted(getItems().size() - 1);
            }
        }
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(viewListener.getItemLayoutResource(), parent, false);
            VH viewHolder = viewListener.onNewViewHolder(view);
            // The handler is attached only at creation, so a click listener set later does not
            // reach holders that already exist.
            if (itemClickListener != null) {
                viewHolder.itemView.setOnClickListener(this);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(VH viewHolder, int position) {
            Model model = getItems().get(position);
            // This tag is what onClick reports as the clicked item.
            viewHolder.itemView.setTag(model);
            if (viewListener != null) {
                viewListener.onBindViewHolder(viewHolder, position, model, getItemCount());
            }
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, v.getTag());
            }
        }
    }

    public interface OnItemClickListener<Model> {
        void onItemClick(View viewClick, Model model);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
