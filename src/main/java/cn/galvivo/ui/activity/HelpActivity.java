/*
 * Hosts a FeedBackFragment and keeps its comment box above the soft keyboard. onCreate passes the
 * optional path extra to the fragment, wires the top-bar button to the FAQ screen, and registers a
 * global layout listener on the decor view. The static start helpers build the intent and open it
 * either directly or in a new task.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.FAQActivity;
import cn.galvivo.ui.fragment.FeedBackFragment;

public class HelpActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private FeedBackFragment feedBackFragment;
    /**
     * Starts at -1 so that the first measured height, normally zero or more, differs from it and
     * is sent to the fragment.
     */
    private int lastKeyboardHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        String path = getIntent().getStringExtra("path");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        feedBackFragment = new FeedBackFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        feedBackFragment.setArguments(bundle);
        ft.add(R.id.container, feedBackFragment);
        // commitAllowingStateLoss lets the add proceed even if the activity state has already been
        // saved.
        ft.commitAllowingStateLoss();
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            FAQActivity.start(this,false);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The margin adjustment runs only while AppConfig.isPreview is true.
        if(!AppConfig.isPreview) {
            return;
        }
        Rect r = new Rect();

        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        // Keyboard height is the screen height minus the bottom of the visible frame; e.g. 1920
        // minus 1200 gives 720. The fragment is told only when the value changes, since global
        // layout fires often.
        int keyboardHeight = MyApplication.getScreenRect().height() - r.bottom;
        if (lastKeyboardHeight != keyboardHeight) {
            lastKeyboardHeight = keyboardHeight;
            feedBackFragment.setCommentBoxBottomMargin(lastKeyboardHeight);
        }
    }

    public static void start(Context context, boolean isNewTask) {
        // Same as startWithPath with a null path, so the fragment receives no path.
        startWithPath(context, null, isNewTask);
    }

    public static void startWithPath(Context context, String path, boolean isNeedNewTask) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("path", path);
        if (isNeedNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }
}
