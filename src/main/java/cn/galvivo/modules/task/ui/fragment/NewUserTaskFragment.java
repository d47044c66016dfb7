/*
 * Shows the new-user task screen: a header with the current bonus, a seven-day reward row, and
 * withdraw and rule buttons; a task list whose rows expand; and a floating consult view.
 * loadNewUserTasks fills the header and the list and adds click listeners to the day cells up to
 * today. Tapping a day calls requestReward, which fetches that day's tasks and replaces only the
 * list. The load stores routeParams for withdraw and todayIndex for the day-click loop. A scroll
 * listener slides the consult view partly off screen while the user drags and back in when
 * scrolling stops, with consultHidden keeping the two animations from repeating.
 */
package cn.galvivo.modules.task.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.modules.task.model.bean.NewUserTaskResponse;
import cn.galvivo.modules.task.ui.adapter.NewUserTaskAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.AlipayUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewUserTaskFragment extends BaseNewFragment {

    private RecyclerView recyclerView;
    private View headerView;
    private NewUserTaskAdapter adapter;

    /**
     * -1 until a record dated as today is found. It sets which day cells get click listeners, and
     * it is not reset between loads.
     */
    private int todayIndex = -1;
    private View rootView;
    private TextView bonusText;
    private LinearLayout dateBox;
    private TextView withdrawButton;
    /**
     * null until the first successful load; withdraw passes it to the jump handler as is.
     */
    private Map<?, ?> routeParams;
    private TextView ruleButton;
    private ImageView friendIcon;
    private View consultView;
    private ObjectAnimator slideOutAnimator;

    public static NewUserTaskFragment newInstance() {
        return new NewUserTaskFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_user_task;
    }

    @Override
    protected void initView(View rootView) {
        this.rootView = rootView;
        consultView = rootView.findViewById(R.id.consult_view);
        friendIcon = (ImageView) rootView.findViewById(R.id.img_friend_icon);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        initHeaderView();
        initRecyclerView();
    }

    @Override
    protected void onFirstVisible() {
        // The data is loaded only on first visibility; day taps afterwards refresh only the list.
        loadNewUserTasks();
    }

    private void loadNewUserTasks() {
        final Dialog dialog = AppUtil.showProgressDialog(getContext(), MyApplication.getResString(R.string.loading));

        Call<BaseResponse<NewUserTaskResponse>> call = RetrofitManager.getInstance().getApi().getNewbieTaskShow();
        call.enqueue(new Callback<BaseResponse<NewUserTaskResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<NewUserTaskResponse>> call, Response<BaseResponse<NewUserTaskResponse>> response) {
                AppUtil.safeDismiss(dialog);
                if (response.body() != null && response.body().state == 200) {
                    headerView.setVisibility(View.VISIBLE);
                    final NewUserTaskResponse data = response.body().data;
                    // The rule button's listener is bound here rather than in initHeaderView
                    // because it needs the route from the response.
                    ruleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnifyJumpHandler.INS.jump(getContext(), data.getRoute(), false);
                        }
                    });
                    NewUserTaskResponse.Income income = data.getIncome();
                    setBonusText(income.getIncome());
                    // Stored for withdraw, which only opens the withdraw page.
                    setRouteParams(income.getRoute());

                    List<NewUserTaskResponse.Record> records = data.getRecords();
                    // At most seven records are shown, one for each cell of dateBox; extra records
                    // are ignored.
                    for (int i = 0; i < records.size(); i++) {
                        if (i > 6) {
                            break;
                        }
                        NewUserTaskResponse.Record record = records.get(i);

                        LinearLayout linearLayout = (LinearLayout) dateBox.getChildAt(i);
                        // Each day cell is a LinearLayout whose child 0 is the bonus label and
                        // child 1 the date label.
                        TextView bonus = (TextView) linearLayout.getChildAt(0);
                        TextView date = (TextView) linearLayout.getChildAt(1);
                        date.setText(record.getDate());

                        // The money string is compared to the exact text "0", so a value such as
                        // "0.00" still counts as a reward.
                        if (!record.getMoney().equals("0")) {
                            // 有奖励可领取
                            bonus.setBackgroundResource(R.drawable.me_task_bonus_receive);
                            bonus.setText(record.getMoney());
                        } else {
                            // 不可领取
                            bonus.setBackgroundResource(R.drawable.me_task_bonus_unreceive);
                            bonus.setText("");
                        }

                        // 设置表示今天的样式
                        if (record.getDate().equals("今天")) {
                            todayIndex = i;
                            linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else {
                            linearLayout.setBackgroundColor(Color.parseColor("#00000000"));
                        }
                    }

                    adapter.setNewData(data.getTasks());

                    // 只对可点击状态的item设置点击事件
                    for (int i = 0; i <= todayIndex; i++) {
                        LinearLayout linearLayout = (LinearLayout) dateBox.getChildAt(i);
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Finds the tapped cell's 0-based index among the seven cells and
                                // clears the highlight on all the others.
                                int index = -1;
                                for (int i = 0; i < 7; i++) {
                                    LinearLayout ll = (LinearLayout) dateBox.getChildAt(i);
                                    if (v == ll) {
                                        index = i;
                                    } else {
                                        ll.setBackgroundColor(Color.parseColor("#00000000"));
                                    }
                                }

                                v.setBackgroundColor(Color.parseColor("#ffffff"));
                                requestReward(index);
                            }
                        });
                    }

                    // A missing friend object hides the consult view; otherwise the view shows the
                    // friend icon and jumps to the friend route.
                    final NewUserTaskResponse.Friend friend = data.getFriend();
                    if (friend != null) {
                        consultView.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(getActivity(), friend.getFriend_icon(), R.mipmap.mine_unlogin, friendIcon);
                        consultView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UnifyJumpHandler.INS.jump(getActivity(), friend.getRoute(), false);
                            }
                        });
                    } else {
                        consultView.setVisibility(View.GONE);
                    }

                } else if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<NewUserTaskResponse>> call, Throwable t) {
                AppUtil.safeDismiss(dialog);
            }
        });
    }

    /**
     * -1 means the tapped view was not found among the cells. The request is 1-based, so tapping
     * the first cell asks for day 1.
     */
    private void requestReward(int index) {
        if (index == -1) {
            return;
        }

        Call<BaseResponse<NewUserTaskResponse>> call = RetrofitManager.getInstance().getApi().getNewUserDayTasks(index + 1);
        call.enqueue(new Callback<BaseResponse<NewUserTaskResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<NewUserTaskResponse>> call, Response<BaseResponse<NewUserTaskResponse>> response) {
                if (response.body() != null && response.body().state == 200) {
                    NewUserTaskResponse data = response.body().data;
                    // Only the task list is replaced; the header and the highlight stay as they
                    // are, and no progress dialog is used.
                    adapter.setNewData(data.getTasks());
                } else if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<NewUserTaskResponse>> call, Throwable t) {

            }
        });
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.header_new_user_task,
                (ViewGroup) rootView, false);
        // Stays hidden until loadNewUserTasks succeeds.
        headerView.setVisibility(View.GONE);
        bonusText = (TextView) headerView.findViewById(R.id.tv_current_bonus);
        dateBox = (LinearLayout) headerView.findViewById(R.id.date_box);

        withdrawButton = (TextView) headerView.findViewById(R.id.tv_withdraw_now);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdraw();
            }
        });
        ruleButton = (TextView) headerView.findViewById(R.id.tv_rule);
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new NewUserTaskAdapter(new ArrayList<>());
        adapter.bindToRecyclerView(recyclerView);
        adapter.addHeaderView(headerView);
        // Tapping a row toggles its detail flag. The change is sent at position plus header count
        // because adapter positions include the header; with one header, data row 2 is adapter
        // item 3.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                NewUserTaskResponse.Task task = (NewUserTaskResponse.Task) NewUserTaskFragment.this.adapter.getItem(position);
                if (task == null) {
                    return;
                }

                task.setShowDetail(!task.isShowDetail());
                NewUserTaskFragment.this.adapter.notifyItemChanged(position + NewUserTaskFragment.this.adapter.getHeaderLayoutCount());
            }
        });

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                NewUserTaskResponse.Task task = (NewUserTaskResponse.Task) NewUserTaskFragment.this.adapter.getItem(position);
                if (task == null) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.tv_go:
                        // A record_status of 0 follows the task route, 1 opens the payment app,
                        // and any other value does nothing.
                        if (task.getRecord_status() == 0) {
                            UnifyJumpHandler.INS.jump(context, task.getRoute(), false);
                        } else if (task.getRecord_status() == 1) {
                            openAlipay();
                        }
                        break;
                }
            }
        });

        // Dragging slides the consult view out, and scrolling coming to rest slides it back;
        // settling is ignored so a fling does not bring it back early.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        slideConsultOut();
                        break;

                    case RecyclerView.SCROLL_STATE_IDLE:
                        slideConsultIn();
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    /**
     * When AlipayUtil reports the app is installed, its launch intent is started; otherwise a
     * toast is shown and a download page is opened in the browser.
     */
    private void openAlipay() {
        if (AlipayUtil.isAlipayInstalled(getContext())) {
            ToastUtils.showShort("正在打开支付宝");
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
            getContext().startActivity(intent);
        } else {
            ToastUtil.showToast(getContext(), "请先安装支付宝后注册领取红包");
            openUrl("https://ds.alipay.com/?from=pc");
        }
    }

    /**
     * Opens the link through an ACTION_VIEW intent started from the fragment.
     */
    private void openUrl(String link) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(link));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    private void withdraw() {
        // 去提现页
        UnifyJumpHandler.INS.jump(getActivity(), routeParams, true);
    }

    /**
     * true while the consult view is at, or returning to, translation 0; false after it has slid
     * out. Each slide method exits early unless the flag is in its expected state, so repeated
     * scroll events start only one animation each.
     */
    private boolean consultHidden = true;
    private ObjectAnimator slideInAnimator;

    /**
     * Animates from the current translationX back to 0 over 200 ms after a 750 ms delay. If a new
     * drag begins during that delay, slideConsultOut cancels this animator.
     */
    private void slideConsultIn() {
        if (consultHidden) {
            return;
        }

        consultHidden = true;
        slideInAnimator = ObjectAnimator.ofFloat(consultView, "translationX", consultView.getTranslationX(), 0);
        slideInAnimator.setDuration(200);
        slideInAnimator.setStartDelay(750);
        if (!slideInAnimator.isStarted()) {
            slideInAnimator.start();
        }
    }

    private void slideConsultOut() {
        if (!consultHidden) {
            return;
        }

        consultHidden = false;

        // For example, with a 200 px wide view and a dp2px scale of 1, the view moves 200 + 11 -
        // 40 = 171 px to the right.
        int offset = consultView.getWidth() + AppUtil.dp2px(11) - AppUtil.dp2px(40);

        // Stops a pending or running slide-in so it cannot pull the view back during the
        // slide-out.
        if (slideInAnimator != null && slideInAnimator.isStarted()) {
            slideInAnimator.cancel();
        }

        // Starts from the current translation, so a slide-in cut short continues smoothly outward
        // instead of jumping.
        slideOutAnimator = ObjectAnimator.ofFloat(consultView, "translationX", consultView.getTranslationX(), offset);
        slideOutAnimator.setDuration(200);
        if (!slideOutAnimator.isStarted()) {
            slideOutAnimator.start();
        }
    }

    private void setBonusText(String income) {
        bonusText.setText(income);
    }

    // 提现相关
    private void setRouteParams(Map<?, ?> params) {
        // Holds the route map from the income block until the withdraw button is tapped.
        this.routeParams = params;
    }

}
