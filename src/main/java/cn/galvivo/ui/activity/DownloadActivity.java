/*
 * Dialog-style screen that makes sure each Normal item is present locally. It downloads the config
 * files and then the resource files through DownloadManager2 and shows progress in a circular
 * view. downloadAll blocks while it polls and sleeps, so it has to run off the main thread. It
 * posts Messages to DownloadHandler, which calls this activity's StatusListener methods on the
 * main thread where the handler was created. The running flag, reported by isCancelled, stays true
 * until back is pressed; once it is false, both the download loop and the handler stop acting.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.NormalFileChecker;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.ui.view.CircleProgressView;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.animation.StatusListener;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class DownloadActivity extends DialogActivity
implements StatusListener {
	/**
	 * Key of the batch currently downloading, used by cancelDownload.
	 */
	protected String taskKey;
	private DownloadHandler messageHandler;
	/**
	 * True while active. isCancelled returns this value, so true means keep going.
	 */
	private boolean running = true;
	private CircleProgressView progressView;
	private TextView loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drama_download);

		messageHandler = new DownloadHandler(this);

		progressView = (CircleProgressView) findViewById(R.id.loading);
		loadingText = (TextView) findViewById(R.id.loading_text);
	}

	/**
	 * Stops at the first item that fails or is cancelled. Message 1 (finish) is posted only when
	 * every item succeeds.
	 */
	protected boolean downloadAll(List<Normal> list) {
		for(int i=0; i<list.size(); i++) {
			if(!downloadOne(list.get(i), i, list.size())) {
				return false;
			}
		}

		postMessage(1, null, null);
		return true;
	}

	private boolean downloadOne(Normal normal, int index, int total) {
		ResourceCheckResult result = new ResourceCheckResult();
		// The check writes its outcome into result, and its code decides the next step.
		NormalFileChecker.getInstance().checkNormal(normal, result);
		if(!isCancelled()) return false;

		int code = result.getCode();
		if (code == -1) {
			postMessage(-1, MyApplication.getResString(R.string.download_result_fail), null);
			return false;

		} else if (code == 3) {
			postMessage(4, MyApplication.getResString(R.string.download_conf), null);
			taskKey = DownloadManager2.getInstance().startBatch(result.getFiles());
			if(waitForTask(4, taskKey, index, total)) {
				return downloadOne(normal, index, total);
			} else {
				postMessage(-1, MyApplication.getResString(R.string.download_result_failing_conf), null);
				return false;
			}

		} 
		else if (code == 4) {
			postMessage(5, MyApplication.getResString(R.string.download_resource), null);
			taskKey = DownloadManager2.getInstance().startBatch(result.getFiles());
			if(waitForTask(5, taskKey, index, total)) {
				return downloadOne(normal, index, total);
			} else {
				postMessage(-1, MyApplication.getResString(R.string.download_result_fail_res), null);
				return false;
			}

		} else if (code == 1) {
			return true;

		} else {
			postMessage(-1, MyApplication.getResString(R.string.download_failed), null);
			return false;
		}
	}

	/**
	 * arg1 is left at 0 when null.
	 */
	private void postMessage(int what, Object obj, Integer arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		if(arg1 != null) {
			msg.arg1 = arg1.intValue();
		}
		messageHandler.sendMessage(msg);
	}

	private boolean waitForTask(int status, String taskKey, int current, int total) {
		while(true) {
			if(DownloadManager2.getInstance().isFailed(taskKey)) {
				return false;
			}
			if(DownloadManager2.getInstance().isAllFinished(taskKey)) {
				return true;
			}
			if(DownloadManager2.getInstance().isCancelled(taskKey)) {
				return false;
			}

			// post message
			Double overall = (current * 1.0 / total);
			Double progress = DownloadManager2.getInstance().getProgress(taskKey);
			if(status == 4) {
				progress = progress * 0.1;
			} else if(status == 5) {
				progress = 0.1 + progress * 0.9;
			}
			progress = (overall + progress / total) * 100;
			postMessage(2, status, progress.intValue());

			try {
				// Polls every 200 ms. An interrupt is printed and polling continues.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isCancelled() {
		return running;
	}

	@Override
	public void onBackPressed() {
		cancelDownload();
	}

	private void cancelDownload() {
		// Clearing running first makes the polling loop's caller and the handler stop acting
		// before the batch is cancelled.
		running = false;
		DownloadManager2.getInstance().cancel(taskKey);
		finish();
	}

	static class DownloadHandler extends Handler {
		private WeakReference<StatusListener> activityRef;
		private StatusListener callback;

		DownloadHandler(StatusListener activity) {
			activityRef = new WeakReference<>(activity);
			callback = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after a cancel are dropped.
			if(!callback.isCancelled()) return;

			// Message codes: 1 finish, 2 progress in arg1, -1 warning (toast and close), 3 error
			// text, 4 and 5 status text.
			switch(msg.what) {
			case 1:
				callback.onFinish();
				break;
			case 2:
				callback.setProgress(msg.arg1);
				break;
			case -1:
				callback.onWarning(msg.obj.toString());
				break;
			case 3:
				callback.onError(msg.obj.toString());
				break;
			case 4:
				callback.onSuccess(msg.obj.toString());
				break;
			case 5:
				callback.onInfo(msg.obj.toString());
				break;
			}
		}
	}

	@Override
	public void setProgress(Integer progress) {
		progressView.setProgress(progress);
	}

	@Override
	public void onFinish() {

	}

	@Override
	public void onWarning(String text) {
		ToastUtil.showToast(this, text);
		finish();
	}

	@Override
	public void onError(String text) {
		loadingText.setText(text);
	}

	@Override
	public void onSuccess(String text) {
		loadingText.setText(text);
	}

	@Override
	public void onInfo(String text) {
		loadingText.setText(text);
	}
}
