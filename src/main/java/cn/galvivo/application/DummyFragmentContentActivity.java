/*
 * Hosts an arbitrary fragment in a generic screen with an optional title bar. launchWithFragment
 * stores the fragment in a static field and starts this activity through PushHelper, passing only
 * the title as an intent extra. onCreate then reads the static field, so the launch and the
 * creation share that state rather than the intent.
 */
package cn.galvivo.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import cn.galvivo.R;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.ui.view.TopBar;

public class DummyFragmentContentActivity extends BaseActivity {
    /**
     * Holds the fragment from the latest launch; it is not cleared after use, so each launch
     * overwrites it.
     */
    protected static Fragment pendingFragment;

    private String title;

    public static void launchWithFragment(Context context, Fragment fragment, String title) {
        Intent intent = new Intent(context, DummyFragmentContentActivity.class);
        pendingFragment = fragment;
        intent.putExtra("title", title);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_fragment_content);
        Fragment fragment = pendingFragment;

        // With no pending fragment, the screen keeps the bare layout and skips title setup.
        if (null == fragment) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            title = extras.getString("title");
        }

        // The top bar id is taken from a different package's R class than the rest of this layout.
        TopBar topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_view, fragment);
        // Commits even if the activity's state was already saved, accepting that the transaction
        // can be lost.
        transaction.commitAllowingStateLoss();

        // A missing title hides the bar entirely instead of showing it blank.
        if (null == title) {
            topBar.setVisibility(View.GONE);
        } else {
            topBar.setTitle(title);
        }
        // Marks the hosted fragment as visible for fragments that gate loading on
        // setUserVisibleHint.
        fragment.setUserVisibleHint(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
