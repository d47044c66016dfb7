/*
 * Shows a horizontal strip of text effect cells and tracks which one is selected. onCreateView
 * fills four items, marks the one matching the "styleid" argument, and only then attaches the
 * adapter. A tap on a cell runs selectEffect, which moves the single selection flag and rebinds
 * the strip.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.views.RCRelativeLayout;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoTextEffectFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private EffectAdapter adapter;
    private List<EffectItem> effectItems;

    private int styleId;
    /**
     * selectedStyleId follows the user's choice, and initialStyleId keeps the argument value that
     * matched at creation. Both stay 0 when no item matches.
     */
    private int selectedStyleId;

    private int initialStyleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        styleId = bundle.getInt("styleid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_video_text_effect, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.rcv_text_effect);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new EffectAdapter();

        effectItems = new ArrayList<>();
        // Nothing sets styleId on these four items, so each keeps the int default 0.
        effectItems.add(new EffectItem());

        effectItems.add(new EffectItem());

        effectItems.add(new EffectItem());

        effectItems.add(new EffectItem());

        // Must run before setAdapter so the first bind already shows the preselected state.
        initSelection();

        recyclerView.setAdapter(adapter);

        return root;
    }

    private void initSelection() {
        // Every matching item is flagged rather than just the first. With the items built above,
        // an argument of 0 flags all four and any other value flags none.
        for (EffectItem effectItem : effectItems) {
            if (effectItem.styleId == styleId) {
                effectItem.selected = true;
                selectedStyleId = styleId;
                initialStyleId = styleId;
            }
        }
    }

    /**
     * Clears every flag before setting one, so only the tapped item stays selected.
     * notifyDataSetChanged rebinds all cells so the old highlight goes away.
     */
    private void selectEffect(EffectItem effectItem) {
        for (EffectItem item : effectItems) {
            item.selected = false;
        }

        effectItem.selected = true;
        selectedStyleId = effectItem.styleId;

        adapter.notifyDataSetChanged();
    }

    public class EffectItem {
        public int styleId;
        public boolean selected;
    }

    class EffectViewHolder extends ItemViewHolder {
        public View blockView;
        public RCRelativeLayout effectLayout;
        public ImageView effectImage;

        public EffectViewHolder(View root, boolean isItem) {
            super(root, isItem);
            if (isItem) {
                blockView = root.findViewById(R.id.view_block);
                effectLayout = (RCRelativeLayout) root.findViewById(R.id.ll_bg);
                effectImage = (ImageView) root.findViewById(R.id.iv_effect);
            }
        }
    }


    class EffectAdapter extends BaseRecyclerAdapter<EffectViewHolder> {

        @Override
        public EffectViewHolder getViewHolder(View root) {
            // Builds a holder with isItem false, which skips the child view lookups, so its fields
            // stay null.
            return new EffectViewHolder(root, false);
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup vg, int i, boolean b) {
            // Inflated item views get a holder with isItem true, so effectLayout and the other
            // children are available in onBindViewHolder.
            return new EffectViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_video_text_effect, vg, false), true);
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, final int position, boolean b) {

            final EffectItem item = effectItems.get(position);
            if (item.selected) {
                // The layout's selected state drives its selected-looking appearance. Both
                // branches set it because holders are reused.
                holder.effectLayout.setSelected(true);
            } else {
                holder.effectLayout.setSelected(false);
            }
            holder.effectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectEffect(item);
                }
            });

        }

        @Override
        public int getAdapterItemCount() {
            return effectItems.size();
        }
    }

}
