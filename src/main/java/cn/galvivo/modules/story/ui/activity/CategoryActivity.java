/*
 * Shows one story, read from the "story" intent extra, as a header with its name, description,
 * author and join count, above two tabbed pages of video lists for that story. onCreate binds the
 * views and wires the challenge and back buttons. It then fills the header before building the
 * pager, and both steps read the story. The challenge button takes the first video from the page
 * under the selected tab, reports an analytics event and opens the editor with that video.
 */
package cn.galvivo.modules.story.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.ui.adapter.CategoryPagerAdapter;
import cn.galvivo.modules.story.ui.fragment.VideoListFragment;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Story story;
    private CategoryPagerAdapter pagerAdapter;
    private ImageView challengeImage;
    private ImageView backImage;

    /**
     * Left empty until initViewPager adds the two titles, which happens after the adapter has been
     * built with this list.
     */
    private ArrayList<String> tabTitles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_with_tab);
        // Must be present, with a non-null user, or the setup calls below fail on null.
        story = getIntent().getParcelableExtra("story");
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        challengeImage = (ImageView) findViewById(R.id.img_challenge);
        challengeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab position doubles as the adapter's fragment index, which holds because
                // setupWithViewPager keeps tabs and pages in step.
                int position = tabLayout.getSelectedTabPosition();
                VideoListFragment categoryFragment = pagerAdapter.getFragment(position);
                Video video = categoryFragment.getFirstVideo();
                // With no first video, for example an empty list, the tap does nothing and reports
                // nothing.
                if(video != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("place", "more");
                        // A JSON failure only prints the stack trace, and the editor still opens.
                        Analytics.reportStatus(181, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StoryEditActivity.start(activity, video, false);
                }
            }
        });
        // This view id comes from a different R class than the other views.
        backImage = (ImageView) findViewById(com.moxin.caipai.R.id.img_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initStoryViews();
        initViewPager();

    }


    private void initViewPager() {
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), story.getStory_id(), tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // Tabs are linked before titles exist, so notifyDataSetChanged below is what makes the
        // pager and tabs show the two titles.
        tabLayout.setupWithViewPager(viewPager);
        tabTitles.add("人气");
        tabTitles.add("最新");
        pagerAdapter.notifyDataSetChanged();
    }

    private void initStoryViews() {
        TextView storyName = (TextView) findViewById(R.id.tv_story_name);
        TextView storyDesc = (TextView) findViewById(R.id.tv_story_desc);
        ImageView userAvatar = (ImageView) findViewById(R.id.user_icon);
        TextView userName = (TextView) findViewById(R.id.tv_user_name);
        TextView joinCount = (TextView) findViewById(R.id.tv_join_count);

        storyName.setText(story.getStory_name());
        storyDesc.setText(story.getStory_desc());
        ImageLoader.loadImageAuto(activity, story.getUser().getIcon(), R.mipmap.mine_unlogin, userAvatar);
        userName.setText(story.getUser().getName());
        joinCount.setText(story.getStory_total_count_desc());
    }

    public static class VideoListResp implements BaseBean {
        private List<Video> video_list;

        public List<Video> getVideo_list() {
            return video_list;
        }

        public void setVideo_list(List<Video> video_list) {
            this.video_list = video_list;
        }
    }
}
