/*
 * Shows the picked short-film items in a horizontal strip with a count label and a done button,
 * and reports changes to registered listeners. Items enter through addItem and leave through a
 * close tap on their cell. Both paths update the window's own data list and the adapter's list
 * together, refresh the label and then report the adapter's size to the size listener. The window
 * is hidden while empty and shown once an item is added. A tap on a cell's image goes to the video
 * select listener, and the done button goes to the finish listener.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HorizontalPreviewWindow extends RelativeLayout {

    @BindView(R.id.rlv_preview)
    RecyclerView rlvPreview;
    @BindView(R.id.tv_count_size)
    TextView tvCountSize;
    @BindView(R.id.iv_done)
    ImageView mDoneIv;
    private OnVideoSelectListener videoSelectListener;
    private OnFinishListener finishListener;
    private OnSizeChangeListener sizeChangeListener;
    private PreviewAdapter adapter;
    private List<ShortFilmJSONBean> data;
    private Context context;
    private LinearLayoutManager layoutManager;

    public HorizontalPreviewWindow(Context context) {
        this(context, null);
    }

    public HorizontalPreviewWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalPreviewWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true returns this view, and the bind must come before
        // anything below touches rlvPreview.
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_horizontal_preview_window, this, true);
        ButterKnife.bind(this, inflate);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rlvPreview.setLayoutManager(layoutManager);
        data = new ArrayList<>();
        // The adapter keeps its own item list, separate from data, so each change must be applied
        // to both.
        adapter = new PreviewAdapter(R.layout.photo_preview_horizontal_item, null);
        adapter.bindToRecyclerView(rlvPreview);
        rlvPreview.setAdapter(adapter);
        // Adds 10 dp before the first cell only and 20 dp after every cell.
        rlvPreview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = AppUtil.dp2px(10);
                }
                outRect.right = AppUtil.dp2px(20);
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.rl_close:
                    case R.id.iv_close:
                        // The label is set before removal, so it subtracts one: three items leave
                        // the text showing two.
                        HorizontalPreviewWindow.this.tvCountSize.setText("共" + (HorizontalPreviewWindow.this.data.size() - 1) + "个照片集");
                        ShortFilmJSONBean temp = (ShortFilmJSONBean) adapter.getItem(position);
                        // Removes the first element of data equal to the tapped bean; the
                        // adapter's entry is removed by position below.
                        data.remove(temp);
                        // Checked before adapter.remove, so a size of 1 means the last item is
                        // going and the window hides.
                        if (adapter.getData().size() == 1) {
                            setVisibilityWithAnimation(false);
                        }
                        adapter.remove(position);
                        StatUtils.recordEvent(20404);
                        if (sizeChangeListener != null) {
                            sizeChangeListener.onSizeChanged(HorizontalPreviewWindow.this.adapter.getData().size());
                        }
                        break;
                    case R.id.iv_item_preview:
                        ShortFilmJSONBean item = (ShortFilmJSONBean) adapter.getItem(position);
                        if (videoSelectListener != null) {
                            videoSelectListener.onVideoSelected(item);
                        }
                        break;
                }
            }
        });

        // data was just created empty, so the window always starts invisible until addItem is
        // called.
        if (data == null || data.size() == 0) {
            setVisibilityWithAnimation(false);
        }
    }

    private void setVisibilityWithAnimation(boolean show) {
        // INVISIBLE rather than GONE keeps the window's layout space while hidden; no animation is
        // run.
        setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @OnClick({R.id.iv_done})
    public void onViewClicked() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    public void setVideoSelectListener(OnVideoSelectListener videoSelectListener) {
        this.videoSelectListener = videoSelectListener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Appends to both lists, updates the count label, makes the window visible and reports the new
     * adapter size.
     */
    public void addItem(ShortFilmJSONBean item) {
        data.add(item);
        adapter.addData(item);
        tvCountSize.setText("共" + data.size() + "个照片集");
        if (data != null && data.size() > 0) {
            setVisibilityWithAnimation(true);
        }
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(adapter.getData().size());
        }
    }

    public void setVideoSizeChangeListener(OnSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are not applied to the
     * adapter.
     */
    public List<ShortFilmJSONBean> getData() {
        return data;
    }

    private class PreviewAdapter extends BaseQuickAdapter<ShortFilmJSONBean, BaseViewHolder> {
        private List<ShortFilmJSONBean> items;

        @Override
        protected void convert(BaseViewHolder baseViewHolder, ShortFilmJSONBean bean) {
            bindItem(baseViewHolder, bean);
        }

        PreviewAdapter(int layoutResId, List<ShortFilmJSONBean> items) {
            super(layoutResId);
            this.items = items;
        }

        /**
         * Registering these ids is what routes their taps to the adapter's item child click
         * listener. The preview assumes the bean has at least one scenario whose data is a
         * PhotoJSONBean, and it shows that scenario's first photo; with no photos no image load is
         * started.
         */
        protected void bindItem(BaseViewHolder holder, ShortFilmJSONBean item) {
            holder.addOnClickListener(R.id.iv_close);
            holder.addOnClickListener(R.id.rl_close);
            holder.addOnClickListener(R.id.iv_item_preview);
            ImageView preview = holder.getView(R.id.iv_item_preview);

            PhotoJSONBean photoJSONBean = (PhotoJSONBean) item.scenarios.get(0).data;
            if (CollectionUtil.isNotEmpty(photoJSONBean.photos)) {
                PhotoJSONBean.Photo model = photoJSONBean.photos.get(0);
                ImageLoader.loadImageMultiTransform(context, model.path, R.drawable.placeholder_100_100, 4, preview);
            }
        }
    }

    public static interface OnVideoSelectListener {
        void onVideoSelected(ShortFilmJSONBean item);
    }

    public interface OnSizeChangeListener {
        void onSizeChanged(int size);
    }

    public static interface OnFinishListener {
        void onFinish();
    }

}
