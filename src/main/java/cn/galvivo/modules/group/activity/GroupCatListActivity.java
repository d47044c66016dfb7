/*
 * Lets the user pick a category for a new group from a two-level list fetched from the server,
 * then passes the chosen category id to the info-editing screen. onCreate builds the expandable
 * list with a header and an empty adapter, registers on EventBus and starts the async category
 * load. The load callback stores the result in catResponse, which the adapter reads for every
 * count and row. Group taps are handled by hand: the previously tracked group is collapsed before
 * the tapped one is toggled. A group without subcategories, or any child tap, opens the create
 * screen directly, and a GroupCreateSubmitSuccessEvent closes this screen.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.GroupCreateSubmitSuccessEvent;
import cn.galvivo.modules.group.model.bean.GroupCatResponse;
import cn.galvivo.modules.group.model.bean.GroupCreateBody;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupCatListActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Server result for the category list. It stays null until the first successful load, and
     * while it is null or its cat_list is empty the adapter reports zero groups.
     */
    private GroupCatResponse catResponse;

    private CatListAdapter adapter;
    /**
     * Position of the group last toggled through onGroupClick, or -1 before any tap. It is used to
     * collapse that group when a different one is tapped, and it is not reset when the same group
     * is collapsed by a second tap.
     */
    private int expandedGroupIndex = -1;

    /**
     * No extras are attached because this screen loads its own data; finishPrevious is handed to
     * PushHelper.startActivity with the intent.
     */
    public static void launch(Context context, boolean finishPrevious) {
        Intent intent = new Intent(context, GroupCatListActivity.class);
        PushHelper.startActivity(context, intent, finishPrevious);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_cat_list);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandable_list_view);

        // The header is inflated with the list as parent but not attached (false), so it gets
        // layout params from the list; addHeaderView then places it above the group rows.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.header_group_cat_list,
                listView, false);
        listView.addHeaderView(headerView);

        adapter = new CatListAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);

        // Registered so that this screen closes on GroupCreateSubmitSuccessEvent; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted by the reason screen after the server accepts the group, so this picker leaves the
     * back stack too; MAIN delivers it on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCreateSubmitSuccessEvent event) {
        this.finish();    // 关闭此页面
    }

    private void loadCategories() {
        Call<BaseResponse<GroupCatResponse>> call = RetrofitManager.getInstance().getApi().getGroupCatList();
        call.enqueue(new Callback<BaseResponse<GroupCatResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupCatResponse>> call,
                                   Response<BaseResponse<GroupCatResponse>> response) {
                // A missing response, body or data leaves catResponse as it was, so the list stays
                // empty on a first load. onFailure likewise changes nothing.
                if (response == null || response.body() == null || response.body().data == null) {
                    return;
                }
                catResponse = response.body().data;
                // Retrofit on Android runs callbacks on the main thread, so the adapter can be
                // refreshed directly here.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupCatResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Child rows exist only for entries of a group's sub_list, so both positions index straight
     * into catResponse. Returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        GroupCatResponse.GroupCatBean catBean = catResponse.cat_list.get(groupPosition);
        GroupCatResponse.GroupSubCatBean subCatBean = catBean.sub_list.get(childPosition);
        String catId = subCatBean.id;

        openCreateEdit(catId);

        return true;
    }

    /**
     * Starts a fresh GroupCreateBody carrying only cat_id; the info and reason screens fill in the
     * rest before it is submitted.
     */
    private void openCreateEdit(String catId) {
        GroupCreateBody body = new GroupCreateBody();
        body.cat_id = catId;
        GroupCreateEditInfoActivity.launch(activity, body, false);
    }

    /**
     * Returning true stops ExpandableListView from toggling the group itself. Every expand,
     * collapse and arrow change below is therefore done by hand and mirrored into the bean's
     * expand flag, which getGroupView reads when rows are rebound.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Only groups with subcategories toggle. For example, with group 0 open, tapping group 2
        // first collapses 0 and clears its flag, then expands 2 and sets expandedGroupIndex to 2.
        if(CollectionUtil.isNotEmpty(catResponse.cat_list.get(groupPosition).sub_list)){
            if(expandedGroupIndex>=0){
                //展开与原来分组不同
                if(groupPosition != expandedGroupIndex){
                    if(CollectionUtil.isNotEmpty(catResponse.cat_list.get(expandedGroupIndex).sub_list)){
                        boolean isExpand = parent.isGroupExpanded(expandedGroupIndex);
                        ImageView iv = (ImageView) v.findViewById(R.id.img_drop);
                        //先收缩原来展开的
                        if(isExpand){
                            parent.collapseGroup(expandedGroupIndex);
                            iv.setImageResource(R.drawable.groups_build_drop_def);
                            catResponse.cat_list.get(expandedGroupIndex).expand = !isExpand;
                        }
                    }
                }
            }
            expandedGroupIndex = groupPosition; //更新当前展开的分组索引
            //在展开分组
            boolean isExpand = parent.isGroupExpanded(groupPosition);
            ImageView iv = (ImageView) v.findViewById(R.id.img_drop);
            if(isExpand){
                parent.collapseGroup(groupPosition);
                iv.setImageResource(R.drawable.groups_build_drop_def);
            }else {
                parent.expandGroup(groupPosition, true);
                iv.setImageResource(R.drawable.groups_build_drop_pre);
            }
            catResponse.cat_list.get(groupPosition).expand = !isExpand;
        }else {   //表示没有子分类，点击后直接跳转到创建界面。
            // Leaf categories skip the subcategory level and use the group's own id as cat_id.
            openCreateEdit(catResponse.cat_list.get(groupPosition).id);
        }
        return true;
    }

    /**
     * Reads straight from the activity's catResponse instead of keeping its own copy, so
     * notifyDataSetChanged after a load is enough to show new data.
     */
    private class CatListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            if(catResponse != null && CollectionUtil.isNotEmpty(catResponse.cat_list)){
                return catResponse.cat_list.size();
            }
            return 0;
        }

        /**
         * getGroupCount returns 0 while catResponse is null, so the list only asks about existing
         * groups. A null or empty sub_list yields 0 children.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            GroupCatResponse.GroupCatBean item = getCatBean(groupPosition);
            if(CollectionUtil.isNotEmpty(item.sub_list)){
                return item.sub_list.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getCatBean(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getSubCatBean(groupPosition, childPosition);
        }

        /**
         * Positions double as ids; because hasStableIds is false, the list does not rely on them
         * across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public GroupCatResponse.GroupCatBean getCatBean(int position) {
            return catResponse.cat_list.get(position);
        }

        public GroupCatResponse.GroupSubCatBean getSubCatBean(int groupPosition, int childPosition) {
            GroupCatResponse.GroupCatBean catBean = getCatBean(groupPosition);
            return catBean.sub_list.get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is reset on each bind, including the arrow's
            // visibility and image.
            if(convertView==null){
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_group_cat, parent, false);
            }

            GroupCatResponse.GroupCatBean groupCatBean = getCatBean(groupPosition);

            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            ImageLoader.loadImage(activity, groupCatBean.icon_url, 0, imgIcon);

            TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
            textView.setText(groupCatBean.name);

            ImageView imgDrop = (ImageView) convertView.findViewById(R.id.img_drop);
            // The arrow is shown only for groups with subcategories. Its image follows the bean's
            // expand flag, which onGroupClick keeps in step, rather than the isExpanded argument.
            if(CollectionUtil.isNotEmpty(groupCatBean.sub_list)){
                imgDrop.setVisibility(View.VISIBLE);
                if(groupCatBean.expand){    //手动设置展开按钮的状态，不调用系统默认的。
                    imgDrop.setImageResource(R.drawable.groups_build_drop_pre);
                }else {
                    imgDrop.setImageResource(R.drawable.groups_build_drop_def);
                }
            }else {
                imgDrop.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_group_sub_cat, parent, false);
            }

            GroupCatResponse.GroupSubCatBean subCatBean = getSubCatBean(groupPosition, childPosition);

            TextView tvSubName = (TextView)convertView.findViewById(R.id.tv_sub_name);
            tvSubName.setText(subCatBean.name);

            View divider = convertView.findViewById(R.id.tv_sub_divider);
            // The divider is hidden on each group's first child, so dividers appear only between
            // children.
            divider.setVisibility(childPosition==0? View.GONE : View.VISIBLE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
