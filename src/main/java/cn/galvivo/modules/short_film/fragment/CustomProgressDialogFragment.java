/*
 * Shows a full-screen dialog with a simulated progress bar while a server render task runs, and
 * closes it once the task's status settles. The task id and estimated seconds come from the "data"
 * argument, read once in onCreate. onCreateView binds the views and starts two delayed loops on
 * the main-thread handler: one redraws progress every second, and one polls the status two seconds
 * after each answer. Both loops share the status field: each poll stores the latest value, and
 * each loop reschedules itself only while it is "1".
 */
package cn.galvivo.modules.short_film.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.short_film.activity.CustomDetailMineActivity;
import cn.galvivo.modules.short_film.bean.CustomDetailEditInfo;
import cn.galvivo.modules.short_film.bean.CustomTaskInfo;
import cn.galvivo.modules.short_film.view.CustomProgressView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomProgressDialogFragment extends DialogFragment {

    @BindView(R.id.progressBar)
    CustomProgressView mProgressBar;
    @BindView(R.id.tv_content)
    TextView mTvContent;
    @BindView(R.id.btn_cancel)
    TextView mBtnCancel;
    Unbinder unbinder;

    private Handler handler;
    private Runnable progressRunnable;
    private Runnable statusRunnable;

    private long startTime;
    /**
     * This is the default when there are no arguments. It is also the divisor for the progress
     * ratio, so it must not be zero.
     */
    private double estimatedMillis = 1000;
    private double fakeProgress;

    /**
     * Starts as "1" so the progress loop keeps running until the first poll answer arrives.
     */
    private String status = "1";
    private String taskId = "";
    private int estimatedMinutes = 1;
    private CustomDetailEditInfo.CustomDetailEditResponseInfo editInfo;
    private DismissListener dismissListener;

    // 初始化 Handler 并传入主线程 Looper
    public CustomProgressDialogFragment() {
        // No messages are sent; the handler only posts and removes the two runnables, and its main
        // looper makes them run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
        loadArguments();
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            editInfo = args.getParcelable("data");
        }
        if (editInfo != null) {
            // 预估耗时换算为毫秒并乘以 1.15
            estimatedMillis = editInfo.getEstimated_time() * 1000.0 * 1.15;
            // An estimate of 0 gives 0 here, so the 1000 ms fallback keeps the ratio from dividing
            // by zero.
            estimatedMillis = estimatedMillis != 0 ? estimatedMillis : 1000;
            taskId = editInfo.getTask_id();

            // 估计时长，使用向上取整
            estimatedMinutes = (int) Math.ceil(editInfo.getEstimated_time() / 60.0);
            // Here 60 s gives 1 minute and 61 s gives 2; an estimate of 0 gives 0, which is raised
            // to 1 so the text never promises zero minutes.
            estimatedMinutes = estimatedMinutes == 0 ? 1 : estimatedMinutes;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps are ignored, so the dialog closes only through the cancel
        // button or a settled status.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_custom_progress, container, false);
        Window window = getDialog().getWindow();
        if (window == null) return null;
        window.setBackgroundDrawableResource(R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // Binding has to come before startProgress and setupCancelButton, which write to the bound
        // views.
        unbinder = ButterKnife.bind(this, view);

        startProgress();
        setupCancelButton();
        return view;
    }

    private void setupCancelButton() {
        mBtnCancel.setOnClickListener(v -> MessageDialog.showConfirm(
                     getActivity(),
                     "定制作品正在生成中，是否确定放弃？",
                     new MessageDialog.ButtonCallback() {
                         @Override
                         public void onPositive() {
                             // The cancel request goes out before the dismissal, whose
                             // onDestroyView then stops both loops.
                             cancelTask();
                             dismiss();
                         }

                         @Override
                         public void onNegative() {
                         }
                     }));
    }

    /**
     * 取消生成任务
     */
    private void cancelTask() {
        // The outcome is ignored: the dialog closes whether or not the server stops the task.
        RetrofitManager.getInstance().getApi().cancelCustomTask(taskId)
                .enqueue(new Callback<BaseResponse<String>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseResponse<String>> call, Throwable throwable) {

                    }
                });
    }

    // 开始进度模拟逻辑
    private void startProgress() {
        mTvContent.setText("生成需要" + estimatedMinutes + "分钟或更长时间，请耐心等待");
        scheduleProgressUpdate();
        startTime = System.currentTimeMillis();
        scheduleStatusPoll();
    }

    /**
     * 获取任务状态：1 渲染中，2 失败，3 成功
     */
    public void pollTaskStatus() {
        RetrofitManager.getInstance().getApi().getCustomTaskStatus(taskId)
                .enqueue(new Callback<BaseResponse<CustomTaskInfo>>() {

                    @Override
                    public void onResponse(Call<BaseResponse<CustomTaskInfo>> call, Response<BaseResponse<CustomTaskInfo>> response) {
                        // An answer arriving after the dialog was closed is dropped: its views are
                        // unbound by then. The answer may come while the app is in the background,
                        // after the state was saved, so the dialog closes allowing state loss.
                        if (!isAdded()) return;
                        if (response.body() != null && response.body().data != null) {
                            CustomTaskInfo data = response.body().data;
                            // Storing the status also stops the progress loop at its next tick
                            // once the value is no longer "1".
                            status = data.getStatus();
                            DebugLog.debug("---mStatus---" + data.toString());
                            // Only this branch polls again, and the next query goes out two
                            // seconds after this answer arrived, not on a fixed clock.
                            if ("1".equals(status)) {
                                // 继续轮询
                                scheduleStatusPoll();
                            } else if ("2".equals(status)) {
                                ToastUtil.showToast(getActivity(), EmptyCheckUtil.hasText(response.body().msg) ? response.body().msg : "渲染失败");
                                dismissAllowingStateLoss();
                            } else if ("3".equals(status)) {
                                // Set before dismissing, since onDestroyView unbinds the views and
                                // nulls the bar.
                                updateProgress(100);
                                dismissAllowingStateLoss();
                                CustomDetailMineActivity.start(getActivity(), data);
                            }
                        } else {
                            // No answer to read: the wait ends as on a failed render.
                            ToastUtil.showToast(getActivity(), "渲染失败");
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<CustomTaskInfo>> call, Throwable throwable) {
                        // A network or conversion failure ends the wait in the same way as a
                        // failed render.
                        if (!isAdded()) return;
                        ToastUtil.showToast(getActivity(), "渲染失败");
                        dismissAllowingStateLoss();
                    }
                });
    }

    private void scheduleProgressUpdate() {
        // Each run posts a fresh runnable, so at most one is pending and the field always refers
        // to it, which is all onDestroyView needs to remove.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The 15% head start makes the bar begin near 15. With 69000 ms estimated and
                // 10350 ms elapsed, this is 10350 + 10350 = 20700.
                fakeProgress = (System.currentTimeMillis() - startTime + estimatedMillis * 15.0 / 100);
                if (fakeProgress > estimatedMillis) fakeProgress = estimatedMillis;
                // Continuing that example, 20700 × 100 / 69000 gives 30.
                int ratio = (int) ((fakeProgress * 100) / estimatedMillis);
                // The bar is held in 15..99 so it never shows completion before the server does;
                // it reaches 99 once 84% of the estimate has elapsed.
                if (ratio >= 100) {
                    ratio = 99;
                } else if (ratio < 15) {
                    ratio = 15;
                }
                updateProgress(ratio);
                // Once a poll has stored any other status, this run still draws once but posts no
                // successor.
                if ("1".equals(status)) { // 继续模拟更新
                    scheduleProgressUpdate();
                }
            }
        };
        // 每秒更新一次进度
        handler.postDelayed(progressRunnable, 1000);
    }

    private void scheduleStatusPoll() {
        // Only one status runnable is pending at a time, since a new one is posted only at start
        // and after a "1" answer.
        statusRunnable = new Runnable() {
            @Override
            public void run() {
                pollTaskStatus();
            }
        };
        // 2 秒后查询任务状态
        handler.postDelayed(statusRunnable, 2000);
    }

    private void updateProgress(int progress) {
        // The bar is null after unbinding. Callers reach this only while the view exists, through
        // the isAdded check or because the runnables were removed.
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Removing the runnables stops both loops. A status request already in flight still
        // answers, and its isAdded check drops it.
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(statusRunnable);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called on each closing path shown here: cancel, failed render and success.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }
}
