/*
 * Shows a bottom-anchored, full-width dialog with no dimming and two swipeable pages: a host task
 * page and a role page. While they swipe, two indicator views mark the current page. The caller
 * sets the host, live-streaming mode and live id through setters before the dialog is first shown,
 * because onCreate reads them once: initView passes the host and mode flags to the task page, and
 * loadTaskData sends the live id in the request. The request runs asynchronously, and a successful
 * response fills both pages with the same LiveTaskResponse.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.LiveTaskResponse;
import cn.galvivo.modules.av.ui.views.LiveHostRoleView;
import cn.galvivo.modules.av.ui.views.LiveHostTaskView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveHostTaskDialog extends Dialog implements ViewPager.OnPageChangeListener,View.OnClickListener{
    private ViewPager viewPager;
    /**
     * Page order is fixed by insertion in initView: index 0 is the task view and index 1 the role
     * view, matching the positions updateIndicator handles.
     */
    private List<View> viewList = new ArrayList<>();
    private ViewPagerAapter adapter;
    private View indexView1;
    private View indexView2;
    private LiveHostTaskView taskView;
    private LiveHostRoleView roleView;
    private LinearLayout liveHostLayout;
    /**
     * Stays 0 if setLiveId is never called, and the request is then sent with "0".
     */
    private int liveId;
    private GradientDrawable selectedIndicator;
    private GradientDrawable unselectedIndicator;
    private boolean host;
    private boolean qnLive;
    private Context context;
    public LiveHostTaskDialog(Context context) {
        this(context,0);
    }

    public LiveHostTaskDialog(Context context, int themeResId) {
        super(context,themeResId);
        this.context=context;
        // Must run before setContentView in onCreate, since window features can't be requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_host_task);
        initView();
        loadTaskData();
    }

    /**
     * Only read in initView, so a change after the dialog is first created does not reach the task
     * view.
     */
    public void setHost(boolean host) {
        this.host = host;
    }

    public void setQnLive(boolean qnLive) {
        this.qnLive = qnLive;
    }

    private void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of 0 leaves the content behind the bottom sheet undimmed.
        params.dimAmount = 0.0F;
        // Width comes from the application's stored screen rect, so the sheet spans the screen
        // edge to edge.
        params.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
        liveHostLayout = (LinearLayout) findViewById(R.id.ll_live_host);
        viewPager =(ViewPager)findViewById(R.id.vp_live_host);
        viewPager.addOnPageChangeListener(this);
        indexView1 = findViewById(R.id.view_index1);
        indexView2 = findViewById(R.id.view_index2);
        // Both pages are built once and kept in viewList, so any data set on them later stays as
        // the pager attaches and detaches them.
        taskView = new LiveHostTaskView(context);
        taskView.setHost(host);
        taskView.setQNLive(qnLive);
        roleView = new LiveHostRoleView(context);
        viewList.add(taskView);
        viewList.add(roleView);
        adapter= new ViewPagerAapter(viewList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // onPageSelected does not fire for the initial item, so the indicator is painted here for
        // page 0.
        updateIndicator(0);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    private void loadTaskData() {
        // The id is converted to a string for the API call, e.g. liveId 42 becomes "42".
        Call<BaseResponse<LiveTaskResponse>> call= RetrofitManager.getInstance().getApi().
                getLiveHostTask(String.valueOf(liveId));
        call.enqueue(new Callback<BaseResponse<LiveTaskResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveTaskResponse>> call, Response<BaseResponse<LiveTaskResponse>> response) {
                // An empty body or a null data field is ignored, leaving both pages as they were
                // built.
                if (response.body() != null && response.body().data != null) {
                    updateData(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveTaskResponse>> call, Throwable t) {
                // On failure the call is cancelled and nothing is shown or retried.
                call.cancel();
            }
        });
    }

    private void updateData(LiveTaskResponse data) {
        if (data == null) return;
        if (taskView != null) taskView.setData(data);
        if (roleView != null) roleView.setData(data);
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    /**
     * Both drawables are created lazily on the first call and reused afterwards; a position other
     * than 0 or 1 leaves both backgrounds unchanged.
     */
    private void updateIndicator(int position) {
        if (selectedIndicator == null) {
            selectedIndicator = new GradientDrawable();
            selectedIndicator.setColor(Color.parseColor("#FFAB44"));
            selectedIndicator.setCornerRadius(AppUtil.dp2px(2.0F));
            selectedIndicator.setGradientType(GradientDrawable.RECTANGLE);
        }
        if (unselectedIndicator == null) {
            unselectedIndicator = new GradientDrawable();
            unselectedIndicator.setColor(Color.parseColor("#E3E3E3"));
            unselectedIndicator.setCornerRadius(AppUtil.dp2px(2.0F));
            unselectedIndicator.setGradientType(GradientDrawable.RECTANGLE);
        }
        if (position == 0) {
            indexView1.setBackground(selectedIndicator);
            indexView2.setBackground(unselectedIndicator);
        } else if (position == 1) {
            indexView1.setBackground(unselectedIndicator);
            indexView2.setBackground(selectedIndicator);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {

    }

    public void setLiveId(int liveId) {
        this.liveId = liveId;
    }

    /**
     * Returns the stored View itself as each page's key, which is why isViewFromObject compares by
     * identity.
     */
    public class ViewPagerAapter extends PagerAdapter {
        private List<View> views;

        public ViewPagerAapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the same pre-built view each time instead of inflating a new one, so page state
            // survives detach and reattach.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
