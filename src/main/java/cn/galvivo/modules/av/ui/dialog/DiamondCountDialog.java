/*
 * Shows the DiamondTotal list given to the constructor as a full-width picker at the bottom of the
 * screen. onCreate inflates the layout, and initViews then sets up the window and a three-column
 * grid whose adapter reads the list again on every bind. A pick and the cancel button are both
 * reported through the one listener from setListener. Set it before showing the dialog, because
 * grid cells react to taps only when it is non-null.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.LiveTaskDiamondResponse;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

/**
 * Bottom sheet with a three-column grid of DiamondTotal choices. Tapping a cell reports that
 * item's total through DiamondCountListener.onDiamondTotalChanged.
 */
public class DiamondCountDialog extends Dialog implements View.OnClickListener{

    private RecyclerView recyclerView;
    private TextView cancelText;
    private DiamondCountAdapter adapter;
    /**
     * The list is held by reference as passed in. A null or empty list gives an empty grid,
     * because getItemCount returns 0 for it.
     */
    private List<LiveTaskDiamondResponse.DiamondTotal> countList;
    private DiamondCountListener listener;

    public DiamondCountDialog(Context context, List<LiveTaskDiamondResponse.DiamondTotal> countList) {
       // A theme of 0 makes Dialog fall back to the default dialog theme of the context.
       this(context, 0);
       this.countList = countList;
    }

    public DiamondCountDialog(Context context, int theme) {
        super(context, theme);
        // This has to run before setContentView in onCreate, since requesting a window feature
        // after content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_diamond_count_select);
        initViews();
    }

    public void setListener(DiamondCountListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window is not dimmed behind the sheet, and its width is the full screen width from
        // MyApplication, so the grid spans the screen edge to edge.
        params.dimAmount = 0;
        params.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);

        recyclerView = findViewById(R.id.rcv_red_bag);
        cancelText = findViewById(R.id.tv_cancle);
        cancelText.setOnClickListener(this);
        adapter = new DiamondCountAdapter();
        // The grid has three columns, so a list of 7 entries lays out as rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // Each cell gets 10 dp above and below and nothing at the sides, so neighbouring rows end
        // up 20 dp apart.
        RecyclerView.ItemDecoration itemDecoration = new SpaceDecoration(AppUtil.dp2px(10));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);
        // A transparent window background lets the layout's own drawable set the visible shape.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancle) {
            // The listener hears about the close before dismiss runs, and the dialog closes even
            // when no listener is set.
            if (listener != null) {
                listener.onPickerClosed();
            }
            dismiss();
        }
    }

    public interface DiamondCountListener {
        void onPickerClosed();
        void onDiamondTotalChanged(int total);
    }

    public class DiamondCountAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DiamondCountViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public DiamondCountViewHolder createHolder(ViewGroup parent, int viewType) {
            return new DiamondCountViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_diamond_count, parent, false));
        }

        public void bindHolder(DiamondCountViewHolder holder, int position) {
            // The click listener below captures this item, so a recycled holder always reports the
            // entry it was most recently bound to.
            final LiveTaskDiamondResponse.DiamondTotal item = countList.get(position);
            // Visibility is set in both branches because holders are reused, so a row without desc
            // must not keep a previous row's VISIBLE state.
            if (EmptyCheckUtil.hasText(item.desc)) {
                holder.descText.setText(item.desc);
                holder.descText.setVisibility(View.VISIBLE);
            } else {
                holder.descText.setVisibility(View.GONE);
            }
            holder.countText.setText(String.valueOf(item.total));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, tapping a cell does nothing, and the dialog does not
                    // close either.
                    if (listener != null) {
                        listener.onDiamondTotalChanged(item.total);
                        dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return EmptyCheckUtil.hasCollectionItems(countList) ? countList.size() : 0;
        }
    }

    /**
     * The holder is static so that RedBagCountDialog can create and bind the same holder over
     * item_diamond_count.
     */
    public static class DiamondCountViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container;
        public TextView countText;
        public TextView descText;

        public DiamondCountViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.cardview_container);
            countText = (TextView) itemView.findViewById(R.id.tv_money_count);
            descText = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public class SpaceDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpaceDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the vertical offsets are set; the left and right offsets stay 0.
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }
}
