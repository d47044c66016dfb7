/*
 * Shows a two-level picker of hot video tags: a category grid on top and a tag grid below, both
 * filled from the API. Intent extras can preselect a category and a tag; otherwise the first
 * category is marked and the tags for id 0 are fetched. Tag lists fetched for a non-zero category
 * after a click are kept in tagsByCategory, so switching back skips the network. Tapping a tag
 * posts an EventVideoHotTag with place, the current category and the tag through EventBus, then
 * closes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.EventVideoHotTag;
import cn.galvivo.modules.main.model.bean.VideoHotCateGory;
import cn.galvivo.modules.main.model.bean.VideoHotTag;
import cn.galvivo.modules.main.ui.adapter.CategoryAdapter;
import cn.galvivo.modules.main.ui.adapter.TagAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HotTagSelectActivity extends BaseActivity implements View.OnClickListener, CategoryAdapter.OnCategoryClickListener, TagAdapter.OnTagClickListener {

    private LinearLayout firstContainer, secondContainer;
    private BlankView emptyView;
    private TextView firstTitle, firstTip, secondTitle, secondTip;
    private RecyclerView firstTagList, secondTagList;
    private CategoryAdapter categoryAdapter;
    private TagAdapter tagAdapter;
    private List<VideoHotCateGory.CateGory> categories = new ArrayList<>();
    private List<VideoHotTag.Tag> tags = new ArrayList<>();
    /**
     * Keyed by category_id; filled only by loadTags calls made with a non-zero id outside restore
     * mode.
     */
    private HashMap<Integer, List<VideoHotTag.Tag>> tagsByCategory = new HashMap<>();
    /**
     * Preselection ids from the intent; 0 means none.
     */
    private int categoryId;
    private int tagId;
    /**
     * Passed back unchanged in the result event.
     */
    private String place;
    /**
     * Set only when the server sends a non-empty help URL; until then the top bar button does
     * nothing.
     */
    private String helpUrl;
    private VideoHotCateGory.CateGory selectedCategory;
    private VideoHotTag.Tag selectedTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_tag_select);
        categoryId = getIntent().getIntExtra("categoryid", 0);
        tagId = getIntent().getIntExtra("tagid", 0);
        place = getIntent().getStringExtra("place");

        // Turns off the video tag guide preference each time this screen opens.
        MyPreference.INSTANCE.setShowVideoTagGuide(false);
        initViews();
        loadCategories();
        // Restore mode needs both ids. A category without a tag falls back to tags for id 0,
        // although loadCategories still marks that category.
        if (categoryId != 0 && tagId != 0) {
            loadTags(categoryId, true);
        } else {
            loadTags(0, false);
        }

    }

    private void initViews() {
        firstContainer = (LinearLayout) findViewById(R.id.ll_first);
        secondContainer = (LinearLayout) findViewById(R.id.ll_second);
        emptyView = (BlankView) findViewById(R.id.bv_empty);
        firstTitle = (TextView) findViewById(R.id.tv_first_title);
        firstTip = (TextView) findViewById(R.id.tv_first_tip);
        secondTitle = (TextView) findViewById(R.id.tv_second_title);
        secondTip = (TextView) findViewById(R.id.tv_second_tip);
        firstTagList = (RecyclerView) findViewById(R.id.rcv_first_tags);
        secondTagList = (RecyclerView) findViewById(R.id.rcv_second_tags);

        //header
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        // Both grids have four columns, which the modulo 4 in GridSpacingDecoration depends on.
        firstTagList.setLayoutManager(new GridLayoutManager(this, 4));
        secondTagList.setLayoutManager(new GridLayoutManager(this, 4));
        // One decoration instance serves both lists; it holds only the spacing.
        GridSpacingDecoration decoration = new GridSpacingDecoration(AppUtil.dp2px(5));
        firstTagList.addItemDecoration(decoration);
        secondTagList.addItemDecoration(decoration);

        // The adapters start with the empty lists and receive data later through replaceData; this
        // activity handles their clicks.
        categoryAdapter = new CategoryAdapter(categories, this, this);
        tagAdapter = new TagAdapter(tags, this, this);
        firstTagList.setAdapter(categoryAdapter);
        secondTagList.setAdapter(tagAdapter);
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each cell gets spacing above and below and twice the spacing on its right. With 5dp
            // spacing, positions 0–2 get 10dp on the right, and positions 3 and 7 get none.
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = 0;
            // the last of every four columns gets no right spacing
            if (parent.getChildAdapterPosition(view) % 4 == 3) {
                outRect.right = 0;
            } else {
                outRect.right = spacing * 2;
            }
        }

    }

    private void loadCategories() {
        RetrofitManager.getInstance().getApi()
                .getHotCategories()
                .enqueue(new Callback<VideoHotCateGory>() {
                    @Override
                    public void onResponse(Call<VideoHotCateGory> call, Response<VideoHotCateGory> response) {
                        // A null body shows the empty view, the same as a failed call.
                        VideoHotCateGory cateGory = response.body();
                        if (cateGory == null) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setInfo(MyApplication.getAppString(R.string.no_hot_tag));
                            return;
                        }
                        if (EmptyCheckUtil.hasText(cateGory.help_url)) {
                            helpUrl = cateGory.help_url;
                        }
                        firstTitle.setText(cateGory.title);
                        firstTip.setText(cateGory.tips);
                        if (EmptyCheckUtil.hasCollectionItems(cateGory.categories)) {
                            // With a requested category, only the matching entry is marked; if
                            // none matches, nothing is selected.
                            if (categoryId != 0) {
                                for (VideoHotCateGory.CateGory cateGory1 : cateGory.categories) {
                                    if (cateGory1.category_id == categoryId) {
                                        cateGory1.select = true;
                                        selectedCategory = cateGory1;
                                        break;
                                    }
                                }
                            } else {
                                //默认选择第一个分类
                                cateGory.categories.get(0).select = true;
                                selectedCategory = cateGory.categories.get(0);
                            }
                        }
                        // Called even when the server's category list is empty.
                        categoryAdapter.replaceData(cateGory.categories);
                    }

                    @Override
                    public void onFailure(Call<VideoHotCateGory> call, Throwable t) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setInfo(MyApplication.getAppString(R.string.no_hot_tag));
                    }
                });
    }

    private void loadTags(final int categoryId, final boolean restoreSelection) {
        RetrofitManager.getInstance().getApi()
                .getHotTags(categoryId)
                .enqueue(new Callback<VideoHotTag>() {
                    @Override
                    public void onResponse(Call<VideoHotTag> call, Response<VideoHotTag> response) {
                        // A null body or a failed call hides the whole tag section.
                        VideoHotTag videoHotTag = response.body();
                        if (videoHotTag == null) {
                            secondContainer.setVisibility(View.GONE);
                            return;
                        }
                        secondContainer.setVisibility(View.VISIBLE);
                        secondTitle.setText(videoHotTag.title);
                        secondTip.setText(videoHotTag.tips);

                        // Marks every tag whose tag_id equals the requested one; if several match,
                        // the last becomes selectedTag.
                        if (restoreSelection && tagId != 0 && EmptyCheckUtil.hasCollectionItems(videoHotTag.tags)) {
                            for (VideoHotTag.Tag tag : videoHotTag.tags) {
                                if (tag.tag_id == tagId) {
                                    tag.select = true;
                                    selectedTag = tag;
                                }
                            }
                        }

                        tagAdapter.replaceData(videoHotTag.tags);
                        // Results for restore mode or id 0 are not cached, so a later click on the
                        // restored category fetches its tags again.
                        if (categoryId != 0 && !restoreSelection) {
                            tagsByCategory.put(categoryId, videoHotTag.tags);
                        }
                    }

                    @Override
                    public void onFailure(Call<VideoHotTag> call, Throwable t) {
                        secondContainer.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * A categoryId and tagId of 0 mean no preselection; place is copied into the result event.
     */
    public static void start(Context context, String place, int categoryId, int tagId) {
        Intent intent = new Intent(context, HotTagSelectActivity.class);
        intent.putExtra("categoryid", categoryId);
        intent.putExtra("tagid", tagId);
        intent.putExtra("place", place);
        context.startActivity(intent);
    }

    /**
     * Opens with no preselected category or tag.
     */
    public static void startWithPlace(Context context, String place) {
        start(context, place, 0, 0);
    }


    @Override
    public void onClick(View v) {
        // Help opens only after loadCategories has stored a URL.
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn && EmptyCheckUtil.hasText(helpUrl)) {
            H5Activity.start(this, helpUrl, true);
        }
    }

    @Override
    public void onCategoryClick(int pos, VideoHotCateGory.CateGory cateGory) {
        // A null entry or one with category_id 0 is ignored.
        if (cateGory == null) {
            return;
        }
        if (cateGory.category_id == 0) {
            return;
        }
        // Updated before the early returns below, so a later tag click always reports this
        // category.
        selectedCategory = cateGory;
        //已经选中
        if (cateGory.select && tagsByCategory.get(cateGory.category_id) != null) {
            return;
        }
        //之前已经请求过数据
        if (tagsByCategory.get(cateGory.category_id) != null) {
            List<VideoHotTag.Tag> subTags = tagsByCategory.get(cateGory.category_id);
            secondContainer.setVisibility(View.VISIBLE);
            tagAdapter.replaceData(subTags);
        } else {
            //网络加载
            loadTags(cateGory.category_id, false);
        }

        //修改选中状态
        for (VideoHotCateGory.CateGory cateGory1 : categories) {
            // Clears select on every entry of the list passed to the adapter's constructor, then
            // marks the tapped entry and redraws.
            cateGory1.select = false;
        }
        cateGory.select = true;
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTagClick(int pos, VideoHotTag.Tag tag) {
        if (tag == null) {
            return;
        }
        // A tag with tag_id 0 is ignored, like a null one.
        if (tag.tag_id == 0) {
            return;
        }
        selectedTag = tag;
        // selectedCategory is still null if no category was ever marked, and it is sent as it is.
        EventVideoHotTag eventTag = new EventVideoHotTag(place);
        eventTag.cateGory = selectedCategory;
        eventTag.tag = selectedTag;

        // Listeners receive the choice before the selection flags change and the activity
        // finishes.
        EventBus.getDefault().post(eventTag);
        //修改选中状态
        for (VideoHotTag.Tag tag1 : tags) {
            tag1.select = false;
        }

        tag.select = true;
        tagAdapter.notifyDataSetChanged();
        finish();
    }
}
