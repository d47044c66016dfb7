/*
 * Shows a live-room task panel: a header with a title, a description, a send icon and a hot value,
 * above a vertical list of task rows. setData stores the response that the header, the adapter and
 * the row actions all read, then refreshes the list. The host flag picks which half of each row
 * layout is shown, and it gates the send click. On a host, that click opens the diamond dialog in
 * the mode set by setQNLive or shows the response's launch text. Audience rows have an action
 * button whose click posts a LiveTaskActionEvent on the default EventBus, tagged with the row's
 * action type.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.LiveTaskActionEvent;
import cn.galvivo.modules.av.model.bean.LiveTaskResponse;
import cn.galvivo.modules.av.ui.dialog.SendDiamondDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

public class LiveHostTaskView extends RelativeLayout {
    private Context context;

    private TextView taskTitleView;
    private TextView taskDescView;
    private ImageView sendView;
    private TextView valueView;
    private RecyclerView taskList;
    /**
     * Reads its rows straight from taskResponse.items, so it has nothing to show until setData has
     * run.
     */
    private TaskAdapter adapter;
    /**
     * Last response passed to setData and null until then. While it is null, the launch click and
     * the row action do nothing and getItemCount returns 0.
     */
    private LiveTaskResponse taskResponse;
    /**
     * Set through setHost and read at bind time to choose the host or audience row layout; every
     * send click checks it too.
     */
    private boolean host;
    private ImageView launchView;
    private ImageView hotIconView;
    /**
     * Passed to SendDiamondDialog.setRtcRoomMode when the host launches.
     */
    private boolean qnLive;

    public LiveHostTaskView(Context context) {
        super(context);
        initView(context);
    }

    public void setHost(boolean host) {
        this.host = host;
    }


    public LiveHostTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveHostTaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setQNLive(boolean qnLive) {
        this.qnLive = qnLive;
    }

    private void initView(Context context) {
        this.context = context;
        // Inflated with attachToRoot true, so the returned view is this layout itself and the
        // lookups below search its new children.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_live_host_task, this, true);
        hotIconView = (ImageView) findViewById(R.id.iv_hot);
        taskTitleView = (TextView) view.findViewById(R.id.tv_host_task);
        taskDescView = (TextView) view.findViewById(R.id.tv_host_desc);
        sendView = (ImageView) view.findViewById(R.id.iv_send);
        valueView = (TextView) view.findViewById(R.id.tv_value);
        taskList = (RecyclerView) view.findViewById(R.id.rcv_task);
        launchView = (ImageView) view.findViewById(R.id.iv_lanuch);

        if (host) {
            launchView.setVisibility(View.VISIBLE);
        } else {
            launchView.setVisibility(View.GONE);
        }

        adapter = new TaskAdapter();
        // Vertical list, not reversed.
        taskList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager
                .VERTICAL, false));
        taskList.setAdapter(adapter);
    }


    /**
     * Dereferences taskResponse at once, so it must not be null. Calling setHost beforehand makes
     * the rows bind with the intended layout, because rows are only rebound here.
     */
    public void setData(LiveTaskResponse taskResponse) {
        this.taskResponse = taskResponse;

        taskTitleView.setText(taskResponse.title);
        taskDescView.setText(taskResponse.desc);
        Glide.with(MyApplication.getContext()).load(taskResponse.icon_url).into
                (sendView);
        Glide.with(MyApplication.getContext()).load(taskResponse.hot_icon).into(hotIconView);

        valueView.setText(taskResponse.hot_text);
        // Each call replaces the previous listener. The listener reads taskResponse at click time,
        // so it acts on the latest data.
        sendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLaunchClick();
            }
        });
        // Makes the adapter re-query getItemCount and rebind every row from the new items.
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for non-hosts or before data arrives. When launch_enable is set, the dialog is
     * shown and an event with an empty argument is posted without setting its actionType.
     * Otherwise launch_text is shown as a toast.
     */
    private void onLaunchClick() {
        if (taskResponse == null || !host) {
            return;
        }
        if (taskResponse.launch_enable) {
            SendDiamondDialog diamondDialog = new SendDiamondDialog(context);
            diamondDialog.setRtcRoomMode(qnLive);
            diamondDialog.show();
            EventBus.getDefault().post(new LiveTaskActionEvent(""));
        } else {
            ToastUtil.showToast(context, taskResponse.launch_text);
        }
    }

    /**
     * position must be a valid index into items, or get throws. Only the four action types below
     * are recognised; a null item, an empty action_type or any other value posts nothing.
     */
    private void onTaskItemAction(int position) {
        if (taskResponse == null || !EmptyCheckUtil
                .hasCollectionItems(taskResponse.items)) {
            return;
        }
        LiveTaskResponse.TaskItem item = taskResponse.items.get(position);
        if (item == null || !EmptyCheckUtil.hasText(item.action_type)) {
            return;
        }
        // Each branch builds the same event and differs only in the actionType copied from the
        // row.
        if (item.action_type.equals("mic")) {
            LiveTaskActionEvent event = new LiveTaskActionEvent("");
            event.actionType = "mic";
            EventBus.getDefault().post(event);
        } else if (item.action_type.equals("gift")) {
            LiveTaskActionEvent event = new LiveTaskActionEvent("");
            event.actionType = "gift";
            EventBus.getDefault().post(event);
        } else if (item.action_type.equals("follow")) {
            LiveTaskActionEvent event = new LiveTaskActionEvent("");
            event.actionType = "follow";
            EventBus.getDefault().post(event);
        } else if (item.action_type.equals("share")) {
            LiveTaskActionEvent event = new LiveTaskActionEvent("");
            event.actionType = "share";
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Forwards creation and binding to the public createHolder and bindHolder, and sizes itself
     * from taskResponse.items.
     */
    public class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TaskViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public TaskViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated with the outer view's context and not attached, because RecyclerView
            // attaches row views itself.
            return new TaskViewHolder(LayoutInflater.from(context).inflate(R.layout
                    .item_host_task, parent, false));
        }

        /**
         * Every row is inflated with both sub-layouts, and this method hides one of them. position
         * is captured as final so that the audience click listener, replaced on each bind, reports
         * the row it was bound for.
         */
        public void bindHolder(final TaskViewHolder holder, final int position) {
            LiveTaskResponse.TaskItem item = taskResponse.items.get(position);
            // Host rows show the title, description and hot count and get no click listener.
            if (host) {
                holder.rlHostTask.setVisibility(View.VISIBLE);
                holder.rlAudience.setVisibility(View.GONE);
                holder.titleView.setText(item.title);
                holder.descView.setText(item.desc);
                holder.countView.setText(item.hot_text);
                Glide.with(getContext()).load(item.hot_icon).into
                        (holder.hotIconView);
            } else {
                holder.rlHostTask.setVisibility(View.GONE);
                holder.rlAudience.setVisibility(View.VISIBLE);
                // Audience rows show title and desc in different views and add state_text and
                // action_text.
                holder.contriView.setText(item.title);
                holder.tipView.setText(item.desc);

                Glide.with(getContext()).load(item.hot_icon).into
                        (holder.contriIconView);

                holder.sizeView.setText(item.hot_text);
                holder.followView.setText(item.state_text);
                holder.actionView.setText(item.action_text);

                holder.actionView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveHostTaskView.this.onTaskItemAction(position);
                        }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no response is set or its item list is empty, so bindHolder is never
            // asked to read a missing list.
            if (taskResponse != null && EmptyCheckUtil.hasCollectionItems(taskResponse.items)) {
                return taskResponse.items.size();
            }
            return 0;
        }
    }

    /**
     * Holds the views of both the host and the audience sub-layouts of item_host_task; bindHolder
     * fills only one group per bind.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rlHostTask;
        private RelativeLayout rlAudience;

        private TextView titleView;
        private TextView descView;
        private TextView countView;
        private TextView contriView;
        private TextView sizeView;
        private TextView followView;
        private TextView tipView;
        private TextView actionView;
        private ImageView hotIconView;
        private ImageView contriIconView;

        public TaskViewHolder(View itemView) {
            super(itemView);
            rlHostTask = (RelativeLayout) itemView.findViewById(R.id.rl_host_task);
            rlAudience = (RelativeLayout) itemView.findViewById(R.id.rl_audience);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
            countView = (TextView) itemView.findViewById(R.id.tv_count);
            contriView = (TextView) itemView.findViewById(R.id.tv_contri);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
            followView = (TextView) itemView.findViewById(R.id.tv_follow);
            tipView = (TextView) itemView.findViewById(R.id.tv_tip);
            actionView = (TextView) itemView.findViewById(R.id.tv_action);
            hotIconView = (ImageView) itemView.findViewById(R.id.iv_hot);
            contriIconView = (ImageView) itemView.findViewById(R.id.iv_contri);

        }
    }
}
