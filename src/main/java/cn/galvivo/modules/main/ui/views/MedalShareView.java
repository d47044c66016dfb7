package cn.galvivo.modules.main.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.MedalDetailInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Medal card for sharing. loaded reports whether the logo bitmap has reached medalImage.
 */
public class MedalShareView extends LinearLayout {
    private Context context;

    private ImageView medalImage;
    private TextView tagView;
    private TextView descView;
    private TextView detailView;
    private TextView infoView;

    public MedalShareView(Context context) {
        super(context);
        init(context);
    }

    public MedalShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MedalShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_medal_share, this, true);
        medalImage = (ImageView) findViewById(R.id.medal_image);
        tagView = (TextView) findViewById(R.id.medal_tag);
        descView = (TextView) findViewById(R.id.medal_desc);
        detailView = (TextView) findViewById(R.id.medal_detail);
        infoView = (TextView) findViewById(R.id.medal_info);
    }

    public void bind(MedalDetailInfo medal) {
        // Glide refuses to start loads for a finishing or destroyed Activity. Returning here
        // leaves all texts unset and loaded false.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        // The logo loads asynchronously. The text fields below are filled at once, but the image
        // appears only when onResourceReady fires.
        Glide.with(context)
                .load(medal.logo_url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        medalImage.setImageBitmap(resource);
                        loaded = true;
                    }
                });
        tagView.setText(medal.tag);
        descView.setText(medal.desc);
        detailView.setText(medal.detail);
        infoView.setText(medal.info);
    }

    /**
     * Becomes true only inside the Glide callback. It stays false if the load never completes or
     * bind() returned early.
     */
    public boolean loaded;
}
