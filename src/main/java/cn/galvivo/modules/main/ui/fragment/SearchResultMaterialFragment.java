/*
 * Shows material search results for the inherited keyword as a paged list of 16:9 slides, with a
 * blank view when a search succeeds but finds nothing. search starts a refresh on the list. The
 * anonymous SlideAdapter answers refresh and load-more by handing the list and materialLoader to
 * its reloadData and loadMore. materialLoader fetches pages of 20 from ServerApi and updates the
 * blank view when a load finishes. Tapping an item opens its detail screen, or shows a toast when
 * the item's renderer value is above AppConfig.sessionPort.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ui.activity.SqureMaterialDetailActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.SlideAdapter;
import cn.galvivo.ui.view.v4.SpaceItemDecoration;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;

import java.util.List;

public class SearchResultMaterialFragment extends BaseSearchFragment {

    private XBaseView<Material, SlideAdapter.SlideViewHolder> materialList;
    private BlankView blankView;
    /**
     * The adapter's callbacks read materialList and materialLoader when they run, so the list must
     * be created in onCreateView before any refresh.
     */
    private BaseListLoader<Material, SlideAdapter.SlideViewHolder> materialAdapter = new SlideAdapter<Material, SlideAdapter.SlideViewHolder>() {

        @Override
        public SlideViewHolder createHolder(View view, boolean isItem) {
            return new SlideViewHolder(view, isItem);
        }

        @Override
        public void onItemClick(View view, Material material) {
            // An item whose renderer is greater than AppConfig.sessionPort shows the update_app_
            // toast and does not open.
            if (material.getRenderer().intValue() > AppConfig.sessionPort) {
                ToastUtil.showToast(getLoaderContext(), MyApplication.getResString(R.string.update_app_));
            } else {
                Intent intent = new Intent(getLoaderContext(), SqureMaterialDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("material", material);
                intent.putExtras(bundle);
                // Starting the activity through the fragment sends its result back to this
                // fragment's onActivityResult with request code 0.
                SearchResultMaterialFragment.this.startActivityForResult(intent, 0);
            }
        }

        @Override
        public void onRefresh(boolean isPullDown) {
            // Each refresh logs a search event with the current keyword through StatService before
            // reloading.
            StatService.onEvent(getLoaderContext(), "search_materail", SearchResultMaterialFragment.this.keyword);
            SearchResultMaterialFragment.this.materialAdapter.reloadData(SearchResultMaterialFragment.this.materialList,
                    SearchResultMaterialFragment.this.materialLoader, false);
        }

        @Override
        public void onLoadMore(boolean isSilence) {
            SearchResultMaterialFragment.this.materialAdapter.loadMore(SearchResultMaterialFragment.this.materialList,
                    SearchResultMaterialFragment.this.materialLoader);
        }

        @Override
        protected String getSubtitle(Material material) {
            // The subtitle is the item's publish time, formatted by JsonFieldUtils.
            return JsonFieldUtils.getMySringTime(material.getPublishedAt());
        }

        @Override
        protected Context getLoaderContext() {
            return SearchResultMaterialFragment.this.getContext();
        }

        //16:9
        @Override
        protected float getRatio() {
            // 16 / 9 = 1.7777…, rounded to a float.
            return 1.7777778F;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);

        materialList = (XBaseView<Material, SlideAdapter.SlideViewHolder>) view.findViewById(R.id.list);
        // The adapter handles the list's refresh and load-more events.
        materialList.setUnifyListener(materialAdapter);
        materialList.addItemDecoration(new SpaceItemDecoration());

        blankView = (BlankView) view.findViewById(R.id.blank_view);

        return view;
    }

    @Override
    protected void search() {
        if (materialList != null) {
            materialList.startRefresh();
        }
    }

    /**
     * fetchList asks for the first page with a null page argument, and loadPage passes the page
     * number it is given; both request 20 items for the keyword.
     */
    BaseListLoader.DataSource<Material> materialLoader = new BaseListLoader.EmptyDataSource<Material>() {

        @Override
        public List<Material> loadPage(int page) {
            return ServerApi.getSceneList(page, 20, null, keyword);
        }

        @Override
        public List<Material> fetchList(boolean isRefreshData) {
            return ServerApi.getSceneList(null, 20, null, keyword);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setLoadComplete(boolean success) {
            // The blank view changes only on success: with data it is hidden, and with none it
            // shows the search_material_none promote text. A failed load leaves it as it was.
            if (success) {
                if (EmptyCheckUtil.isNotEmpty(materialList.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.search_material_none));
                }
            }
        }
    };
}
