/*
 * Shows the user's own custom videos in a two-column grid and loads them 20 at a time from the
 * server. The first request (page 0) replaces the list, and each later request adds to it. The top
 * bar's right button switches between normal mode and edit mode, and every row's action label then
 * reads "使用" or "删除". In normal mode a row opens its task detail screen, and in edit mode it
 * deletes the item. A CustomDeleteEvent from the event bus also removes an item. The list, the
 * mode flag and the latest response are shared by the listeners, the request callbacks and the
 * adapter.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.CustomDeleteEvent;
import cn.galvivo.modules.short_film.bean.CustomListMineInfo;
import cn.galvivo.modules.short_film.bean.CustomTaskInfo;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomListMineActivity extends BaseActivity {
    @BindView(R.id.topBar)
    TopBar mTopBar;
    /**
     * This id comes from a different R class than the other views.
     */
    @BindView(com.moxin.caipai.R.id.rv_list)
    RecyclerView mRvList;

    /**
     * Holds the top bar's right button. setupAdapter fills it, so bindListeners must run after
     * setupAdapter.
     */
    private Button editButton;

    /**
     * Created in setupAdapter. The load callbacks, the delete path and the listeners all use it,
     * so none of them may run before setupAdapter.
     */
    private CustomListAdapter adapter;
    private int editMode = 1; // 0:进入编辑模式  1: 非编辑模式
    /**
     * Holds only the most recent successful response, not the whole list. The load-more check
     * reads it to decide whether another page may exist.
     */
    private CustomListMineInfo listInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_list_mine);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // The order matters: setupAdapter creates the adapter and fetches editButton, which the
        // loading and the listeners both use.
        setupAdapter();
        loadVideoList(0);
        bindListeners();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CustomListMineActivity.class);
        context.startActivity(intent);
    }

    private void bindListeners() {
        // A click anywhere on the top bar, not only its left side, records the event and closes
        // the screen.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21011);
                finish();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDebouncer.disableViewBriefly(editButton);
                // Only 0 and 1 are handled. Any other value leaves the label and the mode
                // unchanged.
                switch (editMode) {
                    case 0:
                        editButton.setText("编辑");
                        editMode = 1;
                        StatUtils.recordEvent(21012);
                        break;
                    case 1:
                        editButton.setText("取消");
                        editMode = 0;
                        break;
                }
                // Rebinds every row so that each action label and its click behaviour follow the
                // new mode.
                adapter.notifyDataSetChanged();
            }
        });

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The listener receives a raw adapter, so the row must be cast back to its bean
                // type.
                CustomListMineInfo.AeVideoListBean item = (CustomListMineInfo.AeVideoListBean)(adapter.getData().get(position));
                String aeId = item.getAe_id();
                openDetail(aeId, position);
            }
        });

        // If the first page does not fill the screen, load-more is turned off.
        adapter.disableLoadMoreIfNotFullPage(mRvList);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (listInfo == null) {
                    return;
                }

                // A last response with fewer than 20 items (the request limit) means there is
                // nothing more to fetch. For example, a reply with 13 items ends paging, and the
                // "true" argument passed to loadMoreEnd is a library flag for the end-of-list
                // footer.
                if (CollectionUtil.isEmpty(listInfo.getAe_video_list()) || listInfo.getAe_video_list().size() < 20) {
                    adapter.loadMoreEnd(true);
                    return;
                }

                // The number of items already loaded is sent as the page argument. After two full
                // loads, for example, the value is 40.
                int page = adapter.getData().size();
                loadVideoList(page);
            }
        }, mRvList);
    }

    private void setupAdapter() {
        editButton = mTopBar.getRightBtn();

        adapter = new CustomListAdapter(R.layout.item_custom_list);
        // Binds the adapter to the view. The load-more listener is later attached to the same
        // RecyclerView.
        adapter.bindToRecyclerView(mRvList);
        mRvList.setAdapter(adapter);

        {
            // Uses two spans. addItemDecoration relies on this when it treats even positions as
            // the left column.
            GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);
            mRvList.setLayoutManager(linearLayoutManager);
        }

        addItemDecoration();
    }

    private void addItemDecoration() {
        final int spacing = AppUtil.dp2px(10.0F);
        // The screen width, in pixels, from the application's stored screen rectangle.
        int wholeWidth = MyApplication.getScreenRect().width();
        // horizontal space left over by the two columns, split between them
        int spacing2 = (wholeWidth - AppUtil.dp2px(167.0F) * 2) / 2;
        // Worked example: on a 1080px-wide screen at 3x density, 167dp is 501px, so spacing2 =
        // (1080 − 1002) / 2 = 39. Integer division gives 26/13 px for left/right on the left
        // column and 13/26 px on the right column, which uses the whole 78px leftover.
        mRvList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                // Only the first row (positions 0 and 1) gets top spacing. Every row gets the same
                // bottom spacing, so the gap between rows is one spacing rather than two.
                if (itemPosition == 0 || itemPosition == 1) {
                   outRect.top = spacing;
                } else {
                    outRect.top = 0;
                }

                // Each row takes one span, so even positions fall in the left column. The extra
                // margin goes to the outer edge of each column.
                if (itemPosition % 2 == 0) {
                    outRect.left = spacing2 / 3 * 2;
                    outRect.right = spacing2 / 3;
                } else {
                    outRect.left = spacing2 / 3;
                    outRect.right = spacing2 / 3 * 2;
                }

                outRect.bottom = spacing;
            }
        });
    }

    private void loadVideoList(final int page) {
        // This must match the 20 used in the load-more check, or paging will stop too early or run
        // one request too many.
        int limit = 20;
        Call<BaseResponse<CustomListMineInfo>> call = RetrofitManager.getInstance().getApi().getMyCustomList(String.valueOf(page), String.valueOf(limit));
        call.enqueue(new Callback<BaseResponse<CustomListMineInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<CustomListMineInfo>> call, Response<BaseResponse<CustomListMineInfo>> response) {
                // A missing body or data counts as a failure, so the footer offers a retry and the
                // list is left unchanged.
                if (response.body() != null && response.body().data != null) {
                    listInfo = response.body().data;
                    // Only a successful response with data changes the list or completes the
                    // load-more state.
                    if (page == 0) {
                        adapter.setNewData(listInfo.getAe_video_list());
                    } else {
                        adapter.addData(listInfo.getAe_video_list());
                    }
                    adapter.loadMoreComplete();
                } else {
                    // Also runs for a failed first page, so a failed initial load puts the footer
                    // in its failed state.
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CustomListMineInfo>> call, Throwable t) {
                adapter.loadMoreFail();
            }
        });
    }

    /**
     * The row is removed locally before the request is sent, so it disappears at once. The
     * response is ignored, so the row stays removed whatever the server returns. The position must
     * still point to the same item when this runs.
     */
    private void deleteItem(final String aeId, int position) {
        adapter.remove(position);

        Call<BaseResponse<String>> call = RetrofitManager.getInstance().getApi().deleteCustom(aeId);
        call.enqueue(new Callback<BaseResponse<String>>() {
            @Override
            public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                // do nothing
            }

            @Override
            public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                // do nothing
            }
        });
    }

    /**
     * Fetches the task for the item and then opens the detail screen with the task, the aeId and
     * the row position. If the body or its data is empty, or the request fails, nothing happens.
     */
    private void openDetail(final String aeId, final int position) {
        Call<BaseResponse<CustomTaskInfo>> call = RetrofitManager.getInstance().getApi().getCustomTask(aeId);
        call.enqueue(new Callback<BaseResponse<CustomTaskInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<CustomTaskInfo>> call, Response<BaseResponse<CustomTaskInfo>> response) {
                if (response.body() != null && response.body().data != null) {
                    CustomTaskInfo taskInfo = response.body().data;

                    CustomDetailMineActivity.start(CustomListMineActivity.this, taskInfo, 0, aeId, position);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CustomTaskInfo>> call, Throwable t) {
                // do nothing
            }
        });
    }

    /**
     * Runs on the main thread because it changes the adapter. The event's message is used as the
     * aeId, and its position selects the row to remove.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CustomDeleteEvent event) {
        String aeId = event.getMsg();
        deleteItem(aeId, event.position);
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the register call in onCreate. Without it the bus would keep a
        // reference to the destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * An inner class, so it reads the activity's editMode and calls its deleteItem and openDetail
     * directly.
     */
    class CustomListAdapter extends BaseQuickAdapter<CustomListMineInfo.AeVideoListBean, BaseViewHolder> {
        CustomListAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, CustomListMineInfo.AeVideoListBean item) {
            bindItem(helper, item);
        }

        protected void bindItem(final BaseViewHolder holder, final CustomListMineInfo.AeVideoListBean item) {
            // This id comes from the other R class, as in the layout lookup for rv_list.
            holder.setText(com.moxin.caipai.R.id.title_text, item.getName());
            ImageView imageView = holder.getView(R.id.image_view);
            // The logo is requested only when the item has a logo URL with content.
            if (CollectionUtil.isNotEmpty(item.getLogo_url())) {
                ImageLoader.loadImage(CustomListMineActivity.this, item.getLogo_url(), 0, imageView);
            }

            TextView addBox = holder.getView(R.id.add_box);
            // The label and its style follow editMode at bind time. This is why a mode switch
            // calls notifyDataSetChanged.
            switch (editMode) {
                case 0:
                    addBox.setText("删除");
                    addBox.setBackgroundResource(R.drawable.bg_btn_use_empty);
                    addBox.setTextColor(0xFFF55A45);
                    break;
                case 1:
                    addBox.setText("使用");
                    addBox.setBackgroundResource(R.drawable.shape_item_video_material_add);
                    addBox.setTextColor(Color.WHITE);
                    break;
            }

            addBox.setVisibility(View.VISIBLE);

            addBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it stays correct after earlier rows have been removed.
                    int position = holder.getAdapterPosition();
                    // The mode is read again when the click happens, so a click made after a mode
                    // switch follows the new mode.
                    switch (editMode) {
                        case 0:
                            StatUtils.recordEvent(21014);
                            deleteItem(item.getAe_id(), position);
                            break;
                        case 1:
                            StatUtils.recordEvent(21013);
                            openDetail(item.getAe_id(), position);
                            break;
                    }
                }
            });
        }
    }

}
