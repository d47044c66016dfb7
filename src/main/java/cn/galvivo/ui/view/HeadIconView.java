/*
 * Shows a user's avatar with a VIP badge on top and opens a profile screen when the avatar is
 * tapped. setHeadIcon hands off to loadHeadImage, which stores the user id that onClick reads
 * later, loads the picture through Glide and then sets the badge via setVipBadge. onClick picks
 * its target screen from toUserInfo, so setIsToUserInfo must be called before the user taps for
 * the choice to apply. The inflated layout must supply the vip ImageView and the head
 * RoundRectImageView.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.UserInfoActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoEditActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

public class HeadIconView extends RelativeLayout implements View.OnClickListener {

    private RoundRectImageView headImage;
    private ImageView vipImage;
    private Context context;
    private boolean toUserInfo;
    private Integer userId;

    public HeadIconView(Context context) {
        super(context);
        initView(context);
    }

    public HeadIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeadIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_head_icon, this, true);
        vipImage = (ImageView) view.findViewById(R.id.vip);
        headImage = (RoundRectImageView) view.findViewById(R.id.head);
    }

    /**
     * The given size goes through AppUtil.dp2px and is used for both width and height, so the
     * badge is always square.
     */
    public void setVipSize(int vipSize) {
        LayoutParams lp = (LayoutParams) vipImage.getLayoutParams();
        lp.width = AppUtil.dp2px(vipSize);
        lp.height = AppUtil.dp2px(vipSize);
        vipImage.setLayoutParams(lp);
    }

    public void setIsToUserInfo(boolean is) {
        toUserInfo = is;
    }

    /**
     * The callback runs only when a bitmap arrives; a failed load shows the fallback image and
     * never calls it.
     */
    private void loadHeadImage(final Integer userId, String headImgPath, boolean loadFromRemote,
                               String vipLevel, final Callbacks.ResultCallback callback) {
        this.userId = userId;
        // The listener is attached only for a non-null id and is never removed, so onClick checks
        // userId again before acting.
        if (userId != null) {
            headImage.setOnClickListener(this);
        }

        // A null or blank path shows the logged-out placeholder without any network load.
        if (EmptyCheckUtil.isBlankText(headImgPath)) {
            headImage.setImageResource(R.mipmap.mine_unlogin);
        } else {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // This early return also skips setVipBadge, so the badge from an earlier call
                // stays as it was.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }

            com.bumptech.glide.RequestManager req = com.bumptech.glide.Glide.with(context);
            // Relative paths get the matching root prefix
            if (!headImgPath.startsWith("http://") && !headImgPath.startsWith("https://")) {
                // No separator is added: with loadFromRemote false, "a/1.png" becomes
                // AppConfig.getUserRootDir() followed directly by "a/1.png", so the prefix or the
                // path must carry the slash. setHeadIcon always passes false.
                if (loadFromRemote) {
                    headImgPath = AppConfig.rootDir + headImgPath;
                } else {
                    headImgPath = AppConfig.getUserRootDir() + headImgPath;
                }
            }
            // If the load fails, Glide's error drawable puts the logged-out placeholder in place
            // of the avatar.
            req.load(headImgPath)
                    .asBitmap()
                    .error(R.mipmap.mine_unlogin)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            headImage.setImageBitmap(resource);
                            if (callback != null) callback.onResult();
                        }
                    });
        }

        setVipBadge(vipLevel, vipImage);
    }


    /**
     * Only the exact strings "1", "2" and "3" show a badge; null, "0", "4" or " 1" all hide it.
     */
    public static void setVipBadge(String vipLevel, ImageView vipImage) {
        if (vipLevel != null && !vipLevel.equals("0")) {
            vipImage.setVisibility(View.VISIBLE);
            if (vipLevel.equals("1")) {
                vipImage.setImageResource(R.drawable.vip_normal);
            } else if (vipLevel.equals("2")) {
                vipImage.setImageResource(R.drawable.vip_higher);
            } else if (vipLevel.equals("3")) {
                vipImage.setImageResource(R.drawable.vip_super);
            } else {
                vipImage.setVisibility(View.GONE);
            }
        } else {
            vipImage.setVisibility(View.GONE);
        }
    }

    public void setHeadIcon(Integer userId, String headImgPath, String vipLevel) {
        loadHeadImage(userId, headImgPath, false, vipLevel, null);
    }

    public void setHeadStrokeColor(int strokeColor) {
        headImage.setStrokeColor(strokeColor);
    }

    public void setStrokeWidth(int dp) {
        headImage.setStrokeWidth(dp);
    }

    @Override
    public void onClick(View v) {
        if (v == headImage) {
            // An id of 0 counts as no user, so the tap does nothing.
            if (userId != null && userId != 0) {
                Intent i;
                if (toUserInfo) {
                    // The edit screen opens only for the logged-in user's own avatar; every other
                    // id opens the read-only profile.
                    if (ServerApi.isLoggedIn() && userId.equals(ApiClient.getCurrentUserId())) {
                        i = new Intent(context, UserInfoEditActivity.class);
                    } else {
                        i = new Intent(context, UserInfoActivity.class);
                    }
                } else {
                    i = new Intent(context, NewUserDetailFontActivity.class);
                }
                i.putExtra("user_id", userId);
                // NEW_TASK lets startActivity work when the view's context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

}
