/*
 * Hosts a two-page ViewPager, with recommended materials on page 0 and favourites on page 1, and
 * keeps the tab strip in step whether the user taps a tab or swipes. Delete mode applies only to
 * the favourites page: its two buttons switch the favourites fragment in and out of delete mode,
 * and moving to page 0 hides both. Materials chosen elsewhere arrive as MaterialAddEvent posts on
 * the EventBus and collect in selectedNormals, which onBackPressed hands to
 * ActivityDispatchManager. The static pickMode is set by launchForResult and reset to 0 in
 * onDestroy.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.MaterialAddEvent;
import cn.galvivo.bean.eventbus.MaterialFavEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaterialActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Static, so its value outlives any single instance until onDestroy resets it.
     */
    public static int pickMode = 0;

    private TextView recommendTab;
    private TextView favTab;
    private View recommendLine;
    private View favLine;
    private View deleteModeBtn;
    private View cancelDeleteBtn;

    private ViewPager viewPager;
    /**
     * Starts at 0, so the recommended page shows first.
     */
    private int currentTab;
    private MaterialFragment favFragment;
    private MaterialRecommendFragment recommendFragment;
    private List<BaseFragment> fragments;
    private List<Normal> selectedNormals;
    /**
     * Limit on selectedNormals; 0, the default when no "max" extra is given, means no limit.
     */
    private int maxCount = 0;

    public static void start(Context activity, String actCode, int maxCount, boolean animate) {
        Intent intent = new Intent(activity, MaterialActivity.class);
        intent.putExtra("max", maxCount);
        intent.putExtra(actCodeExtra, actCode);
        PushHelper.startActivity(activity, intent, animate);
    }

    /**
     * Passes no "max" extra, so maxCount stays 0 and selection is unlimited; the caller's
     * onActivityResult sees request code 3927.
     */
    public static void launchForResult(Activity activity) {
        pickMode = 1;

        Intent intent = new Intent(activity, MaterialActivity.class);
        activity.startActivityForResult(intent, 3927);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material2);

        maxCount = getIntent().getIntExtra("max", 0);

        deleteModeBtn = findViewById(R.id.delete_mode_btn);
        deleteModeBtn.setOnClickListener(this);
        cancelDeleteBtn = findViewById(R.id.cancel_delete_mode_btn);
        cancelDeleteBtn.setOnClickListener(this);

        findViewById(com.moxin.caipai.R.id.img_back).setOnClickListener(this);
        recommendTab = (TextView) findViewById(R.id.tv_recommend);
        recommendTab.setOnClickListener(this);
        favTab = (TextView) findViewById(R.id.tv_fav);
        favTab.setOnClickListener(this);
        recommendLine = findViewById(R.id.line_recommend);
        favLine = findViewById(R.id.line_fav);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        fragments = new ArrayList<>();
        recommendFragment = new MaterialRecommendFragment();
        fragments.add(recommendFragment);
        favFragment = MaterialFragment.newInstance(false, null, true, false);
        fragments.add(favFragment);
        // The fragment order fixes the page index (0 recommended, 1 favourites), which currentTab
        // and selectTab rely on.
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        updateTabs();

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Exactly one of the two buttons is made visible, and the favourites fragment is switched and
     * then reloaded with refresh(true).
     */
    private void setDeleteMode(boolean deleteMode) {
        if (deleteModeBtn != null) {
            if (deleteMode) {
                deleteModeBtn.setVisibility(View.GONE);
            } else {
                deleteModeBtn.setVisibility(View.VISIBLE);
            }
        }
        if (cancelDeleteBtn != null) {
            if (deleteMode) {
                cancelDeleteBtn.setVisibility(View.VISIBLE);
            } else {
                cancelDeleteBtn.setVisibility(View.GONE);
            }
        }
        if (favFragment != null) {
            favFragment.setDeleteMode(deleteMode);
            favFragment.refresh(true);
        }
    }

    /**
     * Used for the recommended page, which has no delete mode.
     */
    private void hideDeleteButtons() {
        if (deleteModeBtn != null) {
            deleteModeBtn.setVisibility(View.GONE);
        }
        if (cancelDeleteBtn != null) {
            cancelDeleteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.img_back:
                onBackPressed();
                break;
            case R.id.tv_recommend:
                selectTab(0);
                break;
            case R.id.tv_fav:
                selectTab(1);
                break;
            case R.id.delete_mode_btn:
                setDeleteMode(true);
                break;
            case R.id.cancel_delete_mode_btn:
                setDeleteMode(false);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swiping syncs the tab strip and, like tab taps, the delete buttons.
        selectTab(position);
    }

    private void selectTab(int tab) {
        // currentTab must be set before updateTabs: updateTabs calls setCurrentItem, which can
        // report onPageSelected back here, and the now-equal tab returns at once instead of
        // recursing.
        if (currentTab != tab) {
            currentTab = tab;
            updateTabs();
            if (tab == 0) {
                hideDeleteButtons();
            } else {
                // Moving to the favourites page always starts outside delete mode, with only the
                // delete button shown.
                setDeleteMode(false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void updateTabs() {
        // When the index matches the current page, the pager does not move.
        viewPager.setCurrentItem(currentTab);

        recommendTab.setSelected(currentTab == 0);
        favTab.setSelected(currentTab == 1);

        recommendLine.setVisibility(currentTab == 0 ? View.VISIBLE : View.GONE);
        favLine.setVisibility(currentTab == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Selections are handed over only if there are any; the screen finishes either way.
        if (CollectionUtil.isNotEmpty(selectedNormals)) {
            ActivityDispatchManager.INS.done(this, selectedNormals);
        }
        finish();
    }

    public void openCat(MaterialBeanResponse.MaterialCat materialCat) {
        // The visible hint of the page behind is cleared before the category screen opens.
        BaseFragment baseFragment = fragments.get(currentTab);
        baseFragment.setUserVisibleHint(false);

        MaterialCatActivity.start(activity, materialCat, false);
    }

    public void openSearch() {
        BaseFragment baseFragment = fragments.get(currentTab);
        baseFragment.setUserVisibleHint(false);

        MaterialSearchActivity.start(activity, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MaterialAddEvent event) {
        addSelection(event.conf);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MaterialFavEvent event) {
        if (favFragment != null) {
            favFragment.refresh(true);
        }
    }

    public void addSelection(Conf conf) {
        if (selectedNormals == null) {
            selectedNormals = new ArrayList<>();
        }
        // For example, with maxCount 3 and three materials already chosen, a fourth is refused
        // with a toast and not added.
        if (maxCount > 0 && selectedNormals.size() >= maxCount) {
            ToastUtil.showToast(activity, "最多能选择1个素材哦！");
            return;
        }
        // A null conf still goes through the limit check but adds nothing; a non-null conf must be
        // a Normal, or the cast throws.
        if (conf != null) {
            selectedNormals.add((Normal) conf);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Resetting here ends pick mode, so a later start call does not inherit it.
        MaterialActivity.pickMode = 0;
    }
}
