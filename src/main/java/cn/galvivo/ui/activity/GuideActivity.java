/*
 * Shows a full-screen pager of three guide images and then opens MainActivity. initPager builds
 * one ImageView per drawable into the shared pages list, and the inner adapter attaches and
 * detaches those views as the pager asks. The open button appears only on the last page, while
 * skip works on any page. Both buttons route through openMain, which passes the from_start extra
 * on and closes this screen.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用说明页面
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private List<View> pages = new ArrayList<View>();
    private TextView openAppButton;
    /**
     * Set once MainActivity has been started, so a second tap before finish takes effect cannot
     * start it again.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);
        ((TextView) findViewById(R.id.skip)).setOnClickListener(this);
        openAppButton = (TextView) findViewById(R.id.open_app);
        openAppButton.setOnClickListener(this);

        initPager();
    }

    private void initPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
        addGuideImage(R.drawable.guide1);
        addGuideImage(R.drawable.guide2);
        addGuideImage(R.drawable.guide3);

        pager.setAdapter(new GuidePagerAdapter(pages));
        pager.addOnPageChangeListener(this);
    }

    private void addGuideImage(int drawableResId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(drawableResId);
        // Each page fills the pager and is center-cropped, so the image keeps its aspect ratio and
        // the overflow is trimmed.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pages.add(imageView);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the last index, 2 with three pages, shows the open button; swiping back to an
        // earlier page hides it again.
        if (position == pages.size() - 1) {
            openAppButton.setVisibility(View.VISIBLE);
        } else {
            openAppButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.open_app || id == R.id.skip) {
            openMain();
        }
    }

    private void openMain() {
        if (!launched) {
            Intent intent = new Intent(this, MainActivity.class);
            // The from_start flag becomes false when the launching intent does not carry it.
            intent.putExtra("from_start", getIntent().getBooleanExtra("from_start", false));
            startActivity(intent);
            launched = true;
            finish();
        }
    }

    /**
     * Keeps the same View instances for the life of the screen: instantiateItem adds the page view
     * and returns it as the key, destroyItem removes it, and isViewFromObject matches by identity.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        private List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
