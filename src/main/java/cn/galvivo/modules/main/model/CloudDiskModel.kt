package cn.galvivo.modules.main.model

import cn.galvivo.bean.BaseResponse
import cn.galvivo.modules.main.contract.CloudDiskContract
import cn.galvivo.modules.main.model.bean.CloudDiskEntity
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity
import cn.galvivo.net.retrofit.BaseResponseTransformer
import cn.galvivo.net.retrofit.ObjectResponseTransformer
import cn.galvivo.net.retrofit.RetrofitManager

import io.reactivex.Observable

/**
 * Holds no state: each call fetches plainApi from RetrofitManager, which is why the presenter can
 * build one as its default.
 */
class CloudDiskModel : CloudDiskContract.Model {

    //获取云盘列表
    override fun loadList(kind: String, page: Int, size: Int): Observable<CloudDiskEntity> {
        // Arguments pass through unchanged, and the presenter treats page 0 as a refresh.
        return RetrofitManager.getInstance().plainApi
                .getCloudDiskList(kind, page, size)
                .compose(BaseResponseTransformer())
    }

    /**
     * Delete goes through ObjectResponseTransformer, unlike the BaseResponseTransformer used for the list.
     */
    override fun deleteWork(postDeleteWorkEntity: PostDeleteWorkEntity): Observable<BaseResponse<Any>> {
        return RetrofitManager.getInstance().plainApi
                .deleteWork(postDeleteWorkEntity)
                .compose(ObjectResponseTransformer())
    }
}
