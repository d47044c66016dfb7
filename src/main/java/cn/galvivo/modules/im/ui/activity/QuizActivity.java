/*
 * Shows a group quiz screen built from the quiz id and QuizInfo in the launching Intent, with a
 * QuizChatView for the group chat and the quiz content and end time above it. The join button
 * either opens the keyboard for answering or, once the quiz has ended, opens the ranking page.
 * Answers typed in the chat view come back through the AnswerCallback and are posted with
 * submitQuizAnswer; a successful answer opens a QuizShareDialog. Two global-layout listeners read
 * the visible window frame: one tracks the keyboard to scroll the chat, and the other, only in
 * preview config, moves the input panel by the keyboard height. On destroy the view is released
 * and a leaveQuiz request is sent, with its result ignored.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.model.bean.QuizAnswer;
import cn.galvivo.modules.im.model.bean.QuizAnswerResponse;
import cn.galvivo.modules.im.model.bean.QuizInfo;
import cn.galvivo.modules.im.ui.views.QuizChatView;
import cn.galvivo.modules.im.ui.views.QuizShareDialog;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, QuizChatView.AnswerCallback {

    private QuizChatView quizView;
    /**
     * True while the content-view listener judges the soft keyboard open; it flips only when the
     * height crosses 300, so the scroll-to-bottom runs once per opening, not on every layout pass.
     */
    private boolean keyboardShown;
    private RelativeLayout containerLayout;
    private TextView timeStateText, contentText, joinButton;
    private String quizId, groupId;
    private QuizInfo quizInfo;
    /**
     * answering drops repeat submits while a request is in flight; answerEnded decides what the
     * join button opens.
     */
    private boolean answering = false, answerEnded = false;
    /**
     * Starts at -1 so the first preview layout pass always differs and pushes a margin to the
     * input panel.
     */
    private int lastKeyboardHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // The quizInfo extra is required: its group id is read immediately and passed to the chat
        // view.
        quizId = getIntent().getStringExtra("quizId");
        quizInfo = (QuizInfo) getIntent().getSerializableExtra("quizInfo");
        groupId = quizInfo.tim_group_id;

        if(quizInfo.quiz_info == null)
            finish();

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        initViews();

        bindQuizContent();

        registerKeyboardListener();

        // This listener is the activity's own onGlobalLayout, which does nothing unless
        // AppConfig.isPreview is set.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void initViews() {
        containerLayout = (RelativeLayout) findViewById(R.id.cardview_container);
        timeStateText = (TextView) findViewById(R.id.tv_time_state);
        contentText = (TextView) findViewById(R.id.tv_content);
        joinButton = (TextView) findViewById(R.id.tv_join);
        joinButton.setOnClickListener(this);

        // The chat view is created in code for the quiz's group and reports submitted text and
        // quiz end back here through setAnswerInterface.
        quizView = new QuizChatView(this, groupId, "Group");
        quizView.setAnswerInterface(this);
        containerLayout.addView(quizView);
        // The initial button mode comes from answer_end in the Intent; onQuizEnded can later
        // switch it to the ended mode.
        setJoinButtonState(quizInfo.answer_end);
    }

    private void setJoinButtonState(boolean isEnd) {
        // The flag and the label are set together so onClick always acts the way the button text
        // says.
        answerEnded = isEnd;
        if (isEnd)
            joinButton.setText("查看本期竞猜排行榜");
        else
            joinButton.setText("输入答案参与竞猜");

    }

    private void bindQuizContent() {
        if(quizInfo == null || quizInfo.quiz_info == null)
            return;

        // An empty content string leaves the layout's default text in place.
        if(EmptyCheckUtil.hasText(quizInfo.quiz_info.content))
            contentText.setText(quizInfo.quiz_info.content);

        timeStateText.setText(quizInfo.quiz_info.end_time);
    }

    private void registerKeyboardListener() {
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getHeight();
                // Keyboard height is the content view height minus the visible frame height; e.g.
                // height 1920 with frame top 0 and bottom 1120 gives 800, above 300, so the
                // keyboard counts as shown.
                int keypadHeight = screenHeight -(r.bottom - r.top);

                if (keyboardShown) {
                    if (keypadHeight < 300) {
                        // app keyboard has hidden
                        keyboardShown = false;
                    }
                } else {
                    if (keypadHeight > 300) {
                        // app keyboard is shown
                        keyboardShown = true;
                        // On opening, the chat scrolls to its last message and the quiz tip is
                        // turned off.
                        if (quizView != null) {
                            quizView.scrollToBottom();
                            quizView.setQuizTipState(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (quizView != null) {
            quizView.onShown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (quizView != null) {
            quizView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (quizView != null) {
            quizView.onPause();
            quizView.release();
        }
        // Leaving the quiz is reported when the activity is destroyed, and skipped when there is
        // no quiz id.
        exitQuiz();
    }

    public static void startQuizActivity(Context context, String quizId, QuizInfo quizInfo, boolean newTask) {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra("quizId", quizId);
        intent.putExtra("quizInfo", quizInfo);

        // A new task goes through PushHelper; otherwise the caller's context starts the activity
        // directly.
        if(newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private void exitQuiz() {
        if(!EmptyCheckUtil.hasText(quizId))
            return;

        // Both callbacks are empty, so success and failure of the leave request are both silent.
        RetrofitManager.getInstance().getApi().leaveQuiz(quizId).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {}

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {}
        });
    }

    // 参与竞猜接口
    @Override
    public void onTextSubmitted(String answerValue) {
        if (answering)
            return;

        if(!EmptyCheckUtil.hasText(quizId))
            return;
        // Set before the asynchronous call and cleared in both callbacks, so only one answer
        // request is in flight at a time.
        answering = true;
        QuizAnswer answer = new QuizAnswer();
        answer.answer = answerValue;
        RetrofitManager.getInstance().getApi().submitQuizAnswer(quizId, answer).enqueue(new Callback<BaseResponse<QuizAnswerResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<QuizAnswerResponse>> call, Response<BaseResponse<QuizAnswerResponse>> response) {
                answering = false;
                // A null body returns before refreshQuizView, so the typed answer stays in the
                // input.
                if (response.body() == null)
                    return;
                QuizAnswerResponse quizAnswerResponse = response.body().data;
                if (response.body().state == 200) {
                    // 答题成功弹框
                    if (quizAnswerResponse != null) {
                        // Sets rec_red_pac on the local quizInfo before the result dialog opens.
                        quizInfo.quiz_info.rec_red_pac = true;
                        showAnswerResult(quizAnswerResponse);
                    }
                } else {
                    if (quizAnswerResponse != null) {
                        if (EmptyCheckUtil.hasText(quizAnswerResponse.error_msg)) {
                            // A non-200 state shows the server's error_msg as a toast when it has
                            // text; otherwise nothing is shown.
                            ToastUtil.showToast(QuizActivity.this, quizAnswerResponse.error_msg);
                        }
                    }
                }
                // The input is cleared after any response with a body, successful or not.
                refreshQuizView();
            }

            @Override
            public void onFailure(Call<BaseResponse<QuizAnswerResponse>> call, Throwable t) {
                answering = false;
            }
        });
    }

    @Override
    public void onQuizEnded() {
        setJoinButtonState(true);
    }

    private void showAnswerResult(QuizAnswerResponse answer) {
        // The response can arrive after the user has left; showing a dialog on a finishing or
        // destroyed activity's window can throw.
        if (isFinishing() || isDestroyed())
            return;
        QuizShareDialog dialog = new QuizShareDialog(this);
        dialog.show();
        // The answer is handed to the dialog after show().
        dialog.setAnswer(answer, quizId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (quizView != null) {
            quizView.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshQuizView() {
        if (quizView != null) {
            quizView.clearInput();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.topBarRightBtn:
                // 竞猜历史记录按钮
                H5Activity.startWithOptions(this, quizInfo.history_url, true, false);
                break;
            case R.id.tv_join:
                // Once the quiz has ended the button opens the ranking page; before that it opens
                // the chat view's keyboard.
                if (answerEnded)
                    H5Activity.startWithOptions(this, quizInfo.quiz_rank_url, true, false);
                else
                    quizView.showKeyboard(); //弹出键盘
                break;
        }
    }

    @Override
    public void onGlobalLayout() {
        if(!AppConfig.isPreview)
            return;

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // softHeight is screen height minus the visible frame's bottom; e.g. screen 1920 and
        // bottom 1120 give 800, and with the keyboard hidden bottom is 1920, giving 0.
        int softHeight = MyApplication.getScreenRect().height() - rect.bottom;
        // The input panel is updated only when the height changes, not on every layout pass.
        if(lastKeyboardHeight != softHeight){
            lastKeyboardHeight = softHeight;
            quizView.setInputPanelBottomMargin(lastKeyboardHeight);
        }
    }
}
