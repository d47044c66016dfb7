/*
 * Shows the items of one album bucket, named by the "bucket" intent extra, in a
 * DateSortedMediaPickerFragment that receives the name as an argument and also uses it as the
 * title. It reloads the fragment on the sticky SelectorUpdateEvent and closes on
 * FinishActivityEvent, registering in onCreate and unregistering in onDestroy.
 */
package cn.galvivo.modules.short_film.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.modules.short_film.event.SelectorUpdateEvent;
import cn.galvivo.modules.short_film.fragment.DateSortedMediaPickerFragment;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.StatUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 按照分类 - 点进去 展示的页面
 */
public class PhotoSelectorBucketActivity extends BaseActivity {

    @BindView(R.id.topbar)
    TopBar mTopbar;
    @BindView(R.id.fl_container)
    FrameLayout mContainerFrameLayout;
    private DateSortedMediaPickerFragment mediaFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selector_bucket);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        String bucketName = getIntent().getStringExtra("bucket");
        mediaFragment = new DateSortedMediaPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bucket", bucketName);
        mediaFragment.setArguments(bundle);
        // commitNow attaches the fragment before onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_container, mediaFragment).commitNow();

        mTopbar.setTitle(bucketName);
        mTopbar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selector's static mediaType, so the stat is recorded only in "all"
                // mode.
                if ("all".equals(PhotoSelectorActivity.mediaType)) {
                    StatUtils.recordEvent(20905);
                }
                finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SelectorUpdateEvent event) {
        // A sticky event that was already posted is delivered during register() in onCreate,
        // before mediaFragment exists, hence the null check.
        if (mediaFragment != null) {
            mediaFragment.loadMedia();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishActivityEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
