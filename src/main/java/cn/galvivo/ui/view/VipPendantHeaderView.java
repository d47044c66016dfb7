package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class VipPendantHeaderView extends RelativeLayout {
    private Context context;
    private ImageView userIconView;
    private ImageView vipPendantView;

    public VipPendantHeaderView(Context context) {
        super(context);
        initView(context);
    }

    public VipPendantHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VipPendantHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.vip_pendant_header_view, this, true);
        userIconView = (ImageView) view.findViewById(R.id.iv_user_icon);
        vipPendantView = (ImageView) view.findViewById(R.id.iv_vip_pendant);
    }

    /**
     * An empty icon URL shows the not-logged-in placeholder. An empty pendant URL leaves the
     * pendant view unchanged, so an image set earlier stays visible.
     */
    public void setImages(String iconUrl, String pendantUrl) {
        if(EmptyCheckUtil.hasText(iconUrl)) {
            if(!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                iconUrl = AppConfig.getUserRootDir() + iconUrl;
            }
            ImageLoader.loadImageCircle(context, iconUrl, 0, userIconView);
        } else {
            userIconView.setImageResource(R.mipmap.mine_unlogin);
        }

        if(EmptyCheckUtil.hasText(pendantUrl)){
            if(!pendantUrl.startsWith("http://") && !pendantUrl.startsWith("https://")){
                pendantUrl = AppConfig.getUserRootDir() + pendantUrl;
            }
            ImageLoader.loadImageDirect(context, pendantUrl, 0, vipPendantView);
        }
    }
}
