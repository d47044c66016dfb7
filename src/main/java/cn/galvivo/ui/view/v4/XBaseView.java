/*
 * Extends XRefreshView with a RecyclerView child laid out as a two-column grid and fed by an inner
 * ItemAdapter. The adapter owns the item list. An ItemViewBinder supplies the layout, creates
 * holders and binds them, and an OnItemClickListener receives the model stored as the tag of each
 * tapped row. setUnifyListener wires one BaseListLoader in as binder, click listener and refresh
 * listener. The refresh overrides keep the two public flags in step with each refresh start and
 * stop.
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
import android.widget.LinearLayout;

import cn.galvivo.ui.view.RefreshFooterView;
import cn.galvivo.ui.view.RefreshHeaderView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import com.andview.refreshview.XRefreshView;

import java.util.ArrayList;
import java.util.List;

/**
 * 集成 XRefreshView 的 RecyclerView
 */
public class XBaseView<Model extends ListItem, VH extends ItemViewHolder> extends XRefreshView {
  /**
   * refreshView is this view itself, kept so setup calls read as calls on the refresh widget.
   */
  protected XRefreshView refreshView;
  protected ItemAdapter itemAdapter;
  private RecyclerView recyclerView;
  private GridLayoutManager layoutManager;
  /**
   * The stored context is used to inflate every item layout.
   */
  private Context context;

  private ItemViewBinder<Model, VH> binder;
  /**
   * Set once the first page was asked for (loadFirstPage), so a list shown later loads it once.
   */
  public boolean firstPageLoaded;
  /**
   * True while a refresh started on this list has not stopped.
   */
  public boolean needRefresh;


  public XBaseView(Context context) {
    super(context);
    initView(context);
  }

  public XBaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  /**
   * Loads the first page through the refresh listener.
   */
  public void loadFirstPage() {
    firstPageLoaded = true;
    startRefresh();
  }

  @Override
  public void startRefresh() {
    needRefresh = true;
    super.startRefresh();
  }

  @Override
  public void stopRefresh(boolean success) {
    needRefresh = false;
    super.stopRefresh(success);
  }

  private void initView(Context context) {
    this.context = context;
    refreshView = this;
    recyclerView = new RecyclerView(context);
    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    addView(recyclerView);

    refreshView.setCustomHeaderView(new RefreshHeaderView(context));
    refreshView.setCustomFooterView(new RefreshFooterView(context));
    refreshView.setSilenceLoadMore(true);
    refreshView.setPreLoadCount(10);
    refreshView.setMoveForHorizontal(true);

    // layoutManager
    layoutManager = new GridLayoutManager(context, 2);
    recyclerView.setLayoutManager(layoutManager);

    // itemAdapter
    itemAdapter = new ItemAdapter();
    RefreshFooterView footerView = new RefreshFooterView(context);
    // The footer handed to the adapter is set to 10dp high.
    footerView.setFooterHeight(AppUtil.dp2px(10));
    itemAdapter.setCustomLoadMoreView(footerView);
    recyclerView.setAdapter(itemAdapter);

    // animator
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
  }


  public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
    recyclerView.addItemDecoration(itemDecoration);
  }


  public void setXBaseViewListener(ItemViewBinder<Model, VH> binder) {
    this.binder = binder;
  }


  public void setUnifyListener(BaseListLoader<Model, VH> listener) {
    setXBaseViewListener(listener);
    // OnItemClickListener is used as a raw type, so a BaseListLoader receives each row's tag as
    // its model.
    setOnItemClickListener(listener);
    setXRefreshViewListener(listener);
  }


  public ItemAdapter getItemAdapter() {
    return itemAdapter;
  }


  public RecyclerView getRecyclerView() {
    return recyclerView;
  }


  public List<Model> getData() {
    return itemAdapter.getItems();
  }

  private OnItemClickListener itemClickListener;

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.itemClickListener = listener;
  }

  public interface OnItemClickListener<Model> {
    void onItemClick(View view, Model model);
  }


  public class ItemAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter<VH> implements View.OnClickListener {

    private List<Model> items = new ArrayList<>();

    @Override
    public VH getViewHolder(View view) {
      return holderFromView(view);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int type, boolean isItem) {
      return holderFromParent(parent, type, isItem);
    }

    /**
     * When setItems was given null, this returns a fresh empty list on every call, so counts read
     * zero and nothing is bound.
     */
    private List<Model> getItems() {
      return items == null ? new ArrayList<Model>() : items;
    }

    /**
     * 传入 collection 的 items
     */
    public void setItems(List<Model> items) {
      // The given list is kept as it is, not copied, so the caller's later changes to it show up
      // in this adapter.
      this.items = items;
      // 刷新期间冻结布局
      XBaseView.this.recyclerView.setLayoutFrozen(true);
      this.notifyDataSetChanged();
      XBaseView.this.recyclerView.setLayoutFrozen(false);
    }

    public void notifyAllChanged() {
      notifyItemRangeChanged(0, getItems().size());
    }

    public void appendItems(List<Model> items) {
      if (EmptyCheckUtil.hasCollectionItems(items)) {
        // Example: with 4 items, appending 3 inserts positions 4 to 6, then marks all 7 rows
        // changed. Those rebinds let binders that depend on itemCount, such as the divider logic,
        // redraw the old last row.
        int start = getItems().size();
        getItems().addAll(items);
        notifyItemRangeInserted(start, items.size());
        notifyAllChanged();
      }
    }

    public void removeItems(List<Model> items) {
      if (EmptyCheckUtil.hasCollectionItems(items)) {
        for (Model model : items) {
          // indexOf finds the first equal item, so of several duplicates only the first goes per
          // entry, and models not in the list are skipped.
          int position = getItems().indexOf(model);
          if (position == -1) {
            continue;
          }
          notifyItemRemoved(position);
          getItems().remove(model);
        }
        // A full change notice after the removals makes every remaining row rebind with its new
        // position and count.
        notifyAllChanged();
      }
    }

    /**
     * 删除一条
     */
    public void removeItem(Model item) {
      if (item == null) {
        return;
      }
      // An item not in the list is ignored; otherwise one row is removed and all remaining rows
      // rebind.
      int index = getItems().indexOf(item);
      if (index == -1) {
        return;
      }
      notifyItemRemoved(index);
      getItems().remove(item);
      notifyAllChanged();
    }

    /**
     * 加一条
     */
    public void addItem(Model item) {
      // A null item is ignored; otherwise the item is appended and only that new position is
      // announced.
      if (item == null) {
        return;
      }
      getItems().add(item);
      notifyItemInserted(getItems().size() - 1);
    }

    public VH holderFromView(View view) {
      // Views that the base adapter wraps itself get a holder with isItem false, which in these
      // binders skips every view lookup.
      return binder.createHolder(view, false);
    }

    public VH holderFromParent(ViewGroup parent, int type, boolean isItem) {
      // The binder must be set before the list first lays out, or this call fails.
      View view = LayoutInflater.from(context).inflate(binder.getLayoutId(), parent, false);
      final VH holder = binder.createHolder(view, true);

      // Every row shares this adapter as its click listener; the tag set in onBindViewHolder tells
      // the rows apart.
      holder.contentView.setOnClickListener(this);

      return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position, boolean isItem) {
      final Model item = getItems().get(position);
      // The model is stored as the row's tag so onClick can hand it to the item click listener.
      holder.contentView.setTag(item);

      if (binder != null) {
        binder.bindItem(holder, position, item, getAdapterItemCount());
      }
    }

    @Override
    public int getAdapterItemCount() {
      return getItems().size();
    }

    @Override
    public void onClick(View view) {
      if (itemClickListener != null) {
        // The listener receives whatever tag the clicked row's content view holds, which is its
        // bound model.
        itemClickListener.onItemClick(view, view.getTag());
      }
    }

  }

  /**
   * Holder对象的创建与绑定
   */
  public interface ItemViewBinder<Model, VH> {
    VH createHolder(View itemView, boolean isItem);
    int getLayoutId();
    void bindItem(VH holder, int position, Model item, int itemCount);
  }
}
