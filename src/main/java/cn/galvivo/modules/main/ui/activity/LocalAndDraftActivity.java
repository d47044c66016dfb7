/*
 * Shows a MyLocalFragment that lists local items, or drafts under a draft title when the is_draft
 * extra is true. The fragment is created once in onCreate and reloads its cloud state on every
 * resume and new intent. The top-bar right button opens NewRubbishActivity for a result, and an OK
 * result reloads the fragment's data. OK results for two other request codes are forwarded to the
 * fragment.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.main.ui.fragment.MyLocalFragment;
import cn.galvivo.ui.activity.NewRubbishActivity;
import cn.galvivo.ui.view.TopBar;

public class LocalAndDraftActivity extends BaseActivity implements View.OnClickListener {
    private MyLocalFragment localFragment;

    public static void start(Context ctx, boolean isDraft) {
        // Starts in the current task.
        start(ctx, isDraft, false);
    }

    public static void start(Context ctx, boolean isDraft, boolean newTask) {
        Intent intent = new Intent(ctx, LocalAndDraftActivity.class);
        intent.putExtra("is_draft", isDraft);
        if (newTask) {
            PushHelper.openInNewTask(ctx, intent);
        } else {
            ctx.startActivity(intent);
        }
    }

    public static void startForResult(Activity activity, int requestCode) {
        // Sets no is_draft extra, so the screen opens in local mode.
        activity.startActivityForResult(new Intent(activity, LocalAndDraftActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_and_draft);
        TopBar topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        boolean isDraft = getIntent().getBooleanExtra("is_draft", false);
        if (isDraft) {
            topBar.setTitle("草稿箱");
        }
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        localFragment = MyLocalFragment.newInstance(isDraft);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, localFragment);
        localFragment.setUserVisibleHint(true);
        // commitAllowingStateLoss commits without throwing even if the activity state has already
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the new intent, but is_draft is not read again, so the title
        // and fragment stay as created.
        setIntent(intent);
        localFragment.loadCloudState(false);
    }

    @Override
    protected void onResume() {
        // Clears the shared createdVideo before every resume.
        MediaSingleInstance.INSTANCE.createdVideo = null;
        super.onResume();
        localFragment.loadCloudState(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // Request code 1060 matches the reload branch in onActivityResult.
            startActivityForResult(new Intent(this, NewRubbishActivity.class), 1060);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on: 1060 reloads the fragment's data, and 1041 and 1004
        // are passed to the fragment's onActivityResult unchanged.
        if (requestCode == 1060 && resultCode == RESULT_OK) {
            localFragment.loadData(null, false, true);
        } else if (requestCode == 1041 && resultCode == RESULT_OK) {
            localFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {
            localFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
