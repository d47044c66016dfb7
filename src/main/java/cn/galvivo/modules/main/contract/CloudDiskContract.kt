/*
 * Declares what a cloud disk screen and its data source must provide. Model returns RxJava
 * Observables for paged listing and for deleting a work. View2 receives the presenter's results,
 * refresh and loading state changes, toasts and selection clearing.
 */
package cn.galvivo.modules.main.contract

import cn.galvivo.bean.BaseResponse
import cn.galvivo.modules.main.model.bean.CloudDiskEntity
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity

import io.reactivex.Observable

/**
 * 云盘
 */
interface CloudDiskContract {
    interface View2 {
        fun showData(data: CloudDiskEntity)

        fun showMore(data: CloudDiskEntity)

        fun showRefreshing()

        fun showError(e: Throwable)

        fun showToast(msg: String)

        fun onDeleteSuccess()

        fun onRefreshFailed()

        fun clearSelection()

        fun hideLoading()
    }


    interface Model {
        fun loadList(kind: String, page: Int, size: Int): Observable<CloudDiskEntity>

        fun deleteWork(postDeleteWorkEntity: PostDeleteWorkEntity):Observable<BaseResponse<Any>>
    }
}
