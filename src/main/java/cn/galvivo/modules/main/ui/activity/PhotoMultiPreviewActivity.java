/*
 * Pages through a list of image paths passed in the intent, shows a "current/total" title and can
 * optionally delete photos. `start` packs the paths, starting page and flags into extras, and
 * `onCreate` reads them. `PreviewPagerAdapter` serves pages straight from the shared `paths` list.
 * Deleting removes the current path from that list, rebuilds the pages, posts a `RemovePhotoEvent`
 * with the removed index, and closes the screen once no paths remain.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.RemovePhotoEvent;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PhotoMultiPreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private List<String> paths;
    private TextView tvTitle;
    private ViewPager viewPager;
    private PreviewPagerAdapter adapter;
    private Context context ;
    /**
     * Chooses `ImageLoader.loadImageDirect` (true) or `ImageLoader.loadImage` (false) for every
     * page.
     */
    private boolean local;
    private boolean showDel ;

    /**
     * `pos` becomes the first page shown, and `isNewTask` is passed on to
     * `PushHelper.startActivity`.
     */
    public static void start(Context context,ArrayList<String> paths,boolean local,boolean showDel,int pos,boolean isNewTask){
        Intent i = new Intent(context,PhotoMultiPreviewActivity.class);
        i.putStringArrayListExtra("paths",paths);
        i.putExtra("pos",pos);
        i.putExtra("local", local);
        i.putExtra("show_del",showDel);

        PushHelper.startActivity(context,i,isNewTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_photo_multi_preview);

        paths = getIntent().getStringArrayListExtra("paths");
        local = getIntent().getBooleanExtra("local", false);
        showDel = getIntent().getBooleanExtra("show_del", false);

        View tvBack = findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);

        View tvDel = findViewById(R.id.tv_del);
        tvDel.setOnClickListener(this);
        tvDel.setVisibility(showDel ? View.VISIBLE : View.GONE);

        tvTitle = (TextView) findViewById(R.id.tv_title);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new PreviewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        int currentPos = getIntent().getIntExtra("pos", 0);
        // Moving a fresh pager to page 0 does not fire `onPageSelected`, because it is already on
        // that page, so the title is set by hand. Any other start position gets its title from the
        // page-change callback.
        if (currentPos == 0) {
            updateTitle(currentPos);
        }
        viewPager.setCurrentItem(currentPos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_del:
                // For example, with 3 paths while viewing index 1, index 1 is removed, the pager
                // stays at index 1 and the title becomes "2/2".
                int delPos = viewPager.getCurrentItem();
                paths.remove(delPos);
                adapter.notifyDataSetChanged();
                updateTitle(viewPager.getCurrentItem());
                // Listeners receive the removed index in `pos` so they can drop the same entry
                // from their own copy of the list.
                RemovePhotoEvent event = new RemovePhotoEvent("");
                event.pos = delPos;
                EventBus.getDefault().post(event);
                // Removing the last photo leaves nothing to show, so the screen closes.
                if (paths.size() == 0){
                    finish();
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class PreviewPagerAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            // A null or empty list yields zero pages.
            return CollectionUtil.isNotEmpty(paths) ? paths.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.photo_preveiew_item,container,false);
            ImageView ivPhoto = (ImageView) view.findViewById(R.id.item_img);
            if (local) {
                ImageLoader.loadImageDirect(context,paths.get(position),0,ivPhoto);
            } else {
                ImageLoader.loadImage(context,paths.get(position),0,ivPhoto);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning `POSITION_NONE` makes the pager destroy and re-create every page after
            // `notifyDataSetChanged`. As a result, pages past a deleted index reload with their
            // shifted paths instead of showing stale images.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Converts the zero-based page to one-based for display; page 0 of 4 paths shows "1/4".
     */
    private void updateTitle(int pos){
        tvTitle.setText((pos + 1) + "/" + paths.size());
    }

}
