/*
 * Shows a full-width bottom dialog with a three-column grid of red-bag amount choices, built from
 * the list passed to the constructor. MoneyAdapter reads that list on each bind. Tapping a card
 * sends its total to OnMoneySelectListener.onSelect and closes the dialog, and the cancel text
 * calls onCancel and closes. MoneyViewHolder is public and static because RedBagCountSelectDialog
 * builds its cells from the same item layout with it.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.LiveRedBagPreBody;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

/**
 * 红包金额选择弹窗
 *
 */
public class RedBagMoneySelectDialog extends Dialog implements View.OnClickListener {

    private ImageView titleImage;
    private RecyclerView recycler;
    private TextView cancelText;

    private MoneyAdapter moneyAdapter;

    /**
     * Set by the list constructor and read live by the adapter. A null list shows an empty grid.
     */
    private List<LiveRedBagPreBody.ItemRedBagMoney> moneyList;

    //选金额点击的listener
    private OnMoneySelectListener listener;

    public interface OnMoneySelectListener {
        void onSelect(String value);
        void onCancel();
    }

    public RedBagMoneySelectDialog(Context context, List<LiveRedBagPreBody.ItemRedBagMoney> itemRedBagMoneies) {
        // Theme 0 selects the context's default dialog theme. The list is stored after the
        // no-title feature has been requested.
        this(context, 0);

        moneyList = itemRedBagMoneies;
    }

    public RedBagMoneySelectDialog(Context context, int theme) {
        super(context, theme);
        // Must run before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_red_bag_money_select);
        initViews();
    }

    /**
     * Call this before showing. When the listener is null, tapping an amount neither reports nor
     * closes the dialog.
     */
    public void setListener(OnMoneySelectListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // No dimming, full screen width, pinned to the bottom edge.
        lp.dimAmount = 0;
        lp.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        titleImage = (ImageView) findViewById(R.id.iv_title);
        recycler = (RecyclerView) findViewById(R.id.rcv_red_bag);
        cancelText = (TextView) findViewById(R.id.tv_cancle);
        cancelText.setOnClickListener(this);

        moneyAdapter = new MoneyAdapter();
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Each cell gets 10dp of vertical padding on both sides, so rows are 20dp apart.
        MoneySpacingDecoration decoration = new MoneySpacingDecoration(AppUtil.dp2px(10f));
        recycler.addItemDecoration(decoration);

        recycler.setAdapter(moneyAdapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // onCancel comes only from this text. Back presses or other ways of closing the dialog
            // do not call it.
            case R.id.tv_cancle:
                if(null != listener) {
                    listener.onCancel();
                }
                dismiss();
                break;
        }
    }

    public class MoneySpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public MoneySpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Leaves the left and right offsets at 0. Row gaps are 2×spacing, for example 10dp
            // becomes 20dp.
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }

    public class MoneyAdapter extends RecyclerView.Adapter<MoneyViewHolder> {

        @Override
        public MoneyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MoneyViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public MoneyViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.item_money_count, parent, false);
            return new MoneyViewHolder(itemView);
        }

        /**
         * Fills one cell from moneyList at the given position. The item is captured as final so
         * the click handler reports that cell's total.
         */
        public void bindHolder(MoneyViewHolder holder, int position) {
            final LiveRedBagPreBody.ItemRedBagMoney item = moneyList.get(position);

            // Both branches set visibility because a recycled cell may still show an earlier desc.
            if(EmptyCheckUtil.hasText(item.desc)) {
                holder.descText.setText(item.desc);
                holder.descText.setVisibility(View.VISIBLE);
            }else{
                holder.descText.setVisibility(View.GONE);
            }

            // total is a String, as onSelect takes one, so it is displayed as text rather than
            // used as a resource id.
            holder.countText.setText(item.total);
            holder.cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes only after the listener has received the amount.
                    if(null != listener) {
                        listener.onSelect(item.total);
                        dismiss();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null or empty list gives no cells.
            int count = 0;
            if(EmptyCheckUtil.hasCollectionItems(moneyList)) {
                count = moneyList.size();
            }
            return count;
        }
    }

    /**
     * Static so RedBagCountSelectDialog can create it without an instance of this dialog. It holds
     * the card container for clicks, the main value text and the optional description.
     */
    public static class MoneyViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout cardContainer;
        public TextView countText;
        public TextView descText;

        public MoneyViewHolder(View itemView) {
            super(itemView);
            cardContainer = (RelativeLayout) itemView.findViewById(R.id.cardview_container);
            countText = (TextView) itemView.findViewById(R.id.tv_money_count);
            descText = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }
}
