/*
 * A LinearLayout row that inflates view_storage_item into itself and shows one
 * StorageBuyInfo.SpaceInfo: its icon, title, expiration and space. Every constructor ends in the
 * three-argument one, which binds the annotated view fields, so setData can be called on any
 * instance once it is built.
 */
package cn.galvivo.modules.cloud_storage.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageBuyInfo;

import com.bumptech.glide.Glide;

public class StorageItemView extends LinearLayout{

    private Context context;

    @BindView(R.id.iv_storage_icon)
    ImageView mIconIv;
    @BindView(R.id.tv_storage_src)
    TextView mSrcTv;
    @BindView(R.id.tv_storage_time)
    TextView mTimeTv;
    @BindView(R.id.tv_buy_count)
    TextView mBuyCountTv;


    public StorageItemView(Context context) {
        this(context, null);
    }

    public StorageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // attachToRoot true makes the layout's views children of this LinearLayout, so rootView is
        // this view itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_storage_item, this, true);
        ButterKnife.bind(this, rootView);

    }


    /**
     * spaceInfo must not be null; each of its fields is passed to the views as it is.
     */
    public void setData(StorageBuyInfo.SpaceInfo spaceInfo) {
        // Glide loads the icon URL asynchronously with the stored context, while the three texts
        // are set at once.
        Glide.with(context).load(spaceInfo.icon).into(mIconIv);
        mSrcTv.setText(spaceInfo.title);
        mTimeTv.setText(spaceInfo.expiration);
        mBuyCountTv.setText(spaceInfo.space);
    }
}
