/*
 * Shows one type of group list with a join button and up to three coloured tags per row, paging
 * more rows in as the user scrolls. The rows come from one of three sources, tried in order: a
 * response handed to newInstance, a response saved in the view bundle, or a server fetch.
 * GroupListAdapter binds the rows. When it binds the row ten from the end, it calls onScrollDone,
 * and fetchGroups then requests the next 20 from an offset based on listResponse.list.
 * listResponse is both the display source and the state written out in onSaveInstanceState.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.group.activity.GroupListActivity;
import cn.galvivo.modules.main.model.bean.GroupListResponse;
import cn.galvivo.modules.main.ui.activity.JoinGroupActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupListFragment extends BaseNewFragment implements GroupListActivity.ScrollCallback {

    private BaseRecyclerView<GroupListResponse.GroupListItem, GroupListViewHolder> listView;

    /**
     * Holds one row's views. item is set on every bind, so the join button must not be clicked
     * before the first bind.
     */
    public static class GroupListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public GroupListResponse.GroupListItem item;
        private Context context;
        private ImageView groupImage;
        private TextView nameText;

        private TextView tag1Text;
        private TextView tag2Text;
        private TextView tag3Text;

        private TextView descText;
        private TextView optionText;

        private View noneHeaderView;

        public GroupListViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            noneHeaderView = view.findViewById(R.id.none_header_view);
            groupImage = (ImageView) view.findViewById(R.id.item_group_img);
            nameText = (TextView) view.findViewById(R.id.item_group_name);
            tag1Text = (TextView) view.findViewById(R.id.item_tag1);
            tag2Text = (TextView) view.findViewById(R.id.item_tag2);
            tag3Text = (TextView) view.findViewById(R.id.item_tag3);
            descText = (TextView) view.findViewById(R.id.item_group_desc);
            optionText = (TextView) view.findViewById(R.id.tv_option);
            optionText.setOnClickListener(this);
        }

        /**
         * The checks run in the same order as the labels in onBindViewHolder: member first, then
         * full, and only otherwise opens the join screen for the group id.
         */
        @Override
        public void onClick(View view) {
            if (item.is_member) {
                ToastUtil.showToast(context, "已加入该群组");
            } else if (item.full_flag) {
                ToastUtil.showToast(context, "群组已满员,暂时不可加入");
            } else {
                JoinGroupActivity.start(context, item.group_id, false);
            }
        }
    }

    public static class GroupListAdapter implements BaseRecyclerView.ItemViewListener<GroupListResponse.GroupListItem, GroupListViewHolder> {

        private Context context;
        private GroupListActivity.ScrollCallback listener;
        /**
         * Remembers which trigger positions have already requested a page, so re-binding the same
         * row while scrolling back does not fetch twice.
         */
        private Set<Integer> loadedPositions = new HashSet<>();
        /**
         * When set, only the row at position 0 shows noneHeaderView.
         */
        public boolean showHeader;

        Drawable addIcon;

        public GroupListAdapter(Context context, GroupListActivity.ScrollCallback listener) {
            this.context = context;
            this.listener = listener;
            // The bounds are set here because setCompoundDrawables draws a drawable only with the
            // bounds it already has.
            addIcon = context.getDrawable(R.drawable.groups_lists_add);
            if (addIcon != null) {
                addIcon.setBounds(0, 0, addIcon.getMinimumWidth(), addIcon.getMinimumHeight());
            }
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_group_list;
        }


        @Override
        public void onBindViewHolder(GroupListViewHolder holder, final int position, final GroupListResponse.GroupListItem item, final int itemCount) {
            if (showHeader && position == 0) {
                holder.noneHeaderView.setVisibility(View.VISIBLE);
            } else {
                holder.noneHeaderView.setVisibility(View.GONE);
            }
            holder.item = item;
            ImageLoader.loadImage(context, item.icon_url, 0, holder.groupImage);
            holder.nameText.setText(item.name);
            holder.descText.setText(item.desc);

            List<GroupListResponse.GroupTagItem> items = item.tags;
            // Only the first three tags are shown and any extra tags are ignored. A null entry
            // leaves its slot hidden, so for example tags [A, null, C] show slots one and three.
            if (EmptyCheckUtil.hasCollectionItems(items)) {
                // reset recycled tag views before showing this item's tags
                holder.tag1Text.setVisibility(View.GONE);
                holder.tag2Text.setVisibility(View.GONE);
                holder.tag3Text.setVisibility(View.GONE);
                for (int i = 0; i < items.size(); i++) {
                    if (i == 0) {
                        GroupListResponse.GroupTagItem tagItem = items.get(0);
                        if (tagItem != null) {
                            holder.tag1Text.setVisibility(View.VISIBLE);
                            bindTag(tagItem, holder.tag1Text);
                        }
                    } else if (i == 1) {
                        GroupListResponse.GroupTagItem tagItem = items.get(1);
                        if (tagItem != null) {
                            holder.tag2Text.setVisibility(View.VISIBLE);
                            bindTag(tagItem, holder.tag2Text);
                        }
                    } else if (i == 2) {
                        GroupListResponse.GroupTagItem tagItem = items.get(2);
                        if (tagItem != null) {
                            holder.tag3Text.setVisibility(View.VISIBLE);
                            bindTag(tagItem, holder.tag3Text);
                        }
                    }
                }
            } else {
                holder.tag1Text.setVisibility(View.GONE);
                holder.tag2Text.setVisibility(View.GONE);
                holder.tag3Text.setVisibility(View.GONE);
            }

            // The button background must be a GradientDrawable so its stroke can be recoloured for
            // each state.
            GradientDrawable drawable = (GradientDrawable) holder.optionText.getBackground();
            if (item.is_member) {
                drawable.setStroke(AppUtil.dp2px(1), Color.parseColor("#E8E8E8"));
                holder.optionText.setCompoundDrawables(null, null, null, null);
                holder.optionText.setTextColor(Color.parseColor("#999999"));
                holder.optionText.setText("已加入");
            } else if (item.full_flag) {
                drawable.setStroke(AppUtil.dp2px(1), Color.parseColor("#E8E8E8"));
                holder.optionText.setCompoundDrawables(null, null, null, null);
                holder.optionText.setTextColor(Color.parseColor("#999999"));
                holder.optionText.setText("已满员");
            } else {
                drawable.setStroke(AppUtil.dp2px(1), Color.parseColor("#FFC4BC"));
                holder.optionText.setCompoundDrawables(addIcon, null, null, null);
                holder.optionText.setTextColor(Color.parseColor("#f55a45"));
                holder.optionText.setText("加入");
            }

            // Requests the next page when the row ten from the end is bound. With 20 rows,
            // position 10 triggers, and after 20 more load, position 30 triggers. With fewer than
            // 10 rows the position is never negative, so nothing triggers. With exactly 10 rows,
            // position 0 triggers.
            if (position == itemCount - 10 && !loadedPositions.contains(position)) {
                loadedPositions.add(position);
                if (listener != null) {
                    listener.onScrollDone();
                }
            }
        }

        /**
         * background_color and foreground_color must be strings Color.parseColor accepts, or it
         * throws. The tag's background must be a GradientDrawable.
         */
        private void bindTag(GroupListResponse.GroupTagItem item, final TextView tagView) {
            GradientDrawable backgroundDrawable = (GradientDrawable) tagView.getBackground();
            backgroundDrawable.setColor(Color.parseColor(item.background_color));
            tagView.setText(item.desc);
            tagView.setTextColor(Color.parseColor(item.foreground_color));
            if (EmptyCheckUtil.hasText(item.left_icon_url)) {
                // The icon loads asynchronously and is set as an 11dp square left drawable once
                // ready.
                Glide.with(context).load(item.left_icon_url).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable drawable = new BitmapDrawable(resource);
                        drawable.setBounds(0, 0, AppUtil.dp2px(11), AppUtil.dp2px(11));
                        tagView.setCompoundDrawables(drawable, null, null, null);
                    }
                });
            } else {
                // Clears any icon left on a recycled tag view.
                tagView.setCompoundDrawables(null, null, null, null);
            }
        }

        @Override
        public GroupListViewHolder onNewViewHolder(View view) {
            return new GroupListViewHolder(view, context);
        }

        @Override
        public void onItemClick(View view, GroupListResponse.GroupListItem item) {
            // A row tap follows the item's route, which is separate from the join button.
            UnifyJumpHandler.INS.jump(context, item.route, false);
        }
    }

    /**
     * The values are stored in plain fields rather than arguments, so after recreation they are
     * lost. onFirstVisible then falls back to the saved bundle.
     */
    public static GroupListFragment newInstance(String type, GroupListResponse response) {
        GroupListFragment fragment = new GroupListFragment();
        fragment.groupType = type;
        fragment.listResponse = response;
        return fragment;
    }

    @Override
    protected void initView(View view) {
        listView = (BaseRecyclerView<GroupListResponse.GroupListItem, GroupListViewHolder>) view.findViewById(R.id.x_base_view);
        listView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        GroupListAdapter adapter = new GroupListAdapter(getContext(), this);
        listView.setUnifyListener(adapter);
    }

    public GroupListResponse listResponse;
    public String groupType;

    @Override
    protected void onFirstVisible() {
        if (listResponse != null && EmptyCheckUtil.hasCollectionItems(listResponse.list)) {
            listView.getItemAdapter().setItems(listResponse.list);
        } else {
            // Restores the response written by onSaveInstanceState under the same key.
            if (viewBundle != null && viewBundle.getSerializable("save_instance_data") != null) {
                listResponse = (GroupListResponse) viewBundle.getSerializable("save_instance_data");
                listView.getItemAdapter().setItems(listResponse.list);
            } else {
                fetchGroups();
            }
        }
    }

    private void fetchGroups() {
        // The offset is the number of rows in listResponse.list, or 0 when there is no list yet.
        // For example, 20 rows give start=20.
        final int start = (listResponse != null && EmptyCheckUtil.hasCollectionItems(listResponse.list)) ? listResponse.list.size() : 0;
        RetrofitManager.getInstance().getApi().getGroupList(groupType, start, 20).enqueue(new Callback<BaseResponse<GroupListResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupListResponse>> call, Response<BaseResponse<GroupListResponse>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    // The first page replaces listResponse and the rows, and later pages only
                    // append rows. A null body or data changes nothing.
                    if (start == 0) {
                        listResponse = response.body().data;
                        listView.getItemAdapter().setItems(listResponse.list);
                    } else {
                        listView.getItemAdapter().addItems(response.body().data.list);
                    }
                }
            }

            // Failures are ignored, and the list keeps what it had.
            @Override
            public void onFailure(Call<BaseResponse<GroupListResponse>> call, Throwable t) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no response has been set or fetched yet.
        if (listResponse != null) {
            outState.putSerializable("save_instance_data", listResponse);
        }
    }

    @Override
    public void onScrollDone() {
        // Called by the adapter's scroll trigger to load the next page.
        fetchGroups();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_list;
    }
}
