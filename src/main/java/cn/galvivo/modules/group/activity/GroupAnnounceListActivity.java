/*
 * Lists a group's announcements page by page in an XBaseView, with refresh and load-more driving
 * loadAnnounces through AnnounceAdapter. The latest data is kept in announceData: a refresh
 * replaces it and resets the adapter, while a load-more appends to its list and notifies only the
 * inserted range. Its role decides whether the top-bar button can open
 * GroupAnnouncePublishActivity. The activity registers with EventBus in onCreate and unregisters
 * in onDestroy, and in between any AnnounceChangeEvent, such as those posted after a create or a
 * delete, restarts the refresh on the main thread.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AnnounceChangeEvent;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.main.model.bean.GroupAnnounceItemBean;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupAnnounceListActivity extends BaseActivity implements View.OnClickListener {

    private Button rightButton;

    /**
     * Passes the group id under "group_id", the key onCreate reads.
     */
    public static void start(Context context, String groupId, boolean anim) {
        Intent intent = new Intent(context, GroupAnnounceListActivity.class);
        intent.putExtra("group_id", groupId);
        PushHelper.startActivity(context, intent, anim);
    }

    private XBaseView<GroupAnnounceItemBean.GroupAnnounceItem, AnnounceItemHolder> listView;

    private String groupId;
    /**
     * Holds every item loaded so far; its list size is the offset for the next page, and it stays
     * null until the first successful response.
     */
    private GroupAnnounceItemBean announceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_annoce_list);
        rightButton = (Button)findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);

        groupId = getIntent().getStringExtra("group_id");
        listView = (XBaseView)findViewById(R.id.x_base_view);
        // 1: vertical orientation
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The adapter supplies the row layout, binding and the refresh and load-more callbacks
        // that call loadAnnounces.
        listView.setUnifyListener(new AnnounceAdapter());

        listView.startRefresh();
        // Registering here and unregistering in onDestroy limits event delivery to the activity's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    /**
     * forward true means a refresh from offset 0, and false means load-more from the current list
     * size. Example: after a first page of 20, load-more requests offset 20 with count 20. If
     * nothing has loaded yet or the list is empty, load-more also uses offset 0 and is then
     * handled as a refresh, replacing the data.
     */
    private void loadAnnounces(final boolean forward) {
        int offset = 0;
        if(!forward){
            if(announceData!=null){
                if(EmptyCheckUtil.hasCollectionItems(announceData.list))
                    offset = announceData.list.size();
            }
        }
        // A final copy lets the callback tell which kind of request it is answering.
        final int requestOffset = offset;

        RetrofitManager.getInstance().getApi().getAnnounceList(groupId, offset, 20).enqueue(new Callback<BaseResponse<GroupAnnounceItemBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupAnnounceItemBean>> call, Response<BaseResponse<GroupAnnounceItemBean>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    GroupAnnounceItemBean data = response.body().data;
                    // Offset 0 replaces announceData and all adapter items, then re-evaluates the
                    // button from the new role.
                    if (requestOffset == 0) {
                        announceData = data;
                        updateRightButton();
                        listView.getItemAdapter().setItems(announceData.list);
                    } else {
                        // rangeStart is read before addAll, so with 20 existing items and 15 new
                        // ones, items 20 to 34 are notified as inserted.
                        int rangeStart = announceData.list.size();
                        announceData.list.addAll(data.list);
                        listView.getItemAdapter().notifyItemRangeInserted(rangeStart, data.list.size());
                    }
                }
                // Both indicators are stopped on every reply, including a null body, so neither
                // spinner is left running.
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupAnnounceItemBean>> call, Throwable t) {
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }

    private void updateRightButton() {
        // Roles 0 and 1 get the publish label in red; other roles get empty text, and onClick
        // checks the same roles so an empty button does nothing.
        if (announceData.role == 0 || announceData.role == 1) {
            rightButton.setText("发公告");
            rightButton.setTextColor(Color.parseColor("#f55a45"));
        } else {
            rightButton.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == com.moxin.caipai.R.id.topBarRightBtn) {
            // Ignored until announceData has loaded, and then only acts for roles 0 or 1, matching
            // updateRightButton.
            if (announceData != null && (announceData.role == 0 || announceData.role == 1)) {
                GroupAnnouncePublishActivity.start(activity, groupId, false);
            }
        }

    }

    /**
     * Delivered on the main thread, so it can drive the list view directly; every event, whatever
     * its action string, restarts the refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnnounceChangeEvent event) {
        listView.startRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }




    /**
     * Caches a row's views once per holder; they are only looked up when isAutoId is true, and
     * bindItem uses all of them.
     */
    private class AnnounceItemHolder extends ItemViewHolder {
        public GroupAnnounceItemBean.GroupAnnounceItem item;
        private  HeadIconView headIconView;
        private  TextView userNameTv;
        private  ImageView tagIv;
        private  TextView titleTv;
        private  ImageView preImageIv;
        private  TextView pvCountTv;
        private  TextView timeTv;

        public AnnounceItemHolder(View itemView, boolean isAutoId) {
            super(itemView, isAutoId);
            if (isAutoId) {
                headIconView = (HeadIconView)itemView.findViewById(R.id.head_icon_view);
                userNameTv = (TextView)itemView.findViewById(R.id.user_name);
                tagIv = (ImageView)itemView.findViewById(R.id.img_tag);
                titleTv = (TextView)itemView.findViewById(R.id.tv_title);
                preImageIv = (ImageView)itemView.findViewById(R.id.img_pre);
                pvCountTv = (TextView)itemView.findViewById(R.id.tv_pv_count);
                timeTv = (TextView)itemView.findViewById(R.id.tv_time);
            }
        }
    }

    /**
     * Connects the list view to this activity: it supplies the row layout and context, binds each
     * item, routes taps through UnifyJumpHandler, and turns refresh and load-more into
     * loadAnnounces(true) and loadAnnounces(false).
     */
    private class AnnounceAdapter extends BaseListLoader<GroupAnnounceItemBean.GroupAnnounceItem, AnnounceItemHolder> {

        @Override
        public int getLayoutId() {
            return R.layout.item_announce_list;
        }

        @Override
        protected Context getLoaderContext() {
            return activity;
        }

        @Override
        public void bindItem(AnnounceItemHolder holder, int position, GroupAnnounceItemBean.GroupAnnounceItem item, int viewType) {
            holder.item = item;

            SimpleUser user = item.user;
            // user.id must be a decimal integer string, because parseInt throws
            // NumberFormatException otherwise.
            holder.headIconView.setHeadIcon(Integer.parseInt(user.id), user.icon, "0");
            holder.userNameTv.setText(user.name);

            // Each branch sets visibility explicitly because holders are reused, so a row without
            // a tag must hide an image left over from an earlier item.
            if (EmptyCheckUtil.hasText(item.tag_url)) {
                holder.tagIv.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(activity, item.tag_url, 0, holder.tagIv);
            } else {
                holder.tagIv.setVisibility(View.GONE);
            }
            holder.titleTv.setText(item.title);
            // With a preview image the title may take three lines, and without one two; both
            // branches set maxLines so a recycled holder never keeps another row's limit.
            if (EmptyCheckUtil.hasText(item.pre_image_url)) {
                holder.titleTv.setMaxLines(3);
                holder.preImageIv.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(activity, item.pre_image_url, R.drawable.placeholder_100_100, holder.preImageIv);
            } else {
                holder.preImageIv.setVisibility(View.GONE);
                holder.titleTv.setMaxLines(2);
            }
            holder.pvCountTv.setText(item.pv_count);

            holder.timeTv.setText(item.time);
        }

        @Override
        public AnnounceItemHolder createHolder(View itemView, boolean isAutoId) {
            return  new AnnounceItemHolder(itemView, isAutoId);
        }

        @Override
        public void onItemClick(View view, GroupAnnounceItemBean.GroupAnnounceItem item) {
            // The item's route is handed to UnifyJumpHandler, which decides where the tap leads.
            UnifyJumpHandler.INS.jump(activity, item.route, false);
        }

        @Override
        public void onRefresh(boolean hasItem) {
            loadAnnounces(true);
        }

        @Override
        public void onLoadMore(boolean hasItem) {
            loadAnnounces(false);
        }
    }

}
