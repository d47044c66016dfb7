/*
 * Shows a full-width bottom dialog with a three-column grid of count choices, built from the list
 * given to the constructor. CountAdapter reads that list by reference on every bind and count, so
 * a null list just shows an empty grid. Choices report through OnCountSelectListener. With no
 * listener set, tapping a choice does nothing and the dialog stays open, so setListener should be
 * called before showing.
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
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.LiveRedBagPreBody;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

/**
 * Bottom grid of red-bag count options, three per row. Tapping one reports item.num through
 * onCountSelect and closes the dialog. Layout and view holder are shared with RedBagMoneySelectDialog.
 */
public class RedBagCountSelectDialog extends Dialog implements View.OnClickListener {

    private ImageView titleImage;
    private RecyclerView recycler;
    private TextView cancelText;

    private CountAdapter countAdapter;

    /**
     * Set only by the list constructor. It is read live, and a null list gives zero items.
     */
    private List<LiveRedBagPreBody.ItemRedBagCount> countList;

    //选数量点击的listener
    private OnCountSelectListener listener;

    public interface OnCountSelectListener {
        void onCountSelect(String count);
        void onCountCancel();
    }

    public RedBagCountSelectDialog(Context context, List<LiveRedBagPreBody.ItemRedBagCount> itemRedBagCounts) {
        // Passes theme 0 to get the context's default dialog theme. The list is stored after the
        // window feature has been requested.
        this(context, 0);

        countList = itemRedBagCounts;
    }

    public RedBagCountSelectDialog(Context context, int theme) {
        super(context, theme);
        // Has to come before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the money dialog's layout. initViews then swaps the title image to set the two
        // apart.
        setContentView(R.layout.dialog_red_bag_money_select);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // No dimming behind the dialog, full screen width, and pinned to the bottom.
        lp.dimAmount = 0;
        lp.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        titleImage = (ImageView) findViewById(R.id.iv_title);
        recycler = (RecyclerView) findViewById(R.id.rcv_red_bag);
        cancelText = (TextView) findViewById(R.id.tv_cancle);
        cancelText.setOnClickListener(this);

        titleImage.setImageResource(R.drawable.red_bag_count);

        countAdapter = new CountAdapter();
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Adds 10dp above and 10dp below each cell, so rows end up 20dp apart. No horizontal gap
        // is added.
        CountSpacingDecoration decoration = new CountSpacingDecoration(AppUtil.dp2px(10f));
        recycler.addItemDecoration(decoration);

        recycler.setAdapter(countAdapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // onCountCancel fires only from the cancel text. Closing the dialog any other way calls no
            // listener method.
            case R.id.tv_cancle:
                if(null != listener) {
                    listener.onCountCancel();
                }
                dismiss();
                break;
        }
    }

    public void setListener(OnCountSelectListener listener) {
        this.listener = listener;
    }

    public class CountSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public CountSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only top and bottom are set, so left and right stay 0. Adjacent rows sit twice the
            // spacing apart: 10dp gives 20dp.
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }

    /**
     * Reuses the money dialog's static view holder and the item_money_count layout, so both grids
     * look the same.
     */
    public class CountAdapter extends RecyclerView.Adapter<RedBagMoneySelectDialog.MoneyViewHolder> {

        @Override
        public RedBagMoneySelectDialog.MoneyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RedBagMoneySelectDialog.MoneyViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public RedBagMoneySelectDialog.MoneyViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.item_money_count, parent, false);
            return new RedBagMoneySelectDialog.MoneyViewHolder(itemView);
        }

        public void bindHolder(RedBagMoneySelectDialog.MoneyViewHolder holder, int position) {
            final LiveRedBagPreBody.ItemRedBagCount item = countList.get(position);
            
            // The visibility is set in both branches because holders are recycled. A row without
            // desc must hide the text left by an earlier row.
            if(EmptyCheckUtil.hasText(item.desc)) {
                holder.descText.setText(item.desc);
                holder.descText.setVisibility(View.VISIBLE);
            }else{
                holder.descText.setVisibility(View.GONE);
            }

            // item.num is a String, since it is also passed to onCountSelect, so setText shows it
            // as text.
            holder.countText.setText(item.num);
            holder.cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal happens only after a report. Without a listener the tap has no
                    // effect.
                    if(null != listener) {
                        listener.onCountSelect(item.num);
                        dismiss();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null or empty list gives 0 cells.
            int count = 0;
            if(EmptyCheckUtil.hasCollectionItems(countList)) {
                count = countList.size();
            }
            return count;
        }
    }
}
