/*
 * Shows the DiamondNum list given to the constructor as a picker at the bottom of the screen, set
 * up exactly like DiamondCountDialog. onCreate inflates the layout, and initViews sizes the window
 * and attaches a three-column grid whose adapter reads the list on every bind. Rows reuse
 * DiamondCountDialog's holder and item layout. A pick or a cancel goes out through the listener
 * from setListener, and cells respond to taps only when it is non-null.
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
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.LiveTaskDiamondResponse;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

/**
 * Bottom sheet with a three-column grid of DiamondNum choices. Tapping a cell reports that item's
 * num through CountSelectListener.onDiamondNumChanged.
 */
public class RedBagCountDialog extends Dialog implements View.OnClickListener{

    private RecyclerView recyclerView;
    private TextView cancelText;
    private RedBagCountAdapter adapter;
    /**
     * The list is kept by reference. A null or empty list gives an empty grid, because
     * getItemCount returns 0 for it.
     */
    private List<LiveTaskDiamondResponse.DiamondNum> countList;
    private CountSelectListener listener;

    public RedBagCountDialog(Context context, List<LiveTaskDiamondResponse.DiamondNum> countList) {
       this(context, 0);
       this.countList = countList;
    }

    public RedBagCountDialog(Context context, int theme) {
        super(context, theme);
        // This must run before setContentView in onCreate, or requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_diamond_bag_count_select);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The sheet is not dimmed, and its width is the full screen width, so it spans the bottom
        // edge.
        params.dimAmount = 0;
        params.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);

        recyclerView = findViewById(R.id.rcv_red_bag);
        cancelText = findViewById(R.id.tv_cancle);
        cancelText.setOnClickListener(this);
        adapter = new RedBagCountAdapter();
        // The grid has three columns, so 5 entries lay out as a row of 3 and a row of 2.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // Each cell gets 10 dp above and below and nothing at the sides, so neighbouring rows end
        // up 20 dp apart.
        RecyclerView.ItemDecoration itemDecoration = new SpaceDecoration(AppUtil.dp2px(10));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancle) {
            // The listener is told before dismiss runs, and the dialog closes even with no
            // listener set.
            if (listener != null) {
                listener.onPickerClosed();
            }
            dismiss();
        }
    }

    public void setListener(CountSelectListener listener) {
        this.listener = listener;
    }

    public interface CountSelectListener {
        void onPickerClosed();
        void onDiamondNumChanged(int num);
    }

    /**
     * Holders are DiamondCountDialog.DiamondCountViewHolder. onBindViewHolder casts to that type, so
     * createHolder must keep returning it.
     */
    public class RedBagCountAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DiamondCountDialog.DiamondCountViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public DiamondCountDialog.DiamondCountViewHolder createHolder(ViewGroup parent, int viewType) {
            return new DiamondCountDialog.DiamondCountViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_diamond_count, parent, false));
        }

        public void bindHolder(DiamondCountDialog.DiamondCountViewHolder holder, int position) {
            // The click listener captures this item, so a recycled holder reports the entry it was
            // most recently bound to.
            final LiveTaskDiamondResponse.DiamondNum item = countList.get(position);
            // Both branches set visibility because holders are reused between rows.
            if (EmptyCheckUtil.hasText(item.desc)) {
                holder.descText.setText(item.desc);
                holder.descText.setVisibility(View.VISIBLE);
            } else {
                holder.descText.setVisibility(View.GONE);
            }
            holder.countText.setText(String.valueOf(item.num));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, tapping a cell does nothing, and the dialog stays
                    // open.
                    if (listener != null) {
                        listener.onDiamondNumChanged(item.num);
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

    public class SpaceDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpaceDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the vertical offsets are set; the side offsets stay 0.
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }
}
