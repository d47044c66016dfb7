/*
 * Shows one user's groups and posts as two tabs, MyGroupFragment and MyPostFragment, sharing one
 * container and switched by show and hide. Each fragment is added once under the tag "group" or
 * "post". After recreation, the fragments are taken back from the fragment manager instead of
 * being added again. Both are hidden and then tab 0 is shown. TabSelectView reports taps through
 * onResult with the tab index, and the static launch helpers build the starting Intent.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.fragment.MyGroupFragment;
import cn.galvivo.ui.fragment.MyPostFragment;
import cn.galvivo.ui.view.TabSelectView;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class PostAndGroupActivity extends BaseActivity implements View.OnClickListener,ResultCallback {

    private ImageView backButton;
    private TabSelectView tabView;
    private MyGroupFragment groupFragment;
    public Integer userId;
    private MyPostFragment postFragment;
    public boolean shareMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postandgroup);
        shareMode = getIntent().getBooleanExtra("share",false);
        userId = getIntent().getIntExtra("user_id",0);
        // A missing user_id extra reads as 0, and the screen closes before any view or fragment is
        // set up.
        if(userId==0) {
            finish();
            return;
        }
        backButton = (ImageView) findViewById(R.id.iv_back);
        tabView = (TabSelectView) findViewById(R.id.tsv_tab);
        tabView.setTabClickListener(this);
        // Title order must match the indexes used in showTab: index 0 shows the group fragment and
        // index 1 shows the post fragment.
        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.group));
        titleList.add(getString(R.string.juzu));
        tabView.setTitles(titleList);
        backButton.setOnClickListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a configuration change, the fragment manager restores the tagged fragments;
        // looking them up by tag keeps a second copy from being added to the container.
        groupFragment = (MyGroupFragment) getSupportFragmentManager().findFragmentByTag("group");
        postFragment = (MyPostFragment) getSupportFragmentManager().findFragmentByTag("post");

        if (groupFragment == null) {
            groupFragment = MyGroupFragment.newInstance(userId,shareMode);
            transaction.add(R.id.fl_fragment_container, groupFragment, "group");
        }
        if (postFragment == null) {
            postFragment = MyPostFragment.newInstance(userId,shareMode);
            transaction.add(R.id.fl_fragment_container, postFragment, "post");
        }

        transaction.hide(groupFragment);
        transaction.hide(postFragment);
        transaction.commitAllowingStateLoss();
        showTab(0);
    }

    /**
     * Never uses the share mode; addTask decides whether PushHelper opens the screen in a new
     * task.
     */
    public static void launch(Context context, Integer userId, boolean addTask) {
        launchWithTask(context,false,userId,addTask);
    }
    /**
     * Always starts the screen in the caller's task.
     */
    public static void launchShared(Context context,boolean share,Integer userId) {
        launchWithTask(context,share,userId,false);
    }
    
    /**
     * With addTask set, the Intent is handed to PushHelper.openInNewTask; otherwise the context
     * starts it directly.
     */
    public static void launchWithTask(Context context,boolean share,Integer userId, boolean addTask) {
        Intent intent = new Intent(context, PostAndGroupActivity.class);
        intent.putExtra("share", share);
        intent.putExtra("user_id", userId);
        if(addTask)
            PushHelper.openInNewTask(context,intent);
        else
            context.startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onResult(Object... params) {
        // The first parameter must be the tab index as an Integer; a null is ignored.
        if (params[0] == null) {
            return;
        }
        int index = (Integer) params[0];
        showTab(index);
    }

    /**
     * Shows one fragment, hides the other, and sets each fragment's user-visible hint to match.
     * Any index other than 0 or 1 commits an empty transaction and changes nothing.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (index == 0) {
            transaction.show(groupFragment);
            transaction.hide(postFragment);
            groupFragment.setUserVisibleHint(true);
            postFragment.setUserVisibleHint(false);
        } else if (index == 1) {
            transaction.hide(groupFragment);
            transaction.show(postFragment);
            groupFragment.setUserVisibleHint(false);
            postFragment.setUserVisibleHint(true);
            userId.equals(ServerApi.getCurrentUserId());
        }
        transaction.commitAllowingStateLoss();
    }
}
