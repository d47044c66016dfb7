/*
 * Lists deleted slides and lets the user select some of them and delete them, or recover them
 * through the adapter. Selection lives on each Slide's own selected flag; the counting, collecting
 * and select-all helpers all scan the list's current data. The top bar button toggles manage mode,
 * which shows the select bar and sets the adapter's selectMode. SlideDeleter loads the deleted
 * slides and deletes the chosen ones, reporting back through onProgress, which either reloads the
 * list or removes the chosen slides from it. Recovering a slide reloads the list and sets
 * RESULT_OK.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.adapter.RubbishAdapter;
import cn.galvivo.ui.presenter.SlideDeleter;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class NewRubbishActivity extends BaseActivity implements View.OnClickListener, SlideDeleter.DeleteProgressCallback {

    private XBaseView<Slide, RubbishAdapter.RubbishViewHolder> slideList;
    private RubbishAdapter slideAdapter;
    /**
     * Toggled by the top bar button and copied into slideAdapter.selectMode whenever it changes.
     */
    private boolean manageMode;
    private BlankView blankView;
    private Button manageButton;
    private RelativeLayout selectBar;
    private TextView selectAllText;
    private TextView selectedCountText;
    private TextView deleteText;
    /**
     * Captured just before deletion so onProgress knows which items to remove from the list.
     */
    private List<Slide> selectedSlides;
    private SlideDeleter slideManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_rubblish);
        manageButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        blankView = (BlankView) findViewById(R.id.blank_view);
        slideList = (XBaseView) findViewById(R.id.x_base_view);
        selectBar = (RelativeLayout) findViewById(R.id.rl_select_bar);
        selectAllText = (TextView) findViewById(R.id.tv_select_all);
        selectedCountText = (TextView) findViewById(R.id.tv_select_text);
        deleteText = (TextView) findViewById(com.moxin.caipai.R.id.tv_delete);
        manageButton.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        slideList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayout.VERTICAL, false));
        slideAdapter = new RubbishAdapter(this);
        // Pull-to-refresh is disabled; the list is reloaded only through refreshList.
        slideList.setPullRefreshEnable(false);
        slideList.setUnifyListener(slideAdapter);
        slideManager = new SlideDeleter(this, this);
        // Recovery reloads the list; any change in an item's selection recounts and updates the
        // select bar.
        slideAdapter.setListener(new RubbishAdapter.RubbishListener() {
            @Override
            public void onRecover() {
                refreshList();
                // RESULT_OK tells the caller that the deleted slides changed.
                setResult(RESULT_OK);
            }

            @Override
            public void onSelectChanged() {
                updateSelectedCount(countSelected());
            }
        });
        refreshList();
    }

    /**
     * Replaces every item with the slides SlideDeleter currently reports as deleted; an empty
     * result shows the blank view with the promote text. The blank view's visibility is also what
     * onClick checks before entering manage mode.
     */
    private void refreshList() {
        List<Slide> slides = slideManager.loadDeletedSlides();
        slideList.getItemAdapter().setItems(slides);
        if (EmptyCheckUtil.hasCollectionItems(slides)) {
            blankView.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.VISIBLE);
            blankView.updateInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.rubbish_none), true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.topBarRightBtn:
                // A visible blank view means there are no items, so manage mode is not entered and
                // a toast is shown instead.
                if (blankView.getVisibility() == View.VISIBLE) {
                    ToastUtil.showToast(this, "暂无作品可管理");
                    return ;
                }
                manageMode = !manageMode;
                updateManageMode();
                break;
            case com.moxin.caipai.R.id.tv_delete:
                int selectedCount = countSelected();
                // With nothing selected, the delete button does nothing and no dialog opens.
                if (selectedCount == 0) {
                    return ;
                }
                showDeleteDialog();
                break;
            case R.id.tv_select_all:
                // Whether select-all is currently on is read from the button's selected state,
                // which updateSelectedCount keeps in step with the data.
                if (selectAllText.isSelected()) {
                    setAllSelected(false);
                } else {
                    setAllSelected(true);
                }
                // Every row is redrawn so all checkmarks match the new flags.
                slideList.getItemAdapter().notifyAllChanged();
                updateSelectedCount(countSelected());
                break;
        }
    }

    private void showDeleteDialog() {
        final MessageDialog messageDialog = new MessageDialog(NewRubbishActivity.this, R.style.CustomDialogTheme);
        messageDialog.setTitleText(getString(R.string.is_ok));
        messageDialog.setContentText(getString(R.string.is_ok_delect));
        messageDialog.setRightText(getString(R.string.ok));
        messageDialog.setLeftText(getString(R.string.cancel));
        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // The selection is saved before deleting so onProgress removes exactly these
                // items; leaving manage mode afterwards clears the flags on whatever remains.
                selectedSlides = collectSelectedSlides();
                slideManager.deleteSlides(selectedSlides);
                manageMode = false;
                updateManageMode();
            }
            @Override
            public void onNegative() {
                // Cancelling also leaves manage mode, which drops the selection.
                manageMode = false;
                updateManageMode();
            }
        });
        AppUtil.safeShow(messageDialog);
    }

    private List<Slide> collectSelectedSlides() {
        List<Slide> selected = new ArrayList<>();
        for (Slide slide : slideList.getData()) {
            if (slide.getSelected()) {
                selected.add(slide);
            }
        }
        return selected;
    }

    /**
     * Leaving manage mode clears every selected flag and resets the count text before the full
     * redraw, so reentering always starts with nothing selected.
     */
    private void updateManageMode() {
        if (manageMode) {
            selectBar.setVisibility(View.VISIBLE);
            manageButton.setText(getString(R.string.cancel));
        } else {
            selectBar.setVisibility(View.GONE);
            manageButton.setText(getString(R.string.manage));
            setAllSelected(false);
            updateSelectedCount(0);
        }
        slideAdapter.selectMode = manageMode;
        slideList.getItemAdapter().notifyDataSetChanged();
    }

    private void setAllSelected(boolean value) {
        for (Slide slide : slideList.getData()) {
            slide.setSelected(value);
        }
    }

    private int countSelected() {
        int selectedCount = 0;
        for (Slide slide : slideList.getData()) {
            if (slide.getSelected()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Select-all shows as on whenever every item is selected; with 3 of 3 selected it turns on,
     * with 2 of 3 it turns off, and an empty list with a count of 0 also counts as all selected.
     */
    private void updateSelectedCount(int selectedCount) {
        if (selectedCount == 0) {
            selectedCountText.setText("请选择作品");
        } else {
            selectedCountText.setText("已选择" + selectedCount + "部作品");
        }
        int allCount = slideList.getData().size();
        if (selectedCount == allCount) {
            selectAllText.setSelected(true);
        } else {
            selectAllText.setSelected(false);
        }
    }

    /**
     * If progressCurrent equals the current item count the whole list is reloaded; otherwise the
     * saved selection is removed from the adapter. With 5 items, a value of 5 reloads and a value
     * of 2 removes.
     */
    @Override
    public void onProgress(int progressCurrent) {
        int allCount = slideList.getData().size();
        if (progressCurrent == allCount) {
            refreshList();
        } else {
            slideList.getItemAdapter().removeItems(selectedSlides);
        }
    }
}
