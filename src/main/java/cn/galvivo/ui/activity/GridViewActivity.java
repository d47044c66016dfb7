/*
 * Provides an abstract grid screen whose items can be opened, selected in a manage mode, and
 * deleted after confirmation. onCreate binds the top bar, the button bar and an XBaseView, then
 * gives the view the unifyListener. That listener forwards clicks, refresh, paging, titles and
 * image binding to the abstract hooks a subclass implements. The manageMode flag, flipped by the
 * right top-bar button, is read by the adapter through isSelectMode and decides whether the
 * select-all and delete bar is shown. Selection is stored on the items themselves, so select-all,
 * counting and deletion all scan xBaseView.getData().
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.SlideAdapter;
import cn.galvivo.ui.view.v4.SlideAdapter.SlideItem;
import cn.galvivo.ui.view.v4.SlideAdapter.SlideViewHolder;
import cn.galvivo.ui.view.v4.SpaceItemDecoration;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the item type shown in the grid; it extends SlideItem so each element carries the selected
 * flag and the seq used for paging.
 */
public abstract class GridViewActivity<T extends SlideItem> extends BaseActivity implements View.OnClickListener {
    protected TextView selectText;
    protected BlankView blankView;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 编辑按钮
     */
    private Button rightButton;
    protected XBaseView<T, SlideViewHolder> xBaseView;
    protected XBaseView.ItemAdapter itemAdapter;
    private View buttonBar;
    /**
     * 全选
     */
    private View selectAllView;
    private ImageView selectAllImage;
    /**
     * 删除
     */
    private View deleteView;
    /**
     * Starts false and only the right top-bar button flips it; the adapter reads it through
     * isSelectMode to render items in selection mode.
     */
    private boolean manageMode = false;
    /**
     * 统一的点击事件等
     */
    protected SlideAdapter<T, SlideViewHolder> unifyListener = new SlideAdapter() {
        @Override
        public void onItemClick(View view, Object item) {
            GridViewActivity.this.onItemClick((T) item);
        }

        @Override
        public Object createHolder(View view, boolean isItem) {
            return buildHolder(view, isItem);
        }

        public SlideViewHolder buildHolder(View view, boolean isItem) {
            return new SlideViewHolder(view, isItem);
        }

        @Override
        protected void onSelectChanged(SlideItem item) {
            // Redraws only the changed item's row, then recomputes the select-all icon and the
            // selected count from the full data so they stay in step with per-item toggles.
            itemAdapter.notifyItemChanged(xBaseView.getData().indexOf(item));
            selectAllImage.setSelected(isAllSelected());
            updateSelectedCount(getSelectedItems().size());
        }

        @Override
        protected boolean isDeletable() {
            // Delegates to the subclass's hasNoData hook; the adapter's onDelete path leads to the
            // same confirmation dialog as the delete button.
            return hasNoData();
        }

        @Override
        protected void onDelete(List items) {
            showDeleteConfirm(items);
        }

        @Override
        protected String getSubtitle(SlideItem item) {
            return getItemTitle((T) item);
        }

        @Override
        protected float getRatio() {
            return getImageRatio();
        }

        @Override
        protected boolean isSelectMode() {
            return manageMode;
        }

        @Override
        protected Context getLoaderContext() {
            return GridViewActivity.this;
        }

        @Override
        public void onRefresh(boolean pullDown) {
            GridViewActivity.this.onRefresh(pullDown);
        }

        @Override
        public void onLoadMore(boolean pullDown) {
            // Pages by passing the current item count as the offset and the seq of the last loaded
            // item as the time argument; e.g. with 20 items loaded, loadData(20, seq of item at
            // index 19) is called.
            loadData(xBaseView.getData().size(), xBaseView.getData().get(xBaseView.getData().size() - 1).getSeq());
        }

        @Override
        protected boolean isLive(SlideItem item) {
            return isItemSelectable((T) item);
        }

        @Override
        protected void onLogoBound(ImageView imageView, int position, SlideItem item, int imageWidth) {
            onBindImage(imageView, position, (T) item, imageWidth);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_slide);

        blankView = (BlankView) findViewById(R.id.blank_view);
        titleView = (TextView) findViewById(R.id.topBarTitleTv);
        titleView.setText(getTitleText());

        buttonBar = findViewById(R.id.button_bar);
        buttonBar.setOnClickListener(this);
        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        selectAllView = findViewById(R.id.select_all);
        selectAllImage = (ImageView) findViewById(R.id.select_all_image);
        deleteView = findViewById(R.id.delete);
        selectText = (TextView) findViewById(R.id.select_text);

        rightButton.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        // itemAdapter is taken from the view here, before the listener is attached, because
        // onSelectChanged and the select-all paths call notify methods on it.
        xBaseView = (XBaseView<T, SlideViewHolder>) findViewById(R.id.x_base_view);
        itemAdapter = xBaseView.getItemAdapter();
        // Pull-down refresh stays off unless a subclass overrides isPullRefreshEnabled.
        xBaseView.setPullRefreshEnable(isPullRefreshEnabled());
        xBaseView.setUnifyListener(unifyListener);
        xBaseView.addItemDecoration(new SpaceItemDecoration());
    }


    // pull down refresh
    protected boolean isPullRefreshEnabled() {
        return false;
    }

    protected float getImageRatio() {
        // Passed to the adapter through getRatio; the default is 4/3 as a float.
        return 1.3333334f;
    }

    /**
     * 缩略图与标题的映射
     */
    protected abstract String getItemTitle(T item);

    /**
     * Empty by default; subclasses override it to fill the thumbnail, using the item's position
     * and the image width the adapter passes in.
     */
    protected void onBindImage(ImageView logoView, int position, T item, int imageWidth) {

    }


    /**
     * 加载数据
     */
    protected abstract void loadData(int offset, String time);

    /**
     * 标题文字
     */
    protected abstract String getTitleText();

    protected abstract boolean hasNoData();

    /**
     * Writes the flag on every loaded item, then redraws all rows with one notification rather
     * than one per item.
     */
    public void setAllSelected(boolean selected) {
        for (T item : xBaseView.getData()) {
            item.setSelected(selected);
        }
        itemAdapter.notifyAllChanged();
    }

    /**
     * Returns true for an empty list because no item fails the check; the select-all click then
     * clears everything, which changes nothing.
     */
    public boolean isAllSelected() {
        for (T item : xBaseView.getData()) {
            if (!item.getSelected()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == rightButton) {
            // While the blank view is shown, the button calls the onManageStart hook and
            // manageMode stays unchanged.
            if (blankView.getVisibility() == View.VISIBLE) {
                onManageStart();
            } else {
                manageMode = !manageMode;
                updateManageMode();
            }
        } else if (v == selectAllView) {
            // Acts on the whole list: if every item is selected all are cleared, otherwise all are
            // selected, even when only some were; the count is then recomputed from the items.
            if (isAllSelected()) {
                selectAllImage.setSelected(false);
                setAllSelected(false);
            } else {
                selectAllImage.setSelected(true);
                setAllSelected(true);
            }
            updateSelectedCount(getSelectedItems().size());
        } else if (v == deleteView) {
            onDeleteClick();
        }
    }

    /**
     * Builds a fresh list in data order from each item's own selected flag; no separate selection
     * set is kept.
     */
    private List<T> getSelectedItems() {
        List<T> items = new ArrayList<T>();
        for (T item : xBaseView.getData()) {
            if (item.getSelected()) items.add(item);
        }
        return items;
    }

    /**
     * 点击缩略图
     */
    protected abstract void onItemClick(T item);

    /**
     * 修改选中个数
     */
    protected abstract void updateSelectedCount(Integer size);

    private void onDeleteClick() {
        // The selection is captured at click time, so the dialog deletes exactly these items even
        // if the selection changes while it is open.
        final List<T> items = getSelectedItems();
        showDeleteConfirm(items);
    }

    /**
     * Default false; the adapter asks for it per item through isLive.
     */
    protected boolean isItemSelectable(T item) {
        return false;
    }


    /**
     * 删除时，确保删除的操作
     */
    protected abstract void onDeleteItems(List<T> items);

    /**
     * Empty hook run when the manage button is pressed while the blank view is shown.
     */
    protected void onManageStart() {
    }


    /**
     * 显示删除时，确保是否删除的对话框
     */
    private void showDeleteConfirm(final List<T> items) {

        // Only the positive button acts, passing the captured list to onDeleteItems; cancelling
        // leaves the items and their selection as they were.
        MessageDialog messageDialog = new MessageDialog(this, R.style.CustomDialogTheme);

        messageDialog.setTitleText(getString(R.string.is_ok));
        messageDialog.setContentText(getString(R.string.is_ok_delect));
        messageDialog.setRightText(getString(R.string.ok));
        messageDialog.setLeftText(getString(R.string.cancel));

        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                onDeleteItems(items);
            }

            @Override
            public void onNegative() {

            }
        });

        AppUtil.safeShow(messageDialog);
    }

    private void updateManageMode() {
        // Entering manage mode shows the bar, relabels the button as cancel and reports the
        // current count, which can be non-zero because leaving the mode does not clear item flags.
        // Leaving hides the bar and restores the manage label. Every row is redrawn in both cases
        // because isSelectMode changed.
        if (manageMode) {
            buttonBar.setVisibility(View.VISIBLE);
            rightButton.setText(getString(R.string.cancel));
            updateSelectedCount(getSelectedItems().size());
        } else {
            buttonBar.setVisibility(View.GONE);
            rightButton.setText(getString(R.string.manage));
        }
        itemAdapter.notifyAllChanged();
    }

    /**
     * Called from the adapter's refresh callback with the pullDown flag it received.
     */
    protected abstract void onRefresh(boolean pullDown);

}
