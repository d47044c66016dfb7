/*
 * Hosts a pager for editing one scenario, chosen by the "local_type" argument. onCreate builds the
 * page list: a type-specific first page, plus a shared second page for every type except "ae". The
 * pager adapter serves pages from that list and writes back whatever instance the fragment manager
 * actually returns, so getText and the video volume listener work on the live fragment. Scroll
 * callbacks drive the two tab indicators and per-type statistics events.
 */
package cn.galvivo.modules.short_film.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1AlbumFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1CustomFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1HeadFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1TextFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1VideoFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage2Fragment;
import cn.galvivo.util.StatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 细节编辑
 */

public class VideoDetailEditMainEditorFragment extends BaseFragment implements ViewPager.OnPageChangeListener{

    /**
     * Scenario type taken from the arguments. It selects the first page, whether a second page
     * exists, whether the indicators show, and which statistics event fires.
     */
    private String localType;
    /**
     * Page fragments in pager order; filled in onCreate and patched by instantiateItem.
     */
    private List<Fragment> pages;
    private View selector1;
    private View selector2;
    /**
     * Container of the two indicators; it is hidden for "ae", which has only one page.
     */
    private View selectorView;

    public VideoDetailEditMainEditorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be set before the fragment is created and must hold "local_type"; the
        // string switch in initPages throws NullPointerException on null.
        localType = arguments.getString("local_type");
        pages = new ArrayList<>();
        initPages();
    }

    private void initPages(){

        Fragment fragment = null;
        switch (localType){
            case "video":
                fragment = new EditorPage1VideoFragment();
                //添加对activity的引用
                FragmentActivity activity = getActivity();
                if (activity instanceof VideoDetailEditActivity){
                    ((EditorPage1VideoFragment) fragment).setVolumeChangeListener(((VideoDetailEditActivity)activity));
                }
                break;
            case "photo":
                fragment = new EditorPage1AlbumFragment();
                break;
            case "text":
                fragment = new EditorPage1TextFragment();
                break;
            case "header":
                fragment = new EditorPage1HeadFragment();
                break;
            case "ae":
                fragment = new EditorPage1CustomFragment();
                break;
        }
        pages.add(fragment);

        // The second page gets the same type and -1 for the effect, font and color indices.
        if (!"ae".equals(localType)){
            Bundle bundle = new Bundle();
            bundle.putString("local_type", localType);
            bundle.putInt("special_effect_index", -1);
            bundle.putInt("font_index", -1);
            bundle.putInt("colorIndex", -1);
            EditorPage2Fragment page2 = new EditorPage2Fragment();
            page2.setArguments(bundle);
            pages.add(page2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_detail_edit_main_editor, container, false);
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new EditorPagerAdapter(getChildFragmentManager()));
        selector1 = view.findViewById(R.id.selector_1);
        selector2 = view.findViewById(R.id.selector_2);
        selectorView = view.findViewById(R.id.selector_view);
        // Sets the indicators for the first page before any scroll callback arrives.
        updateSelector(0);
        return view;
    }

    /**
     * Scans the page list for a text editor page. Only "text" creates one, so every other type
     * returns null.
     */
    public String getText(){
        BaseFragment fragment = null;
        for (Fragment field : pages){
            if (field instanceof EditorPage1TextFragment){
                fragment = (EditorPage1TextFragment)field;
                break;
            }
        }
        if (fragment == null){
            return null;
        } else {
            return ((EditorPage1TextFragment) fragment).getText();
        }
    }

    /**
     * Page 0 selects the first indicator; any later position selects the second.
     */
    private void updateSelector(int position) {
        if ("ae".equals(localType)) {
            selectorView.setVisibility(View.GONE);
        } else {
            selectorView.setVisibility(View.VISIBLE);
            if (position == 0) {
                selector1.setSelected(true);
                selector2.setSelected(false);
            } else {
                selector1.setSelected(false);
                selector2.setSelected(true);
            }

        }
    }

    /**
     * ViewPager calls this repeatedly during a scroll and passes the leftmost visible page. Moving
     * to page 1 switches the indicator only once page 1 fills the view, while moving back switches
     * it as soon as the drag starts. Each callback with a nonzero position records the type's
     * event again; "ae" has no case and records nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateSelector(position);

        //记录统计
        if (position != 0){
            switch (localType){
                case "video":
                    StatUtils.recordEvent(20310);
                    break;
                case "photo":
                    StatUtils.recordEvent(20415);
                    break;
                case "text":
                    StatUtils.recordEvent(20509);
                    break;
                case "header":
                    StatUtils.recordEvent(20611);
                    break;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class EditorPagerAdapter extends FragmentPagerAdapter{

        EditorPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * FragmentPagerAdapter reuses a fragment the manager already holds, for example after a
         * state restore, instead of calling getItem. The returned instance therefore replaces the
         * list entry and is given the volume listener, which initPages set only on the instance it
         * built.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.set(position, fragment);
            FragmentActivity activity = getActivity();
            if (fragment instanceof EditorPage1VideoFragment && activity instanceof VideoDetailEditActivity){
                ((EditorPage1VideoFragment) fragment).setVolumeChangeListener(((VideoDetailEditActivity)activity));
            }
            return fragment;
        }
    }

}
