/*
 * Shows help content by placing a HelpFragment into its container on creation; start opens the
 * screen either normally or in a new task.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.ui.fragment.HelpFragment;

/**
 *  常见问题
 */
public class FAQActivity extends BaseActivity{
	private HelpFragment helpFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
		helpFragment = new HelpFragment();
		beginTransaction.add(R.id.container, helpFragment);
		// Commits even if the activity state was already saved, where a plain commit would throw.
		beginTransaction.commitAllowingStateLoss();
	}

	public static void start(Context context, boolean isFromWindow) {
		Intent intent = new Intent(context, FAQActivity.class);
		// Launches through PushHelper.openInNewTask when isFromWindow is true.
		if(isFromWindow) {
			PushHelper.openInNewTask(context, intent);
		} else {
			context.startActivity(intent);
		}
	}
}
