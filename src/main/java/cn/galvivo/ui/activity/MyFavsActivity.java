/*
 * Shows the current user's favorited slides in a grid and pages them from the server, using the
 * seq of the last loaded item as the cursor for the next request. onCreate starts the first load
 * through onRefresh, and loadData asks for further pages. Both hand the shared pageSource to
 * unifyListener. Tapping a slide opens a story or video page. Deleting selected slides runs a
 * server call in the background and then removes them locally. After the last page loads or a
 * delete succeeds, getSelectedItems shows or hides the blank view.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.List;

public class MyFavsActivity extends GridViewActivity<Slide> {

    /**
     * Opens the screen in the current task, the same as launch(context, false).
     */
    public static void launch(Context context) {
        launch(context, false);
    }

    /**
     * When removeOld is true, the intent goes through PushHelper.openInNewTask; otherwise it is
     * started directly from the given context.
     */
    public static void launch(Context context, boolean removeOld) {
        Intent intent = new Intent(context, MyFavsActivity.class);
        if (removeOld) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.mark_box);
    }

    @Override
    protected void onRefresh(boolean isRefresh) {
        unifyListener.refreshData(xBaseView, this, 0, 0, pageSource, isRefresh);
    }

    @Override
    protected void onItemClick(Slide object) {
        // Calling equals on the literal means a null race takes the else branch. Only "story"
        // slides open VideoDetailActivity; every other race goes through UnifyJumpHandler. Both
        // tag the jump with ColorvPlace.my_fav.
        if ("story".equals(object.getRace())) {
            VideoDetailActivity.start(this, object.getIdInServer(), ColorvPlace.my_fav.name(), false, false);
        } else {
            UnifyJumpHandler.INS.jumpToVideo(this, ColorvPlace.my_fav.name(), object.getIdInServer(), null);
        }
    }

    /**
     * Number of slides asked for in each request, for the first page and for each later page.
     */
    private int pageSize = 20;
    /**
     * Paging source shared by refresh and load-more. fetchList gets the first page and loadPage
     * continues from the loaded data. isEmpty is hard-coded to true.
     */
    BaseListLoader.DataSource pageSource = new BaseListLoader.EmptyDataSource<Slide>() {

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setLoadComplete(boolean isEnd) {
            // The blank view is rechecked only once paging reports the end, so it can appear when
            // the final result is an empty list.
            if (isEnd) {
                getSelectedItems();
            }
        }

        @Override
        public List<Slide> fetchList(boolean noCache) {
            // A null seq asks the server for the list from its start.
            Integer userId = ServerApi.getCurrentUserId();
            return ServerApi.getUserSlides(userId,
                    null, pageSize);
        }

        @Override
        public List<Slide> loadPage(int dataSize) {
            // The seq of the item at index dataSize - 1 is the cursor for the next request. That item
            // must already be loaded, so dataSize must be between 1 and the loaded count.
            int last = dataSize - 1;
            String seq = xBaseView.getData().get(last).getSeq();
            Integer userId = ServerApi.getCurrentUserId();
            return ServerApi.getUserSlides(userId,
                    seq, pageSize);
        }
    };

    @Override
    protected void onDeleteItems(final List<Slide> slides) {
        // The dialog is shown on the UI thread before the work starts, the server call runs in the
        // background, and dismissal and list removal run back on the UI thread.
        new AsyncTask<String, Object, Boolean>() {

            private Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(
                        MyFavsActivity.this,
                        getString(R.string.deleteing));
            }

            @Override
            protected Boolean doInBackground(String... params) {
                return deleteSlides(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onDeleted(success);
            }

            protected Boolean deleteSlides(String... params) {
                // Sends the same final slides list that onDeleted later removes from the adapter.
                return ServerApi.updateSlideOrder(slides, false, ColorvPlace.my_fav.name());
            }

            protected void onDeleted(Boolean success) {
                AppUtil.safeDismiss(progressDialog);
                // Items are removed locally only when the server call reports success, so a failed
                // delete leaves the grid unchanged.
                if (success) {
                    itemAdapter.removeItems(slides);
                    getSelectedItems();
                }
            }
        }.execute();
    }

    @Override
    protected void loadData(int page, String key) {
        // page and key are ignored, because the next cursor comes from the items already in
        // xBaseView.
        unifyListener.loadMore(xBaseView, pageSource);
    }

    @Override
    protected String getItemTitle(Slide slide) {
        return null;
    }

    @Override
    protected void updateSelectedCount(Integer selectedCount) {

        // Zero shows the select prompt. Otherwise the {count} placeholder is replaced, so 3
        // selected puts "3" into the have_select_video text.
        if (selectedCount.intValue() == 0) {
            selectText.setText(getString(R.string.please_select_video));
        } else {

            selectText.setText(
                    getString(R.string.have_select_video).replace("{count}", selectedCount.toString())
            );
        }
    }

    @Override
    protected void onManageStart() {
        // Starting manage mode only shows a toast on this screen.
        ToastUtil.showToast(this, MyApplication.getResString(R.string.no_favs_manage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the top bar's right button visible; its id comes from a different R class than the
        // layout.
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setVisibility(View.VISIBLE);
        // Initial load, passing false as the refresh flag.
        onRefresh(false);
    }

    @Override
    protected boolean hasNoData() {
        return true;
    }

    // Shows the empty-state view when the list has no items
    private void getSelectedItems() {
        if (EmptyCheckUtil.hasCollectionItems(xBaseView.getData())) {
            blankView.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.VISIBLE);
            // Text for the empty state comes from PromoteHandler under the my_fav_none key.
            blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_fav_none));
        }
    }

}
