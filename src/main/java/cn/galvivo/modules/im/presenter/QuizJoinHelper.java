/*
 * Gets the user into a quiz group in two steps. joinQuiz logs in through LoginPresenter behind a
 * progress dialog. Once login is ready, fetchQuizAndEnter requests the quiz info and opens either
 * the quiz screen or, if the quiz has ended, the ranking web page. Each step shows and dismisses
 * its own dialog, and failures appear as toasts.
 */
package cn.galvivo.modules.im.presenter;

import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.im.model.bean.QuizInfo;
import cn.galvivo.modules.im.ui.activity.QuizActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 帮助加入 quiz group.
 */
public class QuizJoinHelper {
	private Context context;

	public QuizJoinHelper(Context context){
		this.context = context;
	}

	//先登录，然后加入 quiz group.
	public void joinQuiz(final String groupId, final boolean isEnterFromAvchat){
		final LoadingDialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.join_quiz_group));
		LoginPresenter loginPresenter = new LoginPresenter(context, new LiveEventListener() {
			@Override
			public void onReady() {
				AppUtil.safeDismiss(progressDialog);
				fetchQuizAndEnter(groupId, isEnterFromAvchat);
			}

			@Override
			public void onResult(boolean failed, String message) {
				AppUtil.safeDismiss(progressDialog);
                // onResult only reports failures, since success is handled in onReady; an empty
                // message falls back to the generic join-failure text.
                if (!failed) return;
				String tip = message;
				if (!EmptyCheckUtil.hasText(tip)){
					tip = MyApplication.getResString(R.string.join_quiz_fail);
				}
				ToastUtil.showToast(context, tip);
			}
		});
		loginPresenter.login();
	}

	private void fetchQuizAndEnter(final String groupId, final boolean isEnterFromAvchat){
		final LoadingDialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.join_quiz_group));
		Call<QuizInfo> call = RetrofitManager.getInstance().getApi().getQuizInfo(groupId);
		call.enqueue(new Callback<QuizInfo>() {
			@Override
			public void onResponse(Call<QuizInfo> call, Response<QuizInfo> response) {
				AppUtil.safeDismiss(progressDialog);
				// A response without a body dismisses the dialog and does nothing else, with no
				// toast.
				if (response.body() == null) return;

				QuizInfo quizInfo = response.body();
				// A non-empty error_msg from the server takes priority over the quiz state and is
				// shown as it is.
				if (EmptyCheckUtil.hasText(quizInfo.error_msg)){
					ToastUtil.showToast(context, quizInfo.error_msg);
					return;
				}

				// quiz_end picks the destination, and isEnterFromAvchat is passed on to either
				// screen.
				if (!quizInfo.quiz_end){
					QuizActivity.startQuizActivity(context, groupId, quizInfo, isEnterFromAvchat);
				}
				else {
					H5Activity.startWithOptions(context, quizInfo.quiz_rank_url, true, isEnterFromAvchat);
				}
			}

			@Override
			public void onFailure(Call<QuizInfo> call, Throwable t) {
				AppUtil.safeDismiss(progressDialog);
				ToastUtil.showToast(context, MyApplication.getResString(R.string.join_quiz_fail));
			}
		});
	}
}
