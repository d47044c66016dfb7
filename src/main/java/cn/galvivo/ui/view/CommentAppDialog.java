/*
 * Two-button dialog with no title bar, a title and an optional subtitle, built from a layout
 * resource. Its views are only looked up in onCreate, so the text and colour setters need the
 * dialog to have been created first. Clicks on either button go to the registered ButtonListener,
 * and the dialog then closes itself.
 */
package cn.galvivo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;

public class CommentAppDialog extends Dialog implements android.view.View.OnClickListener{

	private TextView titleView;
	private TextView subTitleView;
	private TextView leftButton;
	private TextView rightButton;
	private ButtonListener listener;

	public CommentAppDialog(Context context) {
		super(context);
		initWindow(context);
	}

	private void initWindow(Context context) {
		// Must run before any content is set, which is why it is called from the constructor
		// rather than from onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_app_dialog);

		titleView = (TextView) findViewById(R.id.title);
		subTitleView = (TextView) findViewById(R.id.sub_title);

		leftButton = (TextView)findViewById(R.id.left_btn);
		leftButton.setOnClickListener(this);
		rightButton = (TextView)findViewById(R.id.right_btn);
		rightButton.setOnClickListener(this);

		// Uses a transparent window background so only the inflated layout is visible.
		getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons route here. The listener may be null. dismiss() runs after every click,
		// including clicks on any other view that used this listener.
		if (v == leftButton) {
			if (listener != null) {
				listener.onLeftClick();
			}
		} else if (v == rightButton) {
			if (listener != null) {
				listener.onRightClick();
			}
		}
		dismiss();
	}

	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	public void setTitleText(String text) {
		titleView.setText(text);
	}
        public void setTitleColor(int color) {
                titleView.setTextColor(color);
        }

        /**
         * Besides setting the text, this makes the subtitle visible.
         */
        public void setSubTitleText(String text) {
                subTitleView.setText(text);
                subTitleView.setVisibility(View.VISIBLE);
        }

	public void setLeftText(String text) {
		leftButton.setText(text);
	}

	public void setRightText(String text) {
		rightButton.setText(text);
	}

        public void setRightTextColor(int color) {
                rightButton.setTextColor(color);
        }

	public interface ButtonListener {
		void onLeftClick();
		void onRightClick();
	}
}
