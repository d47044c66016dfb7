/*
 * A search variant of MaterialFragment that fetches materials for the keyword set by
 * MaterialSearchActivity, 20 per request. A refresh requests with no offset, replaces the stored
 * response and the adapter contents, and tells the host activity whether anything was found. A
 * non-refresh request starts at the size of the stored list and appends the new items.
 */
package cn.galvivo.ui.activity.slide;

import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.Callbacks;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MaterialSearchFragment extends MaterialFragment {

    public String keyword;
    public static MaterialSearchFragment newInstance() {
        return new MaterialSearchFragment();
    }

    /**
     * Left empty: this fragment loads only through loadMaterials, which the activity drives.
     */
    @Override
    protected void loadData(final Callbacks.ResultCallback callback, boolean showProgressBar, final boolean keepCurrentDate) {

    }

    @Override
    protected void loadMaterials(final boolean refresh) {

        // The offset stays null for a refresh or when nothing is stored yet; otherwise it is the
        // count already held, so 20 stored items give offset 20.
        Integer offset = null;
        if (refresh == false && response != null && CollectionUtil.hasCollectionItems(response.material_list)) {
            offset = response.material_list.size();
        }
        RetrofitManager.getInstance().getApi().searchMaterials(keyword, offset, 20).enqueue(new Callback<MaterialBeanResponse>() {
            @Override
            public void onResponse(Call<MaterialBeanResponse> call, Response<MaterialBeanResponse> response) {
                if (response != null && response.body() != null) {
                    MaterialBeanResponse searchMaterialResp = response.body();
                    if (refresh) {
                        // Qualified with the outer class because the callback parameter named
                        // response hides the inherited field.
                        MaterialSearchFragment.this.response = searchMaterialResp;
                        // The host may be gone when the reply arrives, so the activity is only
                        // notified while one is attached.
                        if (getActivity() != null) {
                            ((MaterialSearchActivity)getActivity()).updateResultVisibility(CollectionUtil.hasCollectionItems(searchMaterialResp.material_list));
                        }
                        adapter.setMaterials(searchMaterialResp.material_list);
                    } else {
                        adapter.appendMaterials(searchMaterialResp.material_list);
                    }
                }
            }

            @Override
            public void onFailure(Call<MaterialBeanResponse> call, Throwable t) {
            }
        });
    }
}
