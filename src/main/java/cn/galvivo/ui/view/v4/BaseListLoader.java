/*
 * Loads list data off the main thread and feeds it into an XBaseView's item adapter. refreshData
 * and reloadData fetch a full list through a DataSource and replace the adapter's items;
 * refreshData also shows a progress dialog and an error toast. loadMore asks the DataSource for
 * items after those already shown and appends them. All three share the canLoadMore flag: a full
 * load turns it back on, and an empty next page turns it off, so later loadMore calls only stop
 * the footer until the next full load. XRefreshView gestures arrive through onRefresh and
 * onLoadMore, which hand off to overridable hooks.
 */
package cn.galvivo.ui.view.v4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.andview.refreshview.XRefreshView;

import java.util.List;

public abstract class BaseListLoader<T extends ListItem, VH extends ItemViewHolder> extends XRefreshView.SimpleXRefreshListener
        implements XBaseView.OnItemClickListener<T>, XBaseView.ItemViewBinder<T, VH> {
    /**
     * Cleared by loadMore when a page comes back without items, and set again by every refreshData
     * or reloadData result, so paging resumes only after a full load.
     */
    private boolean canLoadMore = true;

    protected abstract Context getLoaderContext();

    /** A pull-down or XBaseView.startRefresh asks for the first page again. */
    @Override
    public void onRefresh(boolean isPullDown) {
        // Passes true. The base hook is empty, so a pull-down loads nothing unless a subclass
        // overrides it.
        notifyLoadingChanged(true);
    }

    /** Pulling up at the end asks for the next page. */
    @Override
    public void onLoadMore(boolean isSilence) {
        // Passes false, meaning a next page rather than a fresh list. As with onRefresh, the empty
        // base hook leaves the actual loading to subclasses.
        notifyLoadingFinished(false);
    }

    /** Loads the first page; subclasses that load through a listener pass it on. */
    public void notifyLoadingChanged(boolean refresh) {
    }

    /** Loads the next page; subclasses that load through a listener pass it on. */
    public void notifyLoadingFinished(boolean refresh) {
    }

    /**
     * A msgResId or errorResId of 0 means no progress dialog or no error toast. refresh goes
     * unchanged to DataSource.fetchList. AsyncTask.execute must be called on the main thread.
     */
    public void refreshData(final XBaseView<T, VH> view, final Activity activity, final int msgResId,
                            final int errorResId, final DataSource dataSource, final boolean refresh) {
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            List<T> items;
            private Dialog progressDialog;

            @Override protected void onPreExecute() {
                if (msgResId != 0) {
                    progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(msgResId));
                }
            }

            @Override protected Boolean doInBackground(String... params) {
                // Runs on a background thread. items is read again only in onPostExecute, back on
                // the main thread.
                items = dataSource.fetchList(refresh);
                return EmptyCheckUtil.hasCollectionItems(items);
            }

            @Override protected void onPostExecute(Boolean result) {
                onItemsLoaded(result);
            }

            protected void onItemsLoaded(Boolean result) {
                // The refresh header stops and the dialog is dismissed whatever the result. When
                // msgResId is 0 no dialog was created, so progressDialog is null here.
                view.stopRefresh();
                AppUtil.safeDismiss(progressDialog);
                canLoadMore = true;
                // A result without items still replaces the list when the DataSource reports
                // itself empty. If fetchList returns no items and isEmpty() is false, the adapter
                // keeps its current items and only the toast appears, and only if errorResId is
                // nonzero.
                if (result || dataSource.isEmpty()) {
                    dataSource.setList(true, items);
                    view.getItemAdapter().setItems(items);
                    dataSource.setLoadComplete(true);
                } else if (errorResId != 0) {
                    ToastUtil.showToast(activity, activity.getString(errorResId));
                }
            }
        };
        task.execute();
    }

    /**
     * Same flow as refreshData but silent: no dialog and no toast, and a result that fails the
     * check leaves the list as it was.
     */
    public void reloadData(final XBaseView<T, VH> view, final DataSource dataSource, final boolean refresh) {
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            List<T> items;

            @Override protected Boolean doInBackground(String... params) {
                items = dataSource.fetchList(refresh);
                return EmptyCheckUtil.hasCollectionItems(items);
            }

            @Override protected void onPostExecute(Boolean result) {
                onItemsLoaded(result);
            }

            protected void onItemsLoaded(Boolean result) {
                view.stopRefresh();
                canLoadMore = true;
                if (result || dataSource.isEmpty()) {
                    dataSource.setList(true, items);
                    view.getItemAdapter().setItems(items);
                    dataSource.setLoadComplete(true);
                }
            }
        };
        task.execute();
    }

    /**
     * loadPage receives the number of items the view already holds; with 20 items on screen it is
     * called with 20.
     */
    public void loadMore(final XBaseView<T, VH> view, final DataSource dataSource) {
        // After an empty page, further calls only stop the load-more footer and fetch nothing.
        if (!canLoadMore) {
            view.stopLoadMore();
            return;
        }
        // Read on the main thread before the task starts, so the background thread never touches
        // the view.
        final int dataSize = view.getData().size();
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            private List<T> items;

            @Override protected Boolean doInBackground(String... params) {
                items = dataSource.loadPage(dataSize);
                return EmptyCheckUtil.hasCollectionItems(items);
            }

            @Override protected void onPostExecute(Boolean result) {
                onItemsLoaded(result);
            }

            protected void onItemsLoaded(Boolean result) {
                view.stopLoadMore();
                // Only a page with items is appended. An empty one stops paging until the next
                // full load resets canLoadMore.
                if (result) {
                    dataSource.setList(false, items);
                    view.getItemAdapter().appendItems(items);
                    dataSource.setLoadComplete(false);
                } else {
                    canLoadMore = false;
                }
            }
        };
        task.execute();
    }

    /**
     * Supplies and stores list data for the loaders. loadPage and fetchList run on a background
     * thread, and the other methods on the main thread. The boolean given to setList and
     * setLoadComplete is true after a full load and false after an appended page.
     */
    public interface DataSource<T> {
        List<T> loadPage(int dataSize);

        List<T> fetchList(boolean refresh);

        void setList(boolean refresh, List<T> list);

        boolean isEmpty();

        void setLoadComplete(boolean refresh);
    }

    /**
     * Leaves only fetchList to implement. Because isEmpty returns false, a full load that yields
     * no items never clears the adapter, and setList and setLoadComplete are no-ops.
     */
    public static abstract class EmptyDataSource<T> implements DataSource<T> {
        @Override public List<T> loadPage(int dataSize) {
            return null;
        }

        @Override public void setList(boolean refresh, List<T> list) {}

        @Override public boolean isEmpty() {
            return false;
        }

        @Override public void setLoadComplete(boolean refresh) {}
    }
}
