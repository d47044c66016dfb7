/*
 * Shows the new-user task list, which it fetches from the server each time the screen resumes, and
 * fills a header with the remaining count and a progress label that opens a gift web page.
 * `onResume` calls `loadNewUserTasks`, whose callback stores the shared `taskList` field and calls
 * `refreshTaskUi`. That method updates the header and tells `TaskAdapter` to rebind rows from the
 * same list. Tapping a row turns the item's `page` description into JSON, reports an analytics
 * status for some page kinds, and passes the JSON to `UnifyJumpHandler`. The exception is a
 * `user_info` page while logged out, which opens login instead.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.NewUserTaskBody;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.event.Analytics;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 新手任务的页面
 */
public class NewUserTaskActivity extends BaseActivity {
    /**
     * Replaced as a whole by each successful response and read directly by the adapter; it stays
     * null until the first non-empty response, and the adapter treats null as zero rows.
     */
    private List<NewUserTaskBody.TaskItem> taskList ;
    private TextView tvLeftCount ;
    private RecyclerView rcvTaskList ;
    private TaskAdapter adapter ;
    private TextView tvTakeGift ;
    private ImageView ivGiftMore ;
    private TextView tvGetGift ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_task);

        initViews();
    }

    private void initViews(){
        ivGiftMore = (ImageView) findViewById(R.id.iv_gift_more);
        // Stays hidden until `refreshTaskUi` shows it, so a failed or empty load never reveals
        // this icon or the get-gift label.
        ivGiftMore.setVisibility(View.INVISIBLE);
        tvLeftCount = (TextView) findViewById(R.id.tv_left_count);
        rcvTaskList = (RecyclerView) findViewById(R.id.rcv_task_list);
        tvTakeGift = (TextView) findViewById(R.id.tv_take_gift);
        tvGetGift = (TextView) findViewById(R.id.tv_get_gift);
        tvGetGift.setVisibility(View.INVISIBLE);

        rcvTaskList.setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        adapter = new TaskAdapter();
        rcvTaskList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in `onCreate` re-fetches the list every time the screen comes
        // back to the foreground, so task states done elsewhere show up on return.
        loadNewUserTasks();
    }

    //请求新手任务列表
    private void loadNewUserTasks(){
        RetrofitManager.getInstance().getApi().getNewUserTasks().enqueue(new Callback<BaseResponse<NewUserTaskBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<NewUserTaskBody>> call, Response<BaseResponse<NewUserTaskBody>> response) {
                // Only a body whose `data` holds a non-empty `new_user_tasks` list replaces the
                // list. A null body, null data, an empty list or a failure (`onFailure` does
                // nothing) keeps the previous list and UI.
                if (response.body() != null && response.body().data != null &&
                        CollectionUtil.isNotEmpty(response.body().data.new_user_tasks)){

                    taskList = response.body().data.new_user_tasks;
                    refreshTaskUi();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<NewUserTaskBody>> call, Throwable t) {

            }
        });
    }

    /**
     * Expects `taskList` to be non-null and non-empty, which holds because it is only called from
     * the response callback after that check.
     */
    private void refreshTaskUi(){
        tvGetGift.setVisibility(View.VISIBLE);
        ivGiftMore.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();

        // Counts done items to get the remaining figure. For example, 5 tasks with 2 done gives
        // `left` 3, the text "剩余3项" and a gift label ending "(2/5)".
        int countDone = 0;

        for (NewUserTaskBody.TaskItem item : taskList) {
            if (item.done) {
                countDone += 1;
            }
        }
        int left = taskList.size() - countDone;

        // Zero remaining means every task is done, so the header switches to the completion text
        // and the completion icon.
        if (left == 0) {
            tvLeftCount.setText("完成新手任务");
            ivGiftMore.setImageResource(R.drawable.task_complete_icon);
        } else {
            tvLeftCount.setText("剩余" + left + "项");
            ivGiftMore.setImageResource(R.drawable.more_icon_gray);
        }

        tvTakeGift.setText("领取新手专享礼包(" + countDone + "/" + taskList.size() + ")");
        // Set again on every refresh, replacing the earlier listener rather than stacking a second
        // one.
        tvTakeGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5Activity.start(NewUserTaskActivity.this,ApiConfig.BASE_URL + "pages/app_greenhand_prize",true);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A non-Activity context is swapped for the top activity held by `ActManager`. `isNewTask`
     * then chooses between a plain `startActivity` and `PushHelper.openInNewTask`.
     */
    public static void start(Context context,boolean isNewTask){
        if (!(context instanceof Activity)) {
            context = ActManager.INS.getTopActivity().get();
        }

        Intent i = new Intent(context,NewUserTaskActivity.class);
        if (!isNewTask) {
            context.startActivity(i);
        } else {
            PushHelper.openInNewTask(context,i);
        }
    }

    /**
     * Row count follows `taskList`. `onCreateViewHolder` inflates the item layout and builds
     * holders that look up their views, while `getViewHolder` builds holders with `rootView`
     * false, whose view fields stay null.
     */
    public class TaskAdapter extends BaseRecyclerAdapter {

        @Override
        public TaskViewHolder getViewHolder(View itemView) {
            return new TaskViewHolder(itemView, false);
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {


            return new TaskViewHolder(LayoutInflater.from(NewUserTaskActivity.this).inflate(R.layout.item_new_user_task, parent, false), true);
        }

        @Override
        public int getAdapterItemCount() {
            return taskList != null ? taskList.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, boolean isItem) {
            // The adapter position indexes `taskList` directly, so rows appear in server order.
            final NewUserTaskBody.TaskItem item = taskList.get(position);
            final TaskViewHolder taskHolder = (TaskViewHolder) holder;
            taskHolder.tvTakeGift.setText(item.text);
            if (item.done) {
                taskHolder.ivStatus.setImageResource(R.drawable.task_complete_icon);
            } else {
                taskHolder.ivStatus.setImageResource(R.drawable.more_icon_gray);
            }

            taskHolder.llRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing when the item has no `page` or `JsonUtils` yields no
                    // object from it.
                    if (item.page != null) {
                        JSONObject pageObj = JsonUtils.toJsonObject(item.page);
                        if (pageObj != null) {
                            // A missing `page` key becomes "none". That matches no branch below,
                            // so no status is reported, but the jump still runs.
                            String page = pageObj.optString("page", "none");
                            if ("video_make".equals(page)) {
                                Analytics.reportStatus(173, (JSONObject) null);
                            } else if ("recommend_follow_user".equals(page)) {
                                Analytics.reportStatus(174, (JSONObject) null);
                            } else if ("user_info".equals(page)) {
                                // For a logged-out user, the whole page JSON is passed to login as
                                // the link action, and the `return` skips the jump below.
                                if (!ServerApi.isLoggedIn()) {
                                    String linkAction = pageObj.toString();
                                    RegisterAndLoginActivity.start(NewUserTaskActivity.this, false ,false , linkAction);
                                    return;
                                } else {
                                    Analytics.reportStatus(175, (JSONObject) null);
                                }
                            } else if ("home_index".equals(page)) {
                                Analytics.reportStatus(176, (JSONObject) null);
                            }
                            // Reached by every branch except the logged-out `user_info` case, with
                            // the same JSON the analytics branches inspected.
                            UnifyJumpHandler.INS.jump(NewUserTaskActivity.this, pageObj, false);
                        }
                    }
                }
            });
        }

        public class TaskViewHolder extends RecyclerView.ViewHolder {
            public TextView tvTakeGift;
            public ImageView ivStatus;
            public LinearLayout llRootView;

            /**
             * `rootView` is true only for holders from `onCreateViewHolder`. With false,
             * `tvTakeGift`, `ivStatus` and `llRootView` stay null.
             */
            public TaskViewHolder(View itemView, boolean rootView){
                super(itemView);
                if (rootView){
                    tvTakeGift = (TextView) itemView.findViewById(R.id.tv_take_gift);
                    ivStatus = (ImageView) itemView.findViewById(R.id.iv_status);
                    llRootView = (LinearLayout) itemView.findViewById(R.id.ll_root_view);
                }
            }
        }
    }
}
