/*
 * Fills a drawer panel from one network request. loadTaskInfo asks the API for the drawer info of
 * a task id, and bindTaskInfo shows the host task and a list of activity logos. A running task
 * gets a per-second countdown from setTextViewTimer, formatted by formatDuration, while finished
 * or ended tasks show fixed text. Activity logos are listed through ActivityAdapter, and tapping
 * one opens its route through UnifyJumpHandler. Starting a countdown cancels the previous one, so
 * only one runs at a time.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.LiveDrawerInfoResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDrawerView extends RelativeLayout {

    private Context context;
    private LinearLayout taskContainer;
    private TextView titleView, timerView, currentView, totalView, progressText;
    private ProgressBar progressBar;
    private ImageView iconView;
    private RecyclerView activityList;
    /**
     * The current countdown; it is replaced, and the old one cancelled, each time a running task
     * is bound.
     */
    private CountDownTimer countDownTimer;

    public LiveDrawerView(Context context) {
        this(context, null);
    }

    public LiveDrawerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_live_drawer, this, true);
        taskContainer = (LinearLayout) findViewById(R.id.ll_task);
        titleView = (TextView) findViewById(R.id.tv_title);
        timerView = (TextView) findViewById(R.id.tv_timer);
        currentView = (TextView) findViewById(R.id.tv_current);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        totalView = (TextView) findViewById(R.id.tv_total);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        progressText = (TextView) findViewById(R.id.tv_progress);
        activityList = (RecyclerView) findViewById(R.id.rcv_activity);
    }

    public void loadTaskInfo(int taskId) {
        // The call is enqueued asynchronously; Retrofit on Android delivers the callback on the
        // main thread, so views can be updated inside it.
        RetrofitManager.getInstance().getApi().getLiveDrawerInfo(taskId).enqueue(new Callback<LiveDrawerInfoResponse>() {
            @Override
            public void onResponse(Call<LiveDrawerInfoResponse> call, Response<LiveDrawerInfoResponse> response) {
                // body() is null for a non-success HTTP response, and bindTaskInfo then returns
                // without changes.
                bindTaskInfo(response.body());
            }

            // A failed request leaves the panel as it was.
            @Override
            public void onFailure(Call<LiveDrawerInfoResponse> call, Throwable t) {

            }
        });
    }

    private void bindTaskInfo(LiveDrawerInfoResponse response) {
        if (response == null) {
            return;
        }

        // Without a host task the task block is hidden, but the activity list below is still
        // bound.
        if (response.host_task == null) {
            taskContainer.setVisibility(GONE);
        } else {
            taskContainer.setVisibility(VISIBLE);
            titleView.setText(response.host_task.title_text);
            // Status 0 counts down from expire seconds, while 1 and 2 show fixed completed and
            // ended texts. Any other status leaves the timer text unchanged.
            if (response.host_task.status == 0) {
                timerView.setText(formatDuration(response.host_task.expire));
                setTextViewTimer(response.host_task.expire);
            } else if (response.host_task.status == 1) {
                timerView.setText("已完成");
            } else if (response.host_task.status == 2) {
                timerView.setText("已结束");
            }
            currentView.setText(response.host_task.current);
            totalView.setText(response.host_task.total);
            // percent is a fraction; 0.456 becomes 45 after the cast, and the same value drives
            // both the text and the bar.
            int progressValue = (int) (response.host_task.percent * 100);
            progressText.setText(progressValue + "%");
            progressBar.setProgress(progressValue);
            ImageLoader.loadImage(context, response.host_task.icon, 0, iconView);
        }
        // With no activities, the list keeps any adapter set earlier.
        if (CollectionUtil.hasCollectionItems(response.activities)) {
            activityList.setLayoutManager(new MyLinearLayoutManager(context, LinearLayout.VERTICAL, false));
            activityList.setAdapter(new ActivityAdapter(response.activities, context));
        }
    }

    private void setTextViewTimer(long expireS) {

        // Cancels the previous countdown so two timers never write to timerView.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // expire is in seconds. The timer ticks every 1000 ms and each tick shows the whole
        // seconds left, e.g. 4500 ms shows as 4.
        countDownTimer = new CountDownTimer(expireS * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerView.setText(formatDuration(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Shows zero seconds when the countdown ends.
                timerView.setText(formatDuration(0));
            }
        };
        countDownTimer.start();
    }

    private String formatDuration(long duration) {
        // The cast to int truncates, and the seconds are split into hours, minutes and seconds:
        // 3725 gives 1时2分5秒, 125 gives 2分5秒, and 45 gives 45秒.
        int seconds = (int) duration;
        if (seconds >= 3600) {
            return seconds / 3600 + "时" + seconds % 3600 / 60 + "分" + seconds % 60 + "秒";

        } else if (seconds >= 60) {
            return seconds / 60 + "分" + seconds % 60 + "秒";

        } else {
            return seconds + "秒";
        }
    }

    /**
     * Holds the logo image of one activity row.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_activity);
        }
    }

    /**
     * Shows one logo per activity; the list must not be null, because getItemCount reads its size.
     */
    public static class ActivityAdapter extends RecyclerView.Adapter {

        private List<LiveDrawerInfoResponse.LiveActivityInfo> activities;
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ActivityViewHolder
            // instances.
            bindHolder((ActivityViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ActivityAdapter(List<LiveDrawerInfoResponse.LiveActivityInfo> activities, Context context) {
            this.activities = activities;
            this.context = context;
        }

        public ActivityViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ActivityViewHolder(LayoutInflater.from(context).inflate(R.layout.item_activity_view, parent, false));
        }

        public void bindHolder(ActivityViewHolder holder, int position) {
            final LiveDrawerInfoResponse.LiveActivityInfo activityInfo = activities.get(position);
            ImageLoader.loadImageMultiTransform(context, activityInfo.logo_url, 0, 7, holder.iconView);
            // The listener captures this row's item, so a recycled holder gets a fresh listener,
            // with the right route, on every bind.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnifyJumpHandler.INS.jump(context, activityInfo.route, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }
    }
}
