/*
 * Shows the daily sign-in panel and the daily task list. A header view is inflated, hidden and
 * added to the list adapter; on first visibility loadDailyTasks fetches the data and fills the
 * header's date row, coupon title, sign-in button and the task list. signIn and makeUpSign send
 * their requests and call loadDailyTasks again when they succeed, so the header is always rebuilt
 * from fresh server data. Every request shows a progress dialog first, and both the response and
 * failure callbacks dismiss it.
 */
package cn.galvivo.modules.task.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.modules.task.model.bean.DailyTaskResponse;
import cn.galvivo.modules.task.model.bean.SignFixResponse;
import cn.galvivo.modules.task.model.bean.SignResponse;
import cn.galvivo.modules.task.ui.adapter.DailyTaskAdapter;
import cn.galvivo.modules.task.ui.dialog.SignInResultDialog;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DailyTaskFragment extends BaseNewFragment {

    private RecyclerView recyclerView;
    /**
     * Inflated on its own and handed to the adapter as its header; the header widgets below are
     * looked up from it once and reused on every reload.
     */
    private View headerView;
    private DailyTaskAdapter adapter;
    private View rootView;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Its children are indexed in step with the sign table, so child i shows table entry i.
     */
    private LinearLayout dateBox;
    private TextView signInButton;
    private TextView helpText;

    public static DailyTaskFragment newInstance() {
        return new DailyTaskFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_daily_task;
    }

    @Override
    protected void initView(View rootView) {
        this.rootView = rootView;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // The header must exist before initRecyclerView runs, because addHeaderView there uses
        // headerView.
        initHeaderView();
        initRecyclerView();
    }

    private void initHeaderView() {
        // rootView is passed only so the header gets proper layout params; attachToRoot is false
        // because the adapter adds it.
        headerView = LayoutInflater.from(context).inflate(R.layout.header_daily_task,
                (ViewGroup) rootView, false);
        // Stays hidden until a load succeeds, so the user never sees an empty header.
        headerView.setVisibility(View.GONE);
        titleText = (TextView) headerView.findViewById(R.id.tv_title);
        subtitleText = (TextView) headerView.findViewById(R.id.tv_subtitle);
        dateBox = (LinearLayout) headerView.findViewById(R.id.date_box);

        signInButton = (TextView) headerView.findViewById(R.id.tv_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        helpText = (TextView) headerView.findViewById(R.id.how_to_use);
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Starts empty; rows arrive later through setNewData in loadDailyTasks.
        adapter = new DailyTaskAdapter(new ArrayList<>());
        adapter.bindToRecyclerView(recyclerView);
        adapter.addHeaderView(headerView);

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Reads through the fragment's adapter field rather than the callback parameter;
                // getItem can return null for a position outside the data, which the check below
                // guards.
                DailyTaskResponse.Task task = (DailyTaskResponse.Task) DailyTaskFragment.this.adapter.getItem(position);
                if (task == null) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.tv_go:
                        UnifyJumpHandler.INS.jump(getActivity(), task.getRoute(), false);
                        break;
                }
            }
        });
    }

    @Override
    protected void onFirstVisible() {
        // Runs only on first visibility; later refreshes come from the sign-in and make-up
        // callbacks.
        loadDailyTasks();
    }

    private void loadDailyTasks() {
        final Dialog progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.loading));

        Call<BaseResponse<DailyTaskResponse>> call = RetrofitManager.getInstance().getApi().getDailyTasks();
        call.enqueue(new Callback<BaseResponse<DailyTaskResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<DailyTaskResponse>> call, Response<BaseResponse<DailyTaskResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                // Only an HTTP body with state 200 counts as success; otherwise the server message
                // is toasted if it has text, and nothing is shown if it does not.
                if (response.body() != null && response.body().state == 200) {
                    headerView.setVisibility(View.VISIBLE);
                    final DailyTaskResponse data = response.body().data;
                    setCouponCount(data.getMy_food_coupon());
                    subtitleText.setText(data.getSign_info().getContinue_days());
                    // Set again on every load so the click uses the help route from the latest
                    // response.
                    helpText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnifyJumpHandler.INS.jump(getActivity(), data.getHelp_route(), false);
                        }
                    });

                    // Hides the left connector on the first slot and the right connector on slot
                    // 6, so a row of seven slots looks like one joined line.
                    List<DailyTaskResponse.SignInfo.DailySign> table = data.getSign_info().getTable();
                    for (int i = 0; i < table.size(); i++) {
                        final DailyTaskResponse.SignInfo.DailySign sign = table.get(i);
                        View dailySignItem = dateBox.getChildAt(i);

                        if (i == 0) {
                            View lineLeft = dailySignItem.findViewById(R.id.line_left);
                            lineLeft.setVisibility(View.GONE);
                        }

                        if (i == 6) {
                            View lineRight = dailySignItem.findViewById(R.id.line_right);
                            lineRight.setVisibility(View.GONE);
                        }

                        ImageView dot = (ImageView) dailySignItem.findViewById(R.id.img_dot);
                        // Sets the dot image from the entry's state.
                        switch (sign.getState()) {
                            case 1:
                            case 2:
                            case 3:
                                // 已完成
                                dot.setImageResource(R.drawable.me_sign_already);
                                break;

                            case 8:
                                // 当前待签到
                                dot.setImageResource(R.drawable.me_sign_current);
                                break;

                            case 0:
                            case 9:
                            default:
                                // 空
                                dot.setImageResource(R.drawable.grey_dot_9);
                                break;
                        }

                        TextView weekday = (TextView) dailySignItem.findViewById(R.id.tv_weekday);
                        // The weekday label is set first and then replaced with the today label
                        // when the entry is today.
                        setWeekdayText(weekday, sign.getWeekday());
                        if (sign.isIs_today()) {
                            weekday.setText("今天");
                        }
                        TextView date = (TextView) dailySignItem.findViewById(R.id.tv_date);
                        date.setText(sign.getDay());

                        TextView bottom = (TextView) dailySignItem.findViewById(R.id.tv_bottom);
                        // Sets the bottom label from the same state. A state matched by none of
                        // the cases leaves the label as the previous load left it, because the
                        // views are reused and never reset.
                        switch (sign.getState()) {
                            case 0:
                                // 可以补签
                                bottom.setVisibility(View.VISIBLE);
                                bottom.setEnabled(true);
                                bottom.setText("补签");
                                // The make-up label uses 10sp and the reward amount uses 12sp, so
                                // each case sets its own size.
                                bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                bottom.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Sends the entry's weekday index (0 to 6) as the make-up
                                        // request parameter.
                                        makeUpSign(sign.getWeekday());
                                    }
                                });
                                break;

                            case 1:
                            case 2:
                            case 3:
                                // 已完成
                                bottom.setVisibility(View.VISIBLE);
                                bottom.setEnabled(false);
                                // For example, a num of 5 shows "+5".
                                bottom.setText("+" + sign.getNum());
                                bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                break;

                            case 8:
                            case 9:
                                // 不可操作
                                bottom.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }

                    // A today_status of 0 enables the button; any other value disables it and
                    // shows the signed label.
                    if (data.getSign_info().getToday_status() == 0) {
                        signInButton.setEnabled(true);
                        signInButton.setText("签到");
                    } else {
                        signInButton.setEnabled(false);
                        signInButton.setText("已签到");
                    }

                    // Replaces the whole task list with the tasks from this response.
                    adapter.setNewData(data.getTasks());
                } else if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<DailyTaskResponse>> call, Throwable t) {
                // A network failure only closes the progress dialog; nothing is shown to the user.
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void signIn() {
        final Dialog progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.loading));

        Call<BaseResponse<SignResponse>> call = RetrofitManager.getInstance().getApi().signIn();
        call.enqueue(new Callback<BaseResponse<SignResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<SignResponse>> call, Response<BaseResponse<SignResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                if (response.body() != null && response.body().state == 200) {
                    SignResponse data = response.body().data;
                    SignInResultDialog dialog = new SignInResultDialog(getActivity(),
                            data.getTitle(), data.getDesc(), data.getContinue_days(), data.getSign_msg());
                    // The reload waits until the result dialog is dismissed, so the header changes
                    // after the user closes it.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadDailyTasks();
                        }
                    });
                    // Shows the result dialog built from the sign-in response fields.
                    dialog.show();
                } else if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SignResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void makeUpSign(int weekday) {
        final Dialog progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.loading));

        // weekday is the index of the tapped table entry, passed through unchanged.
        Call<BaseResponse<SignFixResponse>> call = RetrofitManager.getInstance().getApi().fixSign(weekday);
        call.enqueue(new Callback<BaseResponse<SignFixResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<SignFixResponse>> call, Response<BaseResponse<SignFixResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                if (response.body() != null && response.body().state == 200) {
                    SignFixResponse data = response.body().data;
                    // The inner message is toasted whether or not the make-up succeeded.
                    ToastUtil.showToast(getActivity(), data.getMsg());
                    // Success needs two checks: the outer state must be 200, and the inner status
                    // must also be 200 before the panel is reloaded.
                    if (data.getStatus() == 200) {
                        loadDailyTasks();
                    }
                } else if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SignFixResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    /**
     * Maps 0 to Monday through 6 to Sunday. Any other value leaves text null, which clears the
     * view.
     */
    private void setWeekdayText(TextView view, int weekday) {
        String text = null;
        switch (weekday) {
            case 0:
                text = "周一";
                break;
            case 1:
                text = "周二";
                break;
            case 2:
                text = "周三";
                break;
            case 3:
                text = "周四";
                break;
            case 4:
                text = "周五";
                break;
            case 5:
                text = "周六";
                break;
            case 6:
                text = "周日";
                break;
        }

        view.setText(text);
    }

    private void setCouponCount(int count) {
        // Appends the count to the label, so a count of 12 shows the label followed by "12".
        titleText.setText("当前拥有粮票数" + count);
    }
}
