/*
 * Lets the user reorder or delete short-film scenes in a three-column drag grid and saves the
 * resulting order. One ScenarioItem per scene index is built from ShortFilmJSONManager, and the
 * adapter displays them in list order. Dragging moves items and the close icon removes them. The
 * top bar's right button then sends the remaining indexes in their current order to resetOrder on
 * a background thread and returns RESULT_OK. onCreate must build the items before the adapter, and
 * the adapter before the drag helper that wraps it.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.view.ScenariosView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ScreenUtils;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.List;

public class SwapOrderActivity extends BaseActivity {

    @BindView(com.moxin.caipai.R.id.top_bar)
    TopBar mTopBar;
    @BindView(R.id.rlv_list)
    RecyclerView mRecyclerView;

    /**
     * Created in initRecyclerView; initDragAndSwipe depends on it already existing.
     */
    private ScenarioAdapter scenarioAdapter;
    /**
     * The list the adapter was built on; its order at save time becomes the new scene order.
     */
    private List<ScenarioItem> scenarioItems;
    private GridLayoutManager layoutManager;
    private Vibrator vibrator;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_order);
        ButterKnife.bind(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        initTopBar();
        initScenarios();
        initRecyclerView();
        initDragAndSwipe();
    }

    private void initScenarios() {
        if (scenarioItems == null)
            scenarioItems = new ArrayList<>();

        // The loop stops one short of the scene count, so the last scene is never listed or
        // reordered; for example 5 scenes give items 0 to 3, and 0 or 1 scenes give an empty grid.
        for (int i = 0; i < ShortFilmJSONManager.INS.getScenariosSize() - 1; i++) {
            scenarioItems.add(new ScenarioItem(i));
        }
    }

    private void initDragAndSwipe() {
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(scenarioAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // The drag is started from the scene view of each cell, and a vibration marks its start.
        scenarioAdapter.enableDragItem(itemTouchHelper, R.id.scenarios_view, true);
        scenarioAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                vibrator.vibrate(100L);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // Refreshes every cell after a drop so the 1-based position labels match the new
                // order.
                scenarioAdapter.notifyDataSetChanged();
                StatUtils.recordEvent(20214);
            }
        });

        scenarioAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ScenarioItem item = (ScenarioItem) adapter.getItem(position);
                switch (view.getId()) {
                    case R.id.iv_left_top:
                        // Removes the item from scenarioItems, so its index is left out of the
                        // saved order.
                        scenarioItems.remove(item);
                        scenarioAdapter.notifyDataSetChanged();
                        StatUtils.recordEvent(20215);
                        break;
                }
            }
        });

    }

    private void initRecyclerView() {
        progressDialog = AppUtil.getProgressDialog(this, "保存中...");
        int spanCount = 3;
        layoutManager = new GridLayoutManager(this, spanCount);
        mRecyclerView.setLayoutManager(layoutManager);
        // Screen width minus 336dp is split into four equal gaps for three columns; on a 1080px
        // screen at density 3, (1080 - 1008) / 4 = 18px.
        int spacing = (ScreenUtils.getScreenWidth() - AppUtil.dp2px(336)) / (spanCount + 1);
        mRecyclerView.addItemDecoration(new SpacingDecoration(spacing));

        scenarioAdapter = new ScenarioAdapter(scenarioItems);
        mRecyclerView.setAdapter(scenarioAdapter);
        scenarioAdapter.bindToRecyclerView(mRecyclerView);

    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            int spanCount = 3;

            // Every cell gets a left and top gap, and cells in the third column (positions 2, 5,
            // 8, ...) also get a right gap, giving four horizontal gaps per row.
            outRect.top = outRect.left = spacing;
            if ((position + 1) % spanCount == 0) {
                outRect.right = spacing;
            }
        }
    }

    private void initTopBar() {
        int barColor = Color.parseColor("#161616");
        mTopBar.setSplitLineColor(barColor);
        mTopBar.setTitleTextColor(Color.WHITE);
        mTopBar.setBackgroudColor(barColor);

        mTopBar.rightButton.setTextColor(getResources().getColor(R.color.v4_outstanding));
        mTopBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Briefly disables the save button so a double tap cannot start two saves.
                ClickDebouncer.disableViewBriefly(view);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        AppUtil.safeShow(progressDialog);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Collects original scene indexes in display order; swapping the first two
                        // of [0, 1, 2] saves [1, 0, 2], and deleted scenes are absent.
                        ArrayList<Integer> orders = new ArrayList<>();
                        for (ScenarioItem item : scenarioItems) {
                            orders.add(item.position);
                        }
                        ShortFilmJSONManager.INS.resetOrder(orders);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        AppUtil.safeDismiss(progressDialog);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }.execute();
            }
        });
    }

    private class ScenarioAdapter extends BaseItemDraggableAdapter<ScenarioItem, BaseViewHolder> {

        public ScenarioAdapter(List<ScenarioItem> data) {
            super(R.layout.recyclerview_swap_item_view, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ScenarioItem item) {
            convertScenario(helper, item);
        }

        protected void convertScenario(BaseViewHolder helper, ScenarioItem item) {
            ScenariosView scenariosView = helper.getView(R.id.scenarios_view);
            scenariosView.setData(ShortFilmJSONManager.INS.getScenariosJSONBean(item.position));
            scenariosView.setTopLeftIcon(R.mipmap.short_film_preview_close);
            // The label is the item's current list position plus one, not its original scene
            // index.
            scenariosView.setTopRightTv(" " + (scenarioAdapter.getData().indexOf(item) + 1) + " ");
            // Registers the close icon so taps on it reach the child click listener.
            helper.addOnClickListener(R.id.iv_left_top);
        }
    }

    /**
     * Wraps an original scene index; having no equals, it is matched by identity in remove and
     * indexOf.
     */
    public class ScenarioItem {
        int position;

        ScenarioItem(int position) {
            this.position = position;
        }
    }
}
