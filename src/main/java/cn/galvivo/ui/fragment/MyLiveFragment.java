/*
 * Shows the current user's live recordings in a slide list, lets the user enter a manage mode to
 * pick items and delete them after a confirm dialog, and shows a blank promote view once no items
 * are left. The list view is driven by listAdapter, whose refresh and load-more calls go through
 * listLoader to LiveApi, 20 items per request. The selected flag lives on each LiveInfo2 item, so
 * the select-all icon, the count text and the delete set are all rebuilt by scanning itemList's
 * data. The host activity must be a MyLiveActivity, since switching manage mode casts to it to
 * change its title text.
 */
package cn.galvivo.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.LiveApi;
import cn.galvivo.ormlite.model.LiveInfo2;
import cn.galvivo.ui.activity.MyLiveActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.SlideAdapter;
import cn.galvivo.ui.view.v4.SpaceItemDecoration;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLiveFragment extends BaseNewFragment implements View.OnClickListener {

  public static MyLiveFragment newInstance() {
    return new MyLiveFragment();
  }

  /**
   * Shown with the my_live_none promote text when the list has no items; while it is visible,
   * toggleManageMode does nothing.
   */
  private BlankView blank_view;

  private View buttonBar;
  private View selectAllButton;
  private ImageView selectAllImage;
  private View deleteButton;
  private TextView selectText;
  private XBaseView<LiveInfo2, SlideAdapter.SlideViewHolder> itemList;
  private XBaseView.ItemAdapter itemAdapter;
  /**
   * When true, the adapter draws rows in selection mode through isSelectMode and the bottom button
   * bar is shown.
   */
  private boolean manageMode;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_my_live;
  }

  @Override
  protected void initView(View view) {
    blank_view = (BlankView) view.findViewById(R.id.blank_view);
    buttonBar = view.findViewById(R.id.button_bar);
    // onClick has no branch for the bar itself, so a tap on its empty area is taken by the bar and
    // does nothing else.
    buttonBar.setOnClickListener(this);
    selectAllButton = view.findViewById(R.id.select_all);
    selectAllImage = (ImageView) view.findViewById(R.id.select_all_image);
    deleteButton = view.findViewById(R.id.delete);
    selectText = (TextView) view.findViewById(R.id.select_text);
    selectAllButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    itemList = (XBaseView) view.findViewById(R.id.x_base_view);
    itemAdapter = itemList.getItemAdapter();
    // Only load-more is used from the list view; the first load is started from onFirstVisible
    // instead of by a pull gesture.
    itemList.setPullRefreshEnable(false);
    itemList.setUnifyListener(listAdapter);
    itemList.addItemDecoration(new SpaceItemDecoration());
  }

  @Override
  protected void onFirstVisible() {
    // Runs the first load once, when the fragment first becomes visible; the false flag is handed
    // straight to reloadData.
    listAdapter.onRefresh(false);
  }

  @Override
  public void onClick(View v) {
    if (v == selectAllButton) {
      // Acts as a toggle: if every item is already selected it clears them all, otherwise it
      // selects them all. On an empty list isAllSelected returns true, so a tap just turns the
      // icon off.
      if (isAllSelected()) {
        selectAllImage.setSelected(false);
        selectAll(false);
      } else {
        selectAllImage.setSelected(true);
        selectAll(true);
      }
      // The count is recomputed from the items rather than tracked, so it stays right whichever
      // branch ran.
      updateSelectCount(getSelectedItems().size());
    } else if (v == deleteButton) {
      deleteSelected();
    }
  }

  private void deleteSelected() {
    List<LiveInfo2> selectedItems = getSelectedItems();
    // The confirm dialog opens even when nothing is selected; the delete request then gets an
    // empty list.
    showDeleteConfirm(selectedItems);
  }

  public void selectAll(boolean selected) {
    for (LiveInfo2 item : itemList.getData()) {
      item.setSelected(selected);
    }
    // Each item holds its own selected flag, so every row is redrawn to show the new state.
    itemAdapter.notifyAllChanged();
  }

  public void toggleManageMode() {
    // Blocks manage mode while the blank view is visible, which is the case when loading found no
    // items or the last ones were deleted.
    if (blank_view.getVisibility() == View.VISIBLE) {
      return;
    }
    manageMode = !manageMode;
    updateManageMode();
  }

  private void updateManageMode() {
    if (manageMode) {
      buttonBar.setVisibility(View.VISIBLE);
      ((MyLiveActivity) getActivity()).setTitleText(getString(R.string.cancel));
      // Selections made earlier are kept across mode switches, so the count is read from the items
      // instead of being reset to zero.
      updateSelectCount(getSelectedItems().size());
    } else {
      buttonBar.setVisibility(View.GONE);
      ((MyLiveActivity) getActivity()).setTitleText(getString(R.string.manage));
    }
    // Redraws every row so the adapter reads isSelectMode again and shows or hides the selection
    // controls.
    itemAdapter.notifyAllChanged();
  }

  private List<LiveInfo2> getSelectedItems() {
    List<LiveInfo2> selectedItems = new ArrayList<>();
    for (LiveInfo2 item : itemList.getData()) {
      if (item.getSelected()) {
        selectedItems.add(item);
      }
    }
    return selectedItems;
  }

  /**
   * Returns true for an empty list as well, since no item fails the check.
   */
  private boolean isAllSelected() {
    List<LiveInfo2> data = itemList.getData();
    for (LiveInfo2 item : data) {
      if (!item.getSelected()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Used both by the delete button and by the adapter's own delete callback; nothing happens
   * unless the user picks the right-hand ok button.
   */
  private void showDeleteConfirm(final List<LiveInfo2> items) {
    final MessageDialog dialog = new MessageDialog(getContext());
    dialog.setTitleText(getString(R.string.is_ok));
    dialog.setContentText(getString(R.string.is_ok_delect));
    dialog.setRightText(getString(R.string.ok));
    dialog.setLeftText(getString(R.string.cancel));
    dialog.setListener(
        new MessageDialog.ButtonCallback() {
          @Override
          public void onPositive() {
            // The delete request runs in doInBackground off the main thread; onPreExecute and
            // onPostExecute run on the main thread, so the progress dialog and the list changes
            // happen there.
            new AsyncTask<Void, Void, Boolean>() {

              @Override
              protected void onPreExecute() {
                // This assigns the task's own dialog field declared below, which shadows the
                // confirm dialog; it is the progress dialog that onDeleteResult dismisses.
                dialog =
                    AppUtil.showProgressDialog(
                        MyLiveFragment.this.getContext(),
                        MyLiveFragment.this.getString(R.string.deleteing));
              }

              @Override
              protected void onPostExecute(Boolean o) {
                onDeleteResult(o);
              }

              private Dialog dialog;

              @Override
              protected Boolean doInBackground(Void... params) {
                return deleteInBackground(params);
              }

              protected Boolean deleteInBackground(Void... params) {
                return LiveApi.deletePlaybacks(items);
              }

              protected void onDeleteResult(Boolean o) {
                super.onPostExecute(o);
                AppUtil.safeDismiss(dialog);
                // A null result counts as failure just like false; only on success are the deleted
                // items taken out of the adapter and the empty view checked again.
                if (o == null || !o) {
                  ToastUtil.showToast(context, MyApplication.getResString(R.string.delete_fail));
                } else {
                  ToastUtil.showToast(context, MyApplication.getResString(R.string.delete_success));
                  itemAdapter.removeItems(items);
                  // Removing the last items shows the blank promote view, which also stops
                  // toggleManageMode from working.
                  updateEmptyView();
                }
              }
            }
                .execute();
          }

          @Override
          public void onNegative() {}
        });
    AppUtil.safeShow(dialog);
  }

  private void updateEmptyView() {

    if (EmptyCheckUtil.hasCollectionItems(itemList.getData())) {
      blank_view.setVisibility(View.GONE);
    } else {
      blank_view.setVisibility(View.VISIBLE);
      blank_view.setInfo(
          PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_live_none));
    }
  }

  private void updateSelectCount(Integer selectCount) {
    // The Integer is unboxed for the check; e.g. 3 selected items put have_select_video on screen
    // with {count} replaced by "3".
    if (selectCount == 0) {
      selectText.setText(getString(R.string.please_select_video));
    } else {
      selectText.setText(
          getString(R.string.have_select_video).replace("{count}", selectCount.toString()));
    }
  }

  /**
   * Binds LiveInfo2 items into slide rows and wires selection, swipe delete, item clicks and
   * loading back into this fragment's views and listLoader.
   */
  protected SlideAdapter<LiveInfo2, SlideAdapter.SlideViewHolder> listAdapter =
      new SlideAdapter() {
        @Override
        protected float getRatio() {
          return 0.75f;
        }

        @Override
        protected String getSubtitle(SlideItem item) {
          // The subtitle is the item's date and time strings joined with no separator between
          // them.
          return getDateTime((LiveInfo2) item);
        }

        @Override
        public void onItemClick(View v, Object item) {
          LiveInfo2 liveInfo = (LiveInfo2) item;
          openRoute(v, liveInfo);
        }

        @Override
        public Object createHolder(View view, boolean isItem) {
          return createSlideViewHolder(view, isItem);
        }

        @Override
        protected void onSelectChanged(SlideItem item) {
          refreshItemState((LiveInfo2) item);
        }

        public SlideViewHolder createSlideViewHolder(View view, boolean isItem) {
          return new SlideViewHolder(view, isItem);
        }

        protected void refreshItemState(LiveInfo2 item) {
          // 更新所有选中全选状态
          itemAdapter.notifyItemChanged(itemList.getData().indexOf(item));
          selectAllImage.setSelected(isAllSelected());
          updateSelectCount(getSelectedItems().size());
        }

        public void openRoute(View v, LiveInfo2 item) {
          if (item == null) {
            return;
          }
          // Routes are JSON strings handed to UnifyJumpHandler; an empty route does nothing and
          // JSON that fails to parse is only printed.
          if (!TextUtils.isEmpty(item.route)) {
            try {
              JSONObject o = new JSONObject(item.route);
              UnifyJumpHandler.INS.jump(MyLiveFragment.this.context, o, false);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        protected boolean isSelectMode() {
          // Reads the fragment's flag each time a row is drawn, which is why updateManageMode
          // redraws every row after a switch.
          return manageMode;
        }

        @Override
        protected void onDelete(List items) {
          // A swipe delete from the adapter goes through the same confirm dialog and background
          // task as the delete button.
          showDeleteConfirm(items);
        }

        protected String getDateTime(LiveInfo2 liveInfo) {
          return liveInfo.date + liveInfo.time;
        }

        @Override
        protected Context getLoaderContext() {
          return MyLiveFragment.this.context;
        }

        @Override
        public void onRefresh(boolean flag) {
          // Both loading calls go through listAdapter, with this list view and listLoader as the
          // data source.
          listAdapter.reloadData(itemList, listLoader, flag);
        }

        @Override
        public void onLoadMore(boolean flag) {
          listAdapter.loadMore(itemList, listLoader);
        }
      };
  BaseListLoader.DataSource listLoader =
      new BaseListLoader.EmptyDataSource() {

        @Override
        public List fetchList(boolean flag) {
          // First request uses offset 0 and size 20; a null current user id is sent as 0.
          return LiveApi.getUserLives(
              ServerApi.getCurrentUserId() == null ? 0 : ServerApi.getCurrentUserId(), 0, 20);
        }

        @Override
        public boolean isEmpty() {
          // Returns true whatever the list holds.
          return true;
        }

        @Override
        public List loadPage(int pageIndex) {
          // Later pages use the number of items already loaded as the offset, so pageIndex is not
          // read; e.g. with 40 items loaded it asks for 20 starting at 40.
          return LiveApi.getUserLives(ServerApi.getCurrentUserId(), itemList.getData().size(), 20);
        }

        @Override
        public void setLoadComplete(boolean noMore) {
          // The blank view is only updated once loading reports no more data; while more pages
          // remain it is left as it is.
          if (!noMore) {
            return;
          }
          if (EmptyCheckUtil.hasCollectionItems(itemList.getData())) {
            blank_view.setVisibility(View.GONE);
          } else {
            blank_view.setVisibility(View.VISIBLE);
            blank_view.setInfo(
                PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_live_none));
          }
        }
      };
}
