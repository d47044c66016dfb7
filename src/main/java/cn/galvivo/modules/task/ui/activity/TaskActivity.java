/*
 * Opens a task screen whose layout depends on a server call. onCreate binds the views and the back
 * button, then checkIsNew asks whether the user is new. A successful reply with data true builds
 * two tabs, new-user tasks and daily tasks, in a ViewPager driven by a MagicIndicator. A reply
 * with data false hides those views and adds a single DailyTaskFragment into content_frame under
 * the title. Until a successful reply arrives, none of the task content is set up.
 */
package cn.galvivo.modules.task.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.task.ui.fragment.DailyTaskFragment;
import cn.galvivo.modules.task.ui.fragment.NewUserTaskFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 任务大厅
 */
public class TaskActivity extends BaseActivity {

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private TextView titleText;

    private ArrayList<String> tabTitles;

    private ImageView backButton;

    /**
     * A null or non-Activity context is replaced with the top activity from ActManager, so the
     * start always comes from an Activity context and no new-task flag is needed.
     */
    public static void start(Context context) {
        if (context == null || (context instanceof Activity == false)) {
            context = ActManager.INS.getTopActivity().get();
        }
        context.startActivity(new Intent(context, TaskActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        titleText = (TextView) findViewById(R.id.tv_title);
        // The back button's id comes from com.moxin.caipai.R, not the R class used for the other
        // views.
        backButton = (ImageView) findViewById(com.moxin.caipai.R.id.img_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        checkIsNew();
    }

    private void checkIsNew(){
        // The progress dialog is dismissed in both callbacks, so it closes on success, server
        // error and network failure alike.
        Dialog progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.loading));
        RetrofitManager.getInstance().getApi()
                .isNewUser().enqueue(new Callback<BaseResponse<IsNewResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<IsNewResponse>> call,
                                   Response<BaseResponse<IsNewResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                // Only a body with state 200 updates the layout; any other body shows its msg if
                // it has text, and a null body or onFailure shows nothing.
                if(response.body() != null && response.body().state == 200){
                    updateTaskLayout(response.body().data.isData());
                }else{
                    if(response.body() != null && EmptyCheckUtil.hasText(response.body().msg)){
                        ToastUtil.showToast(activity, response.body().msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<IsNewResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    /**
     * isNew picks between the tabbed pager and the single daily-task fragment, and sets the unused
     * views to GONE.
     */
    private void updateTaskLayout(boolean isNew){

        if(isNew){
            titleText.setVisibility(View.GONE);
            magicIndicator.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            setupTabs();
        }else{
            magicIndicator.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            //显示每日任务
            DailyTaskFragment fragment = DailyTaskFragment.newInstance();
            // commitAllowingStateLoss avoids the exception a plain commit throws when the reply
            // arrives after the activity has saved its state, at the cost of losing the
            // transaction on restore.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame,fragment)
                    .commitAllowingStateLoss();
            // Set by hand because no pager adapter is present to set this fragment's visible hint.
            fragment.setUserVisibleHint(true);
        }
    }

    private void setupTabs(){

        CommonNavigator commonNavigator = new CommonNavigator(this);

        // Title order must match fragmentList below: index 0 is the new-user tab and index 1 the
        // daily tab, and each title click moves the pager to the same index.
        tabTitles = new ArrayList<>();
        tabTitles.add("新手任务");
        tabTitles.add("每日任务");
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // MODE_EXACTLY draws the line at the fixed 16dp width rather than the tab or text
                // width.
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setLineHeight(AppUtil.dp2px(3));
                linePagerIndicator.setLineWidth(AppUtil.dp2px(16));
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setColors(Color
                        .parseColor("#f55a45"));

                return linePagerIndicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                ColorTransitionPagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(Color.parseColor("#333333"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#f55a45"));
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                simplePagerTitleView.setText(tabTitles.get(position));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is final, so each listener keeps its own tab index.
                        viewPager.setCurrentItem(position, true);
                    }
                });
                return simplePagerTitleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);

        ArrayList<Fragment> fragmentList = new ArrayList<>();

        fragmentList.add(NewUserTaskFragment.newInstance());
        fragmentList.add(DailyTaskFragment.newInstance());

        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(),
                fragmentList);
        viewPager.setAdapter(adapter);
        // Binding forwards the pager's scroll and page changes to the indicator, so the line and
        // title colors follow swipes.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    /**
     * Wraps the boolean returned by isNewUser; data true selects the tabbed layout in
     * updateTaskLayout.
     */
    public static class IsNewResponse implements BaseBean{

        private boolean data;

        public boolean isData() {
            return data;
        }

        public void setData(boolean data) {
            this.data = data;
        }
    }
}
