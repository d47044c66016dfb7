/*
 * Shows the detail card of a group red bag passed in the Intent and lets the user open it. The
 * card is scaled to the screen width, its visible views are chosen by red_status, and the group's
 * member count is loaded from the TIM group manager for use when sending a new bag. Opening plays
 * a 3D flip, posts receiveRedBag with the group number taken from groupId, and applies the result
 * one second later. Depending on the status, it redraws the card, notifies chat lists through
 * EventBus, opens the gain page or closes. Flip3DAnimation is that flip: a rotation about the Y
 * axis around a pivot set before each start.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.im.model.bean.RedBagRequest;
import cn.galvivo.modules.im.model.bean.RedBagResponse;
import cn.galvivo.modules.im.model.bean.RedBagTouchListener;
import cn.galvivo.modules.im.model.bean.RefreshPassWordBagEvent;
import cn.galvivo.modules.im.model.bean.RefreshRedBagEvent;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMValueCallBack;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedBagDetailActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout bagLayout;
    private ImageView closeButton, userPhoto, openBagButton, sendBagButton;
    private TextView userNameText, descText, bagDescText, checkMoreText, getCountText, saveWalletText;
    private LinearLayout getCountLayout;
    private RedBagResponse redBagResponse;
    private String groupId, code;
    /**
     * Design size of the card, 325 by 435 dp in pixels; adjustLayoutSize scales from these to the
     * real width.
     */
    private int baseWidth = AppUtil.dp2px(325.0F);
    private int baseHeight = AppUtil.dp2px(435.0F);
    /**
     * Created with the activity on the main thread, so delayed results run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * One animation instance is reused across taps; its pivot is set again before each start.
     */
    private Flip3DAnimation flipAnimation = new Flip3DAnimation();
    /**
     * The part of groupId after its last underscore, sent to receiveRedBag and to
     * SendRedBagActivity.
     */
    public String groupNumber;
    /**
     * Stays 0 until the member request succeeds with a non-empty list.
     */
    private int memberCount;
    /**
     * Chooses between a RefreshPassWordBagEvent and updating the selected chat message after
     * opening.
     */
    public boolean isKeywordBag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        redBagResponse = (RedBagResponse) getIntent().getSerializableExtra("detail");
        groupId = getIntent().getStringExtra("groupId");
        isKeywordBag = getIntent().getBooleanExtra("keyword", false);
        code = getIntent().getStringExtra("code");
        setContentView(R.layout.activity_red_bag_detail);

        initViews();
        adjustLayoutSize();
        bindRedBagState();
        loadGroupMembers();
        if(groupId != null){
            // E.g. "abc_123" gives start 4 and groupNumber "123"; with no underscore start is 0
            // and the whole id is used; a trailing underscore makes start equal the length,
            // leaving groupNumber null.
            int start = groupId.lastIndexOf("_")+1;
            if(start < groupId.length())
                groupNumber = groupId.substring(start);
        }
    }

    private void loadGroupMembers() {
        // The member request is asynchronous; on error or an empty list memberCount keeps its
        // previous value.
        TIMGroupManager.getInstance().getGroupMembers(groupId, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The callback is untyped, so the result is cast to the member-info list.
                updateMemberCount((List<TIMGroupMemberInfo>) o);
            }

            @Override
            public void onError(int i, String s) {
            }

            public void updateMemberCount(List<TIMGroupMemberInfo> members) {
                if (EmptyCheckUtil.hasCollectionItems(members)) {
                    memberCount = members.size();
                }
            }
        });
    }

    private void initViews() {
        bagLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        userPhoto = (ImageView) findViewById(R.id.user_photo);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        descText = (TextView) findViewById(R.id.tv_desc);
        bagDescText = (TextView) findViewById(R.id.tv_bag_desc);
        openBagButton = (ImageView) findViewById(R.id.iv_open_bag);
        checkMoreText = (TextView) findViewById(R.id.tv_check_more);
        sendBagButton = (ImageView) findViewById(R.id.iv_send_bag);
        getCountText = (TextView) findViewById(R.id.tv_get_count);
        saveWalletText = (TextView) findViewById(R.id.tv_save_wallet);
        getCountLayout = (LinearLayout) findViewById(R.id.ll_get_count);

        // hide the received-amount views until the bag state is bound
        getCountText.setVisibility(View.GONE);
        saveWalletText.setVisibility(View.GONE);
        getCountLayout.setVisibility(View.GONE);


        openBagButton.setOnClickListener(this);
        sendBagButton.setOnClickListener(this);
        checkMoreText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * 按325dp宽的设计尺寸与实际可用宽度的比例缩放红包布局
     */
    private void adjustLayoutSize() {
        // rate = (screen width - 50dp) / 325dp; e.g. at density 3 on a 1080px screen, (1080 - 150)
        // / 975 ≈ 0.954, so the 1305px design height becomes about 1244px.
        float rate = (MyApplication.getScreenRect().width() - AppUtil.dp2px(50.0F)) * 1.0F/ baseWidth;
        int bgH = (int) (baseHeight * rate);

        // 设置背景的高度
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bagLayout.getLayoutParams();
        params.height = bgH;
        bagLayout.setLayoutParams(params);

        // 调整open按钮的位置并拉伸到和背景图一样

        int marginTop = AppUtil.dp2px(239.0F);
        int skeleton = AppUtil.dp2px(100.0F);
        RelativeLayout.LayoutParams openBtnLayoutParams = (RelativeLayout.LayoutParams) openBagButton.getLayoutParams();
        // The open button is a 100dp square placed 239dp from the top, both scaled by the same
        // rate as the card.
        openBtnLayoutParams.width = openBtnLayoutParams.height = (int) (skeleton * rate);
        openBtnLayoutParams.topMargin = (int) (marginTop * rate);
        openBagButton.setLayoutParams(openBtnLayoutParams);

        // 调整发送按钮的位置
        sendBagButton.setTranslationY(AppUtil.dp2px(18.0F) * (1 - rate));
    }

    private void bindRedBagState() {
        // Without a detail extra the card keeps its layout defaults plus the hidden amount views
        // from initViews.
        if (redBagResponse == null)
            return;

        if (redBagResponse.user != null) {
            ImageLoader.loadImageTransformed(this, redBagResponse.user.icon, R.mipmap.mine_unlogin, userPhoto);
            userNameText.setText(redBagResponse.user.name);
            userPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // parseInt needs the user id to be a decimal integer string, or it throws
                    // NumberFormatException.
                    NewUserDetailFontActivity.start(RedBagDetailActivity.this, Integer.parseInt(redBagResponse.user.id));
                }
            });
        }

        descText.setText(redBagResponse.desc);

        // 409005 is the only status that shows the open button; a status not listed here changes
        // no visibility.
        if (redBagResponse.red_status == 409005) {
            getCountText.setVisibility(View.GONE);
            getCountLayout.setVisibility(View.GONE);
            saveWalletText.setVisibility(View.GONE);
            openBagButton.setVisibility(View.VISIBLE);
            sendBagButton.setVisibility(View.GONE);
            checkMoreText.setVisibility(View.GONE);
            bagDescText.setVisibility(View.VISIBLE);
            bagDescText.setText(redBagResponse.red_desc);
        } else if (redBagResponse.red_status == 409004) { // 已过期
            getCountText.setVisibility(View.GONE);
            getCountLayout.setVisibility(View.GONE);
            saveWalletText.setVisibility(View.GONE);
            openBagButton.setVisibility(View.GONE);
            sendBagButton.setVisibility(View.VISIBLE);
            checkMoreText.setVisibility(View.VISIBLE);
            bagDescText.setVisibility(View.VISIBLE);
            bagDescText.setText("该红包已过期");
        } else if (redBagResponse.red_status == 409007) { // 已领完
            getCountText.setVisibility(View.GONE);
            getCountLayout.setVisibility(View.GONE);
            saveWalletText.setVisibility(View.GONE);
            openBagButton.setVisibility(View.GONE);
            sendBagButton.setVisibility(View.VISIBLE);
            checkMoreText.setVisibility(View.VISIBLE);
            bagDescText.setVisibility(View.VISIBLE);
            bagDescText.setText("手慢了，红包派完了");
        } else if (redBagResponse.red_status == 409006) { // 领取成功
            openBagButton.setVisibility(View.GONE);
            bagDescText.setVisibility(View.GONE);
            getCountText.setVisibility(View.VISIBLE);
            getCountLayout.setVisibility(View.VISIBLE);
            saveWalletText.setVisibility(View.VISIBLE);
            sendBagButton.setVisibility(View.VISIBLE);
            checkMoreText.setVisibility(View.VISIBLE);
            // The diamond count is turned into text by string concatenation.
            getCountText.setText(redBagResponse.diamond_count + "");
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen uses no transition animation.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    public static void startRedBagDetail(Context context, RedBagResponse redBagResponse, String groupId, boolean hasRedKeywordField) {
        // Opens in the current task with no code and the keyword flag false.
        startRedBagDetailWithCode(context, redBagResponse, groupId, null, false,false);
    }

    public static void startRedBagDetailWithCode(Context context, RedBagResponse redBagResponse, String groupId, String code, boolean hasRedKeywordField, boolean newTask) {
        // onCreate reads these extras under the same keys.
        Intent intent = new Intent(context, RedBagDetailActivity.class);
        intent.putExtra("detail", redBagResponse);
        intent.putExtra("groupId", groupId);
        intent.putExtra("keyword", hasRedKeywordField);
        intent.putExtra("code", code);

        if(newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                StatUtils.recordEvent(10068);
                finish();
                break;
            case R.id.iv_open_bag: // 拆红包
                // Disabled until the delayed result or a failure re-enables it, so repeat taps
                // can't send more requests.
                openBagButton.setEnabled(false);
                // The pivot is the button's center in pixels, so it spins about its own vertical
                // center line; the 1000 ms duration equals the delay before the result is handled.
                flipAnimation.setPivot(openBagButton.getWidth() / 2, openBagButton.getHeight() / 2);
                flipAnimation.setDuration(1000);
                openBagButton.startAnimation(flipAnimation);

                // 拆红包
                openRedBag();
                break;
            case R.id.iv_send_bag: // 发送红包
                StatUtils.recordEvent(10066);
                // memberCount is 0 here if the member request has not succeeded yet; the detail
                // screen closes after starting the send screen.
                SendRedBagActivity.start(this, groupNumber, memberCount,!isKeywordBag, false);
                finish();
                break;
            case R.id.tv_check_more: // 查看领取明细
                // Without a gain URL the tap does nothing.
                if (redBagResponse.red_gain_url != null) {
                    StatUtils.recordEvent(10067);
                    H5Activity.start(this, redBagResponse.red_gain_url, false);
                }
                break;
        }
    }

    private void openRedBag() {
        RedBagRequest redBagRequest = new RedBagRequest();
        // The request carries the code from the displayed bag, not the Intent's code extra.
        redBagRequest.code = redBagResponse.code;

        RetrofitManager.getInstance().getApi().receiveRedBag(groupNumber, redBagRequest).enqueue(new Callback<BaseResponse<RedBagResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<RedBagResponse>> call, final Response<BaseResponse<RedBagResponse>> response) {

                // 延迟1秒处理结果
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openBagButton.setEnabled(true);
                        // The body can be null; handleOpenResult then returns without changes.
                        handleOpenResult(response.body());
                    }
                }, 1000);
            }

            @Override
            public void onFailure(Call<BaseResponse<RedBagResponse>> call, Throwable t) {
                // A network failure only re-enables the button, with no message.
                openBagButton.setEnabled(true);
            }
        });
    }

    private void handleOpenResult(BaseResponse<RedBagResponse> response) {
        // Only state 200 is dispatched on red_status; 401 and 400 show a toast and any other state
        // does nothing.
        if (response == null)
            return;
        if (response.state == 200) {
            if (response.data == null)
                return;
            int status = response.data.red_status;
            // Statuses 409000, 409001, 409003 and 409005 take no action; the button has already
            // been re-enabled.
            if (status == 409000) {
            } else if (status == 409001) {
            } else if (status == 409002) { // 领取成功
                // Keyword bags post a refresh event carrying the Intent's code; other bags mark
                // the selected chat message and post a RefreshRedBagEvent. Action and custom int
                // share values: 1 for received, 2 for expired, 3 for none left.
                if (isKeywordBag) {
                    RefreshPassWordBagEvent refreshPassWordBagEvent = new RefreshPassWordBagEvent("");
                    refreshPassWordBagEvent.code = code;
                    refreshPassWordBagEvent.action = 1;
                    EventBus.getDefault().post(refreshPassWordBagEvent);
                } else {
                    if (RedBagTouchListener.selectMessage != null) {
                        RedBagTouchListener.selectMessage.setCustomInt(1);
                        RefreshRedBagEvent refreshRedBagEvent = new RefreshRedBagEvent("");
                        EventBus.getDefault().post(refreshRedBagEvent);
                    }
                }
                if (response.data.red_gain_url != null) {
                    H5Activity.start(this, response.data.red_gain_url, false);
                }
                // This branch does not redraw the card: it opens the gain page if there is one and
                // closes.
                finish();
            } else if (status == 409003) {
            } else if (status == 409004) { // 已过期
                // The new response is stored before bindRedBagState so the card redraws with the
                // returned status.
                redBagResponse = response.data;
                if (isKeywordBag) {
                    HashMap<String,String> strings = new HashMap<String,String>();
                    strings.put("status","overdue");
                    StatUtils.recordEventWithParams(10065,strings);
                    RefreshPassWordBagEvent refreshPassWordBagEvent = new RefreshPassWordBagEvent("");
                    refreshPassWordBagEvent.code = code;
                    refreshPassWordBagEvent.action = 2;
                    EventBus.getDefault().post(refreshPassWordBagEvent);
                } else {
                    if (RedBagTouchListener.selectMessage != null) {
                        RedBagTouchListener.selectMessage.setCustomInt(2);
                        RefreshRedBagEvent refreshRedBagEvent = new RefreshRedBagEvent("");
                        EventBus.getDefault().post(refreshRedBagEvent);
                    }
                }
                bindRedBagState();
            } else if (status == 409005) {
            } else if (status == 409006) { //已领取
                redBagResponse = response.data;
                if (isKeywordBag) {
                    HashMap<String,String> strings = new HashMap<String,String>();
                    strings.put("status","get");
                    StatUtils.recordEventWithParams(10065,strings);
                    RefreshPassWordBagEvent refreshPassWordBagEvent = new RefreshPassWordBagEvent("");
                    refreshPassWordBagEvent.code = code;
                    refreshPassWordBagEvent.action = 1;
                    EventBus.getDefault().post(refreshPassWordBagEvent);
                } else {
                    if (RedBagTouchListener.selectMessage != null) {
                        RedBagTouchListener.selectMessage.setCustomInt(1);
                        RefreshRedBagEvent refreshRedBagEvent = new RefreshRedBagEvent("");
                        EventBus.getDefault().post(refreshRedBagEvent);
                    }
                }
                bindRedBagState();
            } else if (status == 409007) { // 已领光
                if (isKeywordBag) {
                    HashMap<String,String> strings = new HashMap<String,String>();
                    strings.put("status","none");
                    StatUtils.recordEventWithParams(10065,strings);
                    RefreshPassWordBagEvent refreshPassWordBagEvent = new RefreshPassWordBagEvent("");
                    refreshPassWordBagEvent.code = code;
                    refreshPassWordBagEvent.action = 3;
                    EventBus.getDefault().post(refreshPassWordBagEvent);
                } else {
                    if (RedBagTouchListener.selectMessage != null) {
                        RedBagTouchListener.selectMessage.setCustomInt(3);
                        RefreshRedBagEvent refreshRedBagEvent = new RefreshRedBagEvent("");
                        EventBus.getDefault().post(refreshRedBagEvent);
                    }
                }
                // Here the response is stored after the events are posted, which has the same
                // effect on the redraw.
                redBagResponse = response.data;
                bindRedBagState();
            }
        } else if (response.state == 401) {
            ToastUtil.showToast(this, "你还未未登陆");
        } else if (response.state == 400) {
            ToastUtil.showToast(this, response.msg);
        }
    }

    class Flip3DAnimation extends Animation {
        private float pivotX = 0.0f;
        private float pivotY = 0.0f;

        public void setPivot(float x, float y) {
            pivotX = x;
            pivotY = y;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final Matrix matrix = t.getMatrix();

            // A new Camera is made each frame; save and restore keep its rotation from carrying
            // over.
            final Camera camera = new Camera();
            camera.save();
            // interpolatedTime runs 0 to 1, so the angle runs 0 to 720 degrees, two full turns
            // ending face-on; at 0.25 it is 180 and the back is shown.
            camera.rotateY(720 * interpolatedTime);
            camera.getMatrix(matrix);
            camera.restore();

            // The camera rotates about the origin; shifting by -pivot first and +pivot afterwards
            // moves the rotation center to the pivot point.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }
}
