/*
 * Treasure-box dialog in the live room: tapping open sends the box code and room id to the server
 * while a Lottie animation plays. When a reply with data arrives, a status of 1 swaps the open
 * controls for a reward panel (description, icon and a highlighted tip), and 0 swaps them for an
 * "over" panel showing an icon. The animation is cancelled whether the request succeeds or fails.
 * The caller supplies the box and room id through the setters before the user taps open.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.LiveBeatAnimalRequest;
import cn.galvivo.modules.av.model.bean.LiveOpenBoxResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.ImageLoader;

import com.airbnb.lottie.LottieAnimationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenBoxDialog extends Dialog {

    private ImageView closeButton;
    private LottieAnimationView animationView;
    private ImageView openButton;
    private RelativeLayout getRewardLayout;
    private ImageView getRewardIcon;
    private TextView getRewardTitle;
    private TextView getRewardDesc;
    private TextView getRewardTip;

    /**
     * Panel shown when the server reports status 0, the counterpart of the reward panel above.
     */
    private RelativeLayout overLayout;
    private ImageView overIcon;

    /**
     * Its code is read when open is tapped, so it must be set before then.
     */
    private BeatAnimalBag beatAnimalBag;
    /**
     * Sent as the path value of the box request; it stays null unless setRoomId is called.
     */
    private String roomId;

    public OpenBoxDialog(Context context) {
        this(context, 0);
    }

    public OpenBoxDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_open_box_bag);
        setupViews();
    }

    private void setupViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(layoutParams);
        // Sizes the window to the full screen rectangle so the overlay covers the whole live room.
        window.setLayout(MyApplication.getScreenRect().width(), MyApplication.getScreenRect().height());

        closeButton = (ImageView)findViewById(R.id.iv_close);
        animationView = (LottieAnimationView)findViewById(R.id.iv_animation);
        openButton = (ImageView)findViewById(R.id.iv_open);
        getRewardLayout = (RelativeLayout)findViewById(R.id.rl_get);
        getRewardIcon = (ImageView)findViewById(R.id.iv_get);
        getRewardTitle = (TextView)findViewById(R.id.tv_get_title);
        getRewardDesc = (TextView)findViewById(R.id.tv_get_desc);
        getRewardTip = (TextView)findViewById(R.id.tv_get_tip);
        overLayout = (RelativeLayout)findViewById(R.id.rl_over);
        overIcon = (ImageView)findViewById(R.id.iv_over);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request and the animation start together; the animation keeps playing until
                // the reply or failure cancels it.
                openBox(beatAnimalBag.code);
                animationView.playAnimation();
            }
        });

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    public void setBeatAnimalBag(BeatAnimalBag beatAnimalBag) {
        this.beatAnimalBag = beatAnimalBag;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    private void openBox(String code) {
        LiveBeatAnimalRequest request = new LiveBeatAnimalRequest();
        request.id = code;

        RetrofitManager.getInstance().getApi().getLiveBoxDetail(roomId, request).enqueue(new Callback<BaseResponse<LiveOpenBoxResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveOpenBoxResponse>> call, Response<BaseResponse<LiveOpenBoxResponse>> response) {
                // A reply without a body or data leaves the panels as they were; only the
                // animation stops.
                if(response.body() != null && response.body().data != null) {
                    LiveOpenBoxResponse result = response.body().data;
                    showOpenResult(result);
                }
                // Cancelled after the result is shown, so on success the view is already hidden
                // and on other replies it just stops in place.
                if(animationView != null) {
                    animationView.cancelAnimation();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveOpenBoxResponse>> call, Throwable t) {
                if(animationView != null) {
                    animationView.cancelAnimation();
                }
            }
        });
    }

    /**
     * Status values other than 1 and 0 change nothing, leaving the open button and animation view
     * visible.
     */
    private void showOpenResult(LiveOpenBoxResponse response) {
        if(response.status == 1) {
            animationView.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);

            getRewardLayout.setVisibility(View.VISIBLE);
            overLayout.setVisibility(View.GONE);

            getRewardDesc.setText(response.forward_desc);
            ImageLoader.loadImageDirect(getContext(), response.forward_url, 0, getRewardIcon);

            // Offsets 6 to 8 (exclusive end) cover the two characters 宝箱, which get the #FFEF65
            // color and an underline.
            SpannableString tipText = new SpannableString("奖励已发放至宝箱，请及时查收");
            tipText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFEF65")), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setSpan(new UnderlineSpan(), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getRewardTip.setText(tipText);
            getRewardTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if(response.status == 0) {
            animationView.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);

            getRewardLayout.setVisibility(View.GONE);
            overLayout.setVisibility(View.VISIBLE);

            // The over panel reuses forward_url as its icon source, the same field the reward
            // panel uses.
            ImageLoader.loadImageDirect(getContext(), response.forward_url, 0, overIcon);
        }
    }
}
