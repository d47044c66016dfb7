/*
 * Pull-to-refresh header driven through IHeaderCallBack: the library calls the state methods as
 * the user pulls, reaches the release point, refreshes and finishes. The arrow in pullBox turns
 * 180 degrees when release is ready and turns back on return to normal or on finish. arrowUp
 * records the arrow's direction so each turn plays only on a change. While refreshing, pullBox is
 * hidden and updateImg spins until onStateFinish cancels it.
 */
package cn.galvivo.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class RefreshHeaderView extends RelativeLayout implements com.andview.refreshview.callback.IHeaderCallBack {

    private View headerView;
    private ImageView updateImg;
    private View pullBox;
    private ImageView pullImg;
    private TextView refreshText;
    private ObjectAnimator arrowRestoreAnim;
    private ObjectAnimator arrowFlipAnim;
    private ObjectAnimator loadingAnim;
    /**
     * True while the arrow is at rotation 0, which matches the unrotated image at start.
     */
    private boolean arrowUp = true;

    public RefreshHeaderView(Context context) {
        super(context);
        headerView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, true);
        updateImg = (ImageView) findViewById(R.id.update_img);
        pullBox = findViewById(R.id.pull_box);
        pullImg = (ImageView) findViewById(R.id.pull_img);
        refreshText = (TextView) findViewById(R.id.refresh_text);
        // One full turn every 700 ms at constant speed, repeating until cancelled.
        loadingAnim = ObjectAnimator.ofFloat(updateImg, "rotation", 0.0F, 360.0F);
        loadingAnim.setInterpolator(new LinearInterpolator());
        loadingAnim.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnim.setDuration(700l);
        // The two arrow animators are exact reverses of each other, 300 ms each.
        arrowRestoreAnim = ObjectAnimator.ofFloat(pullImg, "rotation", 180, 0);
        arrowRestoreAnim.setDuration(300l);
        arrowFlipAnim = ObjectAnimator.ofFloat(pullImg, "rotation", 0, 180);
        arrowFlipAnim.setDuration(300l);
    }

    //------------------------------------------下面是实现的接口-------------------------------------

    @Override
    public void setRefreshTime(long lastRefreshTime) {
        //do nothing
    }

    @Override
    public void onStateNormal() { //下拉刷新
        updateImg.setVisibility(View.GONE);
        pullBox.setVisibility(View.VISIBLE);
        refreshText.setText(MyApplication.getAppString(R.string.pull_to_refresh_pull_label));
        // Rotates back only if a flip happened, so repeated normal states don't replay the
        // animation.
        if (!arrowUp) {
            arrowUp = true;
            arrowRestoreAnim.start();
        }
    }

    @Override
    public void onStateReady() { //释放刷新
        updateImg.setVisibility(View.GONE);
        pullBox.setVisibility(View.VISIBLE);
        refreshText.setText("释放更新");
        if (arrowUp) {
            arrowUp = false;
            arrowFlipAnim.start();
        }
    }

    @Override
    public void onStateRefreshing() { //正在刷新
        updateImg.setVisibility(View.VISIBLE);
        loadingAnim.start();
        pullBox.setVisibility(View.GONE);
    }

    @Override
    public void onStateFinish(boolean b) { //刷新完成
        updateImg.setVisibility(View.GONE);
        pullBox.setVisibility(View.GONE);
        loadingAnim.cancel();
        // Resets the arrow so the next pull starts from rotation 0.
        if (!arrowUp) {
            arrowUp = true;
            arrowRestoreAnim.start();
        }
    }

    @Override
    public void onHeaderMove(double v, int i, int i1) {
    }

    @Override
    public void hide() { //隐藏
        this.setVisibility(View.GONE);
    }

    @Override
    public void show() { //显示
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public int getHeaderHeight() { //获得头部高度
        // Measured height stays 0 until the view has been measured.
        return this.getMeasuredHeight();
    }
}
