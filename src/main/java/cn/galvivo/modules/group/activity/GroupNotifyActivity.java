/*
 * Lists group notifications and lets the user agree to or refuse those still pending. onCreate
 * attaches the inner NotifyAdapter to the list view and starts a refresh; the adapter's onRefresh
 * and onLoadMore call loadNotifies with offset 0 or the current row count. bindItem draws each row
 * by its status. On pending rows, button taps go through the NotifyViewHolder to dealRequest,
 * which posts the decision and on success updates both the item and that holder in place.
 * Notifications whose msg_type is "apply" or "invite" can be answered.
 */
package cn.galvivo.modules.group.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.im.model.bean.GroupNotifyDealResponse;
import cn.galvivo.modules.im.model.bean.GroupNotifyResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupNotifyActivity extends BaseActivity {

    private XBaseView<GroupNotifyResponse.GroupNotifyItem, NotifyAdapter.NotifyViewHolder> listView;
    /**
     * One field shared by every dealRequest; each request replaces it with its own dialog.
     */
    private Dialog progressDialog;

    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, GroupNotifyActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notify);

        // 群通知列表
        listView = (XBaseView) findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        NotifyAdapter notifyAdapter = new NotifyAdapter();
        listView.setUnifyListener(notifyAdapter);
        // Starting a refresh makes the list view call NotifyAdapter.onRefresh, which loads the
        // first page.
        listView.startRefresh();
    }

    /**
     * Fetches 20 notifications per page. Offset 0 loads the first page through setItems, and any
     * other offset appends. Both the refresh and load-more indicators are stopped because the
     * caller does not say which one started this.
     */
    private void loadNotifies(final int offset) {
        RetrofitManager.getInstance().getApi().getGroupNotifies(offset, 20).enqueue(new Callback<BaseResponse<GroupNotifyResponse>>() {

            @Override
            public void onResponse(Call<BaseResponse<GroupNotifyResponse>> call, Response<BaseResponse<GroupNotifyResponse>> response) {
                listView.stopRefresh();
                listView.stopLoadMore();
                if (response.body() != null) {
                    if (offset == 0) {
                        // The page comes from data.ai_list inside the wrapped response.
                        listView.getItemAdapter().setItems(response.body().data.ai_list);
                    } else {
                        listView.getItemAdapter().appendItems(response.body().data.ai_list);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupNotifyResponse>> call, Throwable t) {
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }

    /**
     * An "apply" notification sends the group id, the notification id as a string and "agree" or
     * "refuse"; an "invite" sends only the group id and the decision. Any other msg_type sends
     * nothing and shows no progress dialog.
     */
    private void dealRequest(final GroupNotifyResponse.GroupNotifyItem item, final NotifyAdapter.NotifyViewHolder holder, final boolean agree) {

        Call<BaseResponse<GroupNotifyDealResponse>> call = null;
        if (item.msg_type.equals("apply")) {
            call = RetrofitManager.getInstance().getApi().dealGroupApply(item.group_id, item.id + "", agree ? "agree" : "refuse");
        } else if (item.msg_type.equals("invite")) {
            call = RetrofitManager.getInstance().getApi().dealGroupInvite(item.group_id, agree ? "agree" : "refuse");
        }

        if (call != null) {

            progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));

            call.enqueue(new Callback<BaseResponse<GroupNotifyDealResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<GroupNotifyDealResponse>> call, Response<BaseResponse<GroupNotifyDealResponse>> response) {

                    AppUtil.safeDismiss(progressDialog);

                    if (response.body() == null) return;

                    // On success the item's status is set to 1 or -1, so a later rebind draws the
                    // same result. The bound holder is updated at once and its click listener
                    // removed, so the decision can't be sent twice.
                    if (response.body().state == 200) {

                        holder.declineBtn.setVisibility(View.GONE);
                        item.status = agree ? 1 : -1;
                        holder.optionBtn.setText(agree ? "已同意" : "已拒绝");
                        holder.optionBtn.setOnClickListener(null);
                        holder.optionBtn.setBackground(null);
                        holder.optionBtn.setTextColor(holder.optionBtn.getResources().getColor(R.color.v4_secondary));

                        // When the server returns a message in data.msg, it is shown as a toast.
                        if (EmptyCheckUtil.hasText(response.body().data.msg))
                            ToastUtil.showToast(GroupNotifyActivity.this, response.body().data.msg);
                    } else {
                        GroupNotifyDealResponse data = response.body().data;
                        if (data != null && EmptyCheckUtil.hasText(data.error_msg)) {
                            ToastUtil.showToast(GroupNotifyActivity.this, data.error_msg);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<GroupNotifyDealResponse>> call, Throwable t) {
                    AppUtil.safeDismiss(progressDialog);
                }
            });
        }

    }

    /**
     * An inner class, so it can reach listView, loadNotifies and dealRequest of the activity; the
     * untyped overrides cast and pass on to the typed methods below.
     */
    public class NotifyAdapter extends BaseListLoader {

        @Override
        protected Context getLoaderContext() {
            return GroupNotifyActivity.this;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_group_notify_item;
        }

        @Override
        public Object createHolder(View convertView, boolean itemCreate) {
            return newViewHolder(convertView, itemCreate);
        }

        @Override
        public void bindItem(Object holder, int position, Object item, int itemPosition) {
            bindItem((NotifyViewHolder) holder, position, (GroupNotifyResponse.GroupNotifyItem) item, itemPosition);
        }

        public NotifyViewHolder newViewHolder(View itemView, boolean isNewView) {
            return new NotifyViewHolder(itemView, isNewView);
        }

        /**
         * Visibility and listeners are reset first, so a holder bound again to another item keeps
         * nothing from the last one. The status then picks the look: 1 shows an agreed label, 0
         * shows the agree and decline buttons wired to the holder, -1 shows a refused label, and
         * any other value hides the option button.
         */
        public void bindItem(NotifyViewHolder holder, int position, GroupNotifyResponse.GroupNotifyItem item, int itemPosition) {

            // Only the first row shows the top separator.
            if (position == 0) {
                holder.topSep.setVisibility(View.VISIBLE);
            } else {
                holder.topSep.setVisibility(View.GONE);
            }

            // Kept on the holder so its onClick knows which notification to answer.
            holder.item = item;
            holder.userIcon.setHeadIcon(item.id, item.logo_url, item.vip + "");
            holder.userName.setText(item.name);
            holder.msgView.setText(item.msg);
            holder.infoView.setText(item.info);
            holder.timeView.setText(item.time);
            holder.optionBtn.setVisibility(View.VISIBLE);
            holder.declineBtn.setVisibility(View.GONE);
            holder.optionBtn.setOnClickListener(null);
            holder.declineBtn.setOnClickListener(null);

            if (item.status == 1) { // 已同意
                holder.optionBtn.setText("已同意");
                holder.optionBtn.setBackground(null);
                holder.optionBtn.setTextColor(getLoaderContext().getResources().getColor(R.color.v4_secondary));
            } else if (item.status == 0) { // 未处理
                holder.declineBtn.setVisibility(View.VISIBLE);
                holder.optionBtn.setText("同意");
                holder.optionBtn.setBackground(getLoaderContext().getResources().getDrawable(R.drawable.group_notify_to_agree));
                holder.optionBtn.setTextColor(getLoaderContext().getResources().getColor(R.color.v4_outstanding));
                holder.optionBtn.setOnClickListener(holder);
                holder.declineBtn.setOnClickListener(holder);
            } else if (item.status == -1) { // 已拒绝
                holder.optionBtn.setText("已拒绝");
                holder.optionBtn.setBackground(null);
                holder.optionBtn.setTextColor(getLoaderContext().getResources().getColor(R.color.v4_secondary));
            } else { // 未知
                holder.optionBtn.setVisibility(View.GONE);
            }
        }

        /**
         * Views are looked up only when isNewView is true. The holder is the click listener for
         * both buttons of a pending row.
         */
        public class NotifyViewHolder extends ItemViewHolder implements View.OnClickListener {

            private HeadIconView userIcon;
            private TextView userName;
            private TextView msgView;
            private TextView infoView;
            private TextView timeView;
            private TextView optionBtn;
            private TextView declineBtn;
            private GroupNotifyResponse.GroupNotifyItem item;
            private View topSep;

            public NotifyViewHolder(View itemView, boolean isNewView) {
                super(itemView, isNewView);
                if (isNewView) {
                    topSep = itemView.findViewById(R.id.top_sep);
                    userIcon = (HeadIconView) itemView.findViewById(R.id.user_icon);
                    userName = (TextView) itemView.findViewById(R.id.user_name);
                    msgView = (TextView) itemView.findViewById(R.id.msg);
                    infoView = (TextView) itemView.findViewById(R.id.info);
                    timeView = (TextView) itemView.findViewById(R.id.time);
                    optionBtn = (TextView) itemView.findViewById(R.id.option);
                    declineBtn = (TextView) itemView.findViewById(R.id.tv_decline);
                }
            }

            @Override
            public void onClick(View view) {
                // The option button agrees and the decline button refuses; a tap is ignored while
                // no item is bound.
                int id = view.getId();
                if (id == R.id.option) {
                    if (item != null) {
                        dealRequest(item, this, true);
                    }
                } else if (id == R.id.tv_decline) {
                    if (item != null) {
                        dealRequest(item, this, false);
                    }
                }
            }
        }

        @Override
        public void onRefresh(boolean isLoading) {
            super.onRefresh(isLoading);
            // The superclass runs first, then the first page is fetched from offset 0.
            loadNotifies(0);
        }

        @Override
        public void onLoadMore(boolean isLoading) {
            super.onLoadMore(isLoading);
            // The offset is the number of rows shown, so 20 loaded rows ask for the next 20 from
            // offset 20.
            loadNotifies(listView.getData().size());
        }

        /**
         * Row taps arrive here through onItemClick and take no action.
         */
        public void onItemTap(View v, GroupNotifyResponse.GroupNotifyItem item) {

        }

        @Override
        public void onItemClick(View v, Object data) {
            onItemTap(v, (GroupNotifyResponse.GroupNotifyItem) data);
        }
    }
}
