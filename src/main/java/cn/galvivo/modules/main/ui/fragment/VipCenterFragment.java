/*
 * Shows one VIP center tab: a vertical list of privilege sections, each with a title and a
 * four-column grid of privilege cells, plus a bottom button whose text comes from the tab. The tab
 * and source are read from the arguments in onCreateView, before the adapter or the button touches
 * them. Tapping the button or a cell first sends a logged-out user to the login screen. Otherwise
 * the tap is reported to six analytics events through reportEvent, then either the VIP order
 * screen or the privilege's H5 page opens, carrying the tab's buy_vip value. Each SectionHolder
 * owns a PrivilegeGridAdapter that the section adapter refills on bind, and grid cells reuse their
 * VipPrivilegeHolder through view tags.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.VipCenterInfo;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.DividerGridView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VipCenterFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private VipCenterInfo.VipTab tab;
    private String source;

    private TextView doneButton;

    /**
     * Tab and source go into the arguments, so a fragment the system re-creates reads them again
     * in onCreateView, which needs a non-null tab along with every adapter call.
     */
    public static VipCenterFragment newInstance(VipCenterInfo.VipTab tab, String source) {
        VipCenterFragment fragment = new VipCenterFragment();
        Bundle args = new Bundle();
        args.putSerializable("tab", tab);
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read on each view creation, so a re-created view gets the same tab again; the section
        // adapter reads this field, not a copy.
        tab = (VipCenterInfo.VipTab) getArguments().getSerializable("tab");
        source = getArguments().getString("source");
        View rootView = inflater.inflate(R.layout.fragment_vip_center, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), MyLinearLayoutManager.VERTICAL, false));
        PrivilegeSectionAdapter adapter = new PrivilegeSectionAdapter();
        recyclerView.setAdapter(adapter);
        doneButton = (TextView) rootView.findViewById(R.id.done);
        // Requires the tab to carry a vip_bottom_button, since both its text and its buy_vip value
        // are used here and on click.
        doneButton.setText(tab.vip_bottom_button.text);
        doneButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The fragment listens only to the done button, so other ids fall through with no effect.
        if (v.getId() == R.id.done) {
            // 去购买会员
            if (!ServerApi.isLoggedIn()) {
                // 去登录
                RegisterAndLoginActivity.start(getContext(), true, false);
                return;
            }
            // Reporting comes after the login check, so only logged-in taps are counted.
            reportEvent("done");
            // The order screen gets the source given to newInstance and the tab's buy_vip value
            // from the bottom button.
            VipOrderActivity.start(getContext(), source, tab.vip_bottom_button.buy_vip);
        }
    }

    private void reportEvent(String option) {
        // One JSON object carries the option and is shared by all six reports that follow.
        JSONObject customInfo= new JSONObject();
        try {
            customInfo.put("option", option);
            // Each report passes an event id, the number of constants in that event enum, and the
            // ordinal of its option constant. If a JSONException is thrown partway, the remaining
            // reports are skipped and the trace is printed.
            ColorvEvent.report(100500,
                    ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length,
                    ColorvEvent.EVENT_BUY_VIP_VISITOR_1.option.ordinal(),
                    customInfo);
            ColorvEvent.report(100700,
                    ColorvEvent.EVENT_SER_BUY_VIP.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP.option.ordinal(),
                    customInfo);
            ColorvEvent.report(100900,
                    ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_MINE.option.ordinal(),
                    customInfo);
            ColorvEvent.report(101100,
                    ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.option.ordinal(),
                    customInfo);
            ColorvEvent.report(101300,
                    ColorvEvent.EVENT_SER_BUY_VIP_7.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_7.option.ordinal(),
                    customInfo);
            ColorvEvent.report(102300,
                    ColorvEvent.EVENT_SER_BUY_VIP_8.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_8.option.ordinal(),
                    customInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class PrivilegeSectionAdapter extends RecyclerView.Adapter {
        @Override
        public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is not consulted; every section row inflates the same layout and gets a
            // SectionHolder.
            return createHeaderHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SectionHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // One row per privilege section of the tab; the grid inside each row holds that
            // section's individual privileges.
            return tab.privileges.size();
        }

        public SectionHolder createHeaderHolder(ViewGroup parent, int type) {
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_vip_center_out, parent, false);
            return new SectionHolder(rootView);
        }

        public void bindHolder(SectionHolder holder, int position) {
            // The separator shows only above the first section. Both branches are set because a
            // recycled holder may still hold the other state.
            if (position == 0) {
                holder.sepView.setVisibility(View.VISIBLE);
            } else {
                holder.sepView.setVisibility(View.GONE);
            }
            VipCenterInfo.VipPrivilegeInfo privilege = tab.privileges.get(position);
            holder.titleView.setText(privilege.title);
            // Swaps the list inside this row's own grid adapter, which then calls
            // notifyDataSetChanged to redraw the cells.
            holder.gridAdapter.setPrivileges(privilege.list);
        }
    }

    private class SectionHolder extends RecyclerView.ViewHolder {
        private View sepView;
        private TextView titleView;
        private DividerGridView gridView;
        private PrivilegeGridAdapter gridAdapter;

        public SectionHolder(View itemView) {
            super(itemView);
            sepView = itemView.findViewById(R.id.sep_header);
            titleView = (TextView) itemView.findViewById(R.id.title);
            gridView = (DividerGridView) itemView.findViewById(R.id.divider_grid_view);
            // Four columns, matching the quarter-screen width that VipPrivilegeHolder gives each
            // cell.
            gridView.setNumColumns(4);
            gridView.setNormalColor(Color.parseColor("#ededed"));
            gridView.setStrokeWidth(1);
            // Each section holder keeps its own grid adapter, so rebinding the row only replaces
            // that adapter's list.
            gridAdapter = new PrivilegeGridAdapter();
            gridView.setAdapter(gridAdapter);
        }
    }

    private class PrivilegeGridAdapter extends BaseAdapter {
        private List<VipCenterInfo.VipPrivilege> privileges;

        public void setPrivileges(List<VipCenterInfo.VipPrivilege> privileges) {
            this.privileges = privileges;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null or empty list counts as zero cells, so a grid bound before setPrivileges
            // shows nothing.
            return EmptyCheckUtil.hasCollectionItems(privileges) ? privileges.size() : 0;
        }

        public VipCenterInfo.VipPrivilege getPrivilege(int position) {
            return privileges.get(position);
        }

        public Object getItem(int position) {
            return getPrivilege(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since the cells have no ids of their own.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            VipPrivilegeHolder holder;
            // A new cell is inflated and its holder stored as the tag once; recycled cells get the
            // same holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_vip_center_inner, parent, false);
                holder = new VipPrivilegeHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VipPrivilegeHolder) convertView.getTag();
            }
            VipCenterInfo.VipPrivilege privilege = getPrivilege(position);
            // The holder is given this position's privilege, so a click on a recycled cell acts on
            // the privilege it shows now.
            holder.setPrivilege(privilege);
            ImageLoader.loadImageDirect(getContext(), privilege.icon_url, 0, holder.iconView);
            holder.descView.setText(privilege.desc);
            // The tag image shows only when tag_url has text. Visibility is set either way because
            // the cell may be reused.
            if (EmptyCheckUtil.hasText(privilege.tag_url)) {
                holder.tagView.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(getContext(), privilege.tag_url, 0, holder.tagView);
            } else {
                holder.tagView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Plain tag object rather than a RecyclerView.ViewHolder; it also serves as the cell's click
     * listener.
     */
    private class VipPrivilegeHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView descView;
        private ImageView tagView;

        private VipCenterInfo.VipPrivilege privilege;

        public void setPrivilege(VipCenterInfo.VipPrivilege privilege) {
            this.privilege = privilege;
        }

        public VipPrivilegeHolder(View itemView) {
            itemView.setOnClickListener(this);
            // A square cell a quarter of the screen wide, truncated to whole pixels: a 1080-pixel
            // screen gives 270, and 1081 gives 270 as well.
            int width = (int) (MyApplication.getScreenRect().width() / 4.0f);
            // The cell was inflated against its parent, so it already has layout params to resize.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            itemView.setLayoutParams(layoutParams);
            iconView = (ImageView) itemView.findViewById(R.id.item_img);
            descView = (TextView) itemView.findViewById(R.id.item_text);
            tagView = (ImageView) itemView.findViewById(R.id.item_tag);
        }

        @Override
        public void onClick(View v) {
            // 跳转h5
            if (!ServerApi.isLoggedIn()) {
                // 去登录页面
                RegisterAndLoginActivity.start(getContext(), true, false);
                return;
            }
            // Without an h5_url the tap does nothing at all, and no event is reported.
            if (EmptyCheckUtil.hasText(privilege.h5_url)) {
                reportEvent(privilege.desc);
                // buy_vip is joined with "&", so an h5_url of "page?id=3" and a buy_vip of 1 give
                // "page?id=3&buy_vip=1".
                H5Activity.start(getContext(), privilege.h5_url + "&buy_vip=" + tab.vip_bottom_button.buy_vip, true);
            }
        }
    }
}
