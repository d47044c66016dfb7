/*
 * Grid of shared materials that match the tag extra, fetched from the server in pages of 20.
 * onCreate reads the tag and then starts a refresh. Through unifyListener, the loader's fetchList
 * supplies the first page and loadPage supplies each later page.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.util.ToastUtil;

import java.util.List;

public class SearchMaterialActivity extends GridViewActivity<Material> {

    private int pageSize = 20;
    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getIntent().getStringExtra("tag");
        onRefresh(false);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
    }

    @Override
    protected void loadData(int scrollState, String pagingTag) {
        // scrollState and pagingTag are not used; paging is left to unifyListener and the loader.
        unifyListener.loadMore(xBaseView, loader);
    }

    @Override
    protected void onRefresh(boolean isStartAutoRefresh) {
        unifyListener.refreshData(xBaseView, this,
                0, 0, loader, isStartAutoRefresh);
    }

    /**
     * The loader reads tag when it is called, not when it is created, so it sends the value that
     * onCreate sets before its first refresh.
     */
    BaseListLoader.DataSource loader = new BaseListLoader.EmptyDataSource() {
        @Override
        public List fetchList(boolean isUseCache) {
            return ServerApi.searchMaterials(null, pageSize, null, tag);
        }

        @Override
        public List loadPage(int page) {
            return ServerApi.searchMaterials(page, pageSize, null, tag);
        }
    };

    @Override
    protected void updateSelectedCount(Integer count) {

    }

    @Override
    protected void onDeleteItems(List<Material> deletedItems) {

    }

    @Override
    protected float getImageRatio() {
        // Thumbnails are 16:9, about 1.78 units wide per unit of height.
        return 16.f / 9.f;
    }

    @Override
    protected String getItemTitle(Material material) {
        return JsonFieldUtils.getMySringTime(material.getSharedAt());
    }

    @Override
    protected void onItemClick(Material material) {
        // A material whose renderer value is above AppConfig.sessionPort gets an update prompt
        // instead of the detail screen.
        if (material.getRenderer() > AppConfig.sessionPort) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.update_app_));
        } else {
            Intent intent = new Intent(this, SqureMaterialDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("material", material);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected boolean hasNoData() {
        return false;
    }

}
