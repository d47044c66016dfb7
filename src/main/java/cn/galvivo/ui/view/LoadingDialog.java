/*
 * Abstract base for full-screen loading dialogs: subclasses supply the layout and handle progress
 * updates, and this class binds an optional message view and centres the window. Cancelling is off
 * by default. setCancelOnTouchOutside turns on cancel for touches outside the window and for the
 * back key, while a cancel listener, if set, takes over the back key completely.
 */
package cn.galvivo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.Callbacks;

public abstract class LoadingDialog extends Dialog {
	protected View progressView;
	private TextView messageView;

	private boolean cancelOnTouchOutside = false;
	private boolean touchCancelEnabled = false;

	private Context context;

	public LoadingDialog(Context context, int theme, String message) {
		super(context, theme);
		this.context = context;
		// getLayoutId is called from the constructor, so subclass implementations must not depend
		// on their own fields being set yet.
		setContentView(getLayoutId());
		getWindow().getAttributes().gravity = Gravity.CENTER;
		progressView = findViewById(R.id.progress_view);
		messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// The message view is optional in subclass layouts; if it is missing, the message is
		// dropped.
		if(messageView != null) {
			messageView.setText(message);
		}
	}

	public LoadingDialog(Context context, String message) {
		this(context, R.style.CustomProgressDialog, message);
		// This constructor uses the shared progress style and turns off the platform's own
		// back-key and outside-touch cancel, leaving both to the logic in this class.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	protected abstract int getLayoutId();

	public abstract void setProgress(int progress);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both flags are always set together by setCancelOnTouchOutside, so both checks pass only
		// after it is called with true.
		if (!cancelOnTouchOutside) {
			return false;
		}
		if (!touchCancelEnabled) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(event)) {
			cancel();
			return true;
		}
		return false;
	}

	private boolean isTouchOutside(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decorView = getWindow().getDecorView();
		// Treats a touch as outside only past the window touch slop. For example, with slop 16 and
		// a 600-wide decor view, x = 617 cancels but x = 610 does not.
		return (x < -slop)
				|| (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	private Callbacks.ResultCallback cancelListener;

	@Override
	public void onBackPressed() {
		// A set cancel listener replaces cancel(); with neither it nor outside-cancel enabled, the
		// back key leaves the dialog open.
		if (cancelListener != null) {
			cancelListener.onResult();
		} else if(cancelOnTouchOutside) {
			cancel();
		}
	}

	public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
		this.cancelOnTouchOutside = cancelOnTouchOutside;
		this.touchCancelEnabled = cancelOnTouchOutside;
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public String getMessage() {
		return messageView != null ? (String) messageView.getText() : null;
	}

	public void setCancelListener(Callbacks.ResultCallback listener) {
		this.cancelListener = listener;
	}
}
