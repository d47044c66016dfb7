/*
 * Shows the server's custom template list in a two-column grid and opens a template's detail
 * screen when an item is tapped. onCreate builds the adapter and grid before it starts the request
 * and before initListeners, which attaches the item listener to that adapter. The request sends
 * the render context's version; a response with a body and data replaces the adapter's list. A
 * failure or an empty body leaves the grid as it was. The top bar's right button opens the user's
 * own list, or login when the user is not signed in.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.short_film.bean.CustomListInfo;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomListActivity extends BaseActivity {

    @BindView(R.id.topBar)
    TopBar mTopBar;
    /**
     * This id comes from com.moxin.caipai.R, not cn.galvivo.R.
     */
    @BindView(com.moxin.caipai.R.id.rv_list)
    RecyclerView mRvList;
    private CustomListInfo listInfo;
    private CustomListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_list);
        ButterKnife.bind(this);

        // initRecyclerView must run before initListeners, which dereferences adapter.
        initRecyclerView();
        loadTemplateList();
        initListeners();
    }

    private void initListeners() {
        mTopBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21002);
                // A user who is not logged in goes to login instead of the own-templates list.
                if(!ServerApi.isLoggedIn()){
                    RegisterAndLoginActivity.start(CustomListActivity.this, true, false);
                }else{
                    CustomListMineActivity.start(CustomListActivity.this);
                }
            }
        });
        mTopBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21001);
                finish();
            }
        });
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The clicked row's bean is taken from the adapter's current data, and only its
                // template id is passed on.
                CustomListInfo.TemplateListBean info = (CustomListInfo.TemplateListBean) adapter.getData().get(position);
                CustomDetailActivity.start(CustomListActivity.this,info.getTemplate_id());
            }
        });
    }

    private void initRecyclerView() {
        adapter = new CustomListAdapter(R.layout.item_custom_list);
        mRvList.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this,2);
        mRvList.setLayoutManager(layoutManager);
        final int verticalGap = AppUtil.dp2px(10.0F);
        Rect screenRect = MyApplication.getScreenRect();
        // Half the width left after two 167dp columns. Example: a 1080px screen where dp2px(167)
        // is 501 gives (1080-1002)/2 = 39.
        final int horizontalGap = (screenRect.width() - AppUtil.dp2px(167.0F) * 2) / 2;
        // Two-column grid: split the leftover width unevenly so both columns sit symmetrically
        mRvList.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int p = parent.getChildAdapterPosition(view);
                // Positions 0 and 1 form the first row and get the top gap; every item gets the
                // bottom gap.
                if (p == 0 || p == 1) {
                    outRect.top = verticalGap;
                } else {
                    outRect.top = 0;
                }
                if (p%2 == 0) {
                    // With horizontalGap 39, even positions get left 26 and right 13, odd
                    // positions left 13 and right 26, for 78px across the row.
                    outRect.left = horizontalGap/3*2;
                    outRect.right = horizontalGap/3;
                } else {
                    outRect.left = horizontalGap/3;
                    outRect.right = horizontalGap/3*2;
                }
                outRect.bottom = verticalGap;
            }
        });
    }

    private void loadTemplateList() {
        // The list requested depends on the render context's version string.
        String version = FilmRenderManager.getInstance().getRenderContext().getVersion();
        RetrofitManager.getInstance().getApi().getCustomList(version)
                .enqueue(new Callback<BaseResponse<CustomListInfo>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<CustomListInfo>> call, Response<BaseResponse<CustomListInfo>> response) {
                        // A missing body or data leaves listInfo and the grid unchanged.
                        if (response.body() == null || response.body().data == null) {
                            return;
                        }
                        listInfo = response.body().data;
                        bindTemplates();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<CustomListInfo>> call, Throwable t) {

                    }
                });
    }

    private void bindTemplates() {
        // The new template list replaces the adapter's data and then redraws the grid.
        adapter.setNewData(listInfo.getTemplate_list());
        adapter.notifyDataSetChanged();
    }

    public static void start(Context from){
        Intent intent = new Intent(from, CustomListActivity.class);
        from.startActivity(intent);
    }

    class CustomListAdapter extends BaseQuickAdapter<CustomListInfo.TemplateListBean,BaseViewHolder> {

        CustomListAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, CustomListInfo.TemplateListBean item) {
            bindItem(helper, item);
        }

        protected void bindItem(BaseViewHolder holder, CustomListInfo.TemplateListBean elem) {
            holder.setText(com.moxin.caipai.R.id.title_text, elem.getName());
            ImageView imageView = holder.getView(R.id.image_view);
            // The logo is only loaded when the URL passes isNotEmpty; otherwise loadImage is
            // skipped and the image view is left untouched.
            if (CollectionUtil.isNotEmpty(elem.getLogo_url())) {
                ImageLoader.loadImage(CustomListActivity.this, elem.getLogo_url(), 0, imageView);
            }
        }
    }

}
