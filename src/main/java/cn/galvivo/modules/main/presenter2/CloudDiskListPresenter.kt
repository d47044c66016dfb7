/*
 * Connects a CloudDiskListContract.View2 to its Model. loadData fetches one page of a kind and
 * either replaces or appends the shown data, and deleteWork sends a delete request behind a
 * progress dialog. Each method subscribes at once and returns the Disposable, so the caller owns
 * cancelling it. Nothing is kept between calls, and the page number alone picks refresh or
 * load-more.
 */
package cn.galvivo.modules.main.presenter2

import android.content.Context

import cn.galvivo.bean.BaseResponse
import cn.galvivo.modules.main.contract.CloudDiskListContract
import cn.galvivo.modules.main.model.CloudDiskListModel
import cn.galvivo.modules.main.model.bean.CloudDiskEntity
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity
import cn.galvivo.util.AppUtil

import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver

/**
 * A different Model can be passed in; otherwise a new CloudDiskListModel is built.
 */
class CloudDiskListPresenter(val mView: CloudDiskListContract.View2, private val mModel: CloudDiskListContract.Model = CloudDiskListModel()) {

    fun loadData(kind: String, page: Int, size: Int): Disposable {
        // Page 0 is a refresh: the selection is cleared first, and loading is hidden on both
        // success and failure. Any other page, for example 2, appends through showMore and reports
        // errors through showError without calling hideLoading.
        return if (page == 0) {
            mView.showRefreshing()
            mView.clearSelection()
            mModel.loadList(kind, page, size)
                    .subscribeWith(object : DisposableObserver<CloudDiskEntity>() {
                        override fun onNext(t: CloudDiskEntity) {
                            mView.showData(t)
                            mView.hideLoading()
                        }

                        override fun onError(e: Throwable) {
                            mView.onRefreshFailed()
                            mView.hideLoading()
                            mView.showToast("数据获取失败")
                        }

                        override fun onComplete() {
                        }
                    })
        } else {
            mModel.loadList(kind, page, size)
                    .subscribeWith(object : DisposableObserver<CloudDiskEntity>() {
                        override fun onNext(t: CloudDiskEntity) {
                            mView.showMore(t)
                        }

                        override fun onError(e: Throwable) {
                            mView.showError(e)
                        }

                        override fun onComplete() {
                        }
                    })
        }
    }


    fun deleteWork(postDeleteWorkEntity: PostDeleteWorkEntity): Disposable {
        // The view must also be a Context, or this cast throws ClassCastException before any
        // request is sent. The dialog is shown before subscribing and dismissed in both onNext and
        // onError.
        val dialog = AppUtil.showProgressDialog(mView as Context, "正在删除")
        return mModel.deleteWork(postDeleteWorkEntity)
                .subscribeWith(object : DisposableObserver<BaseResponse<Any>>() {
                    override fun onNext(t: BaseResponse<Any>) {
                        // Prefers the server's msg and falls back to a fixed text when msg is
                        // null.
                        mView.showToast(t.msg ?: "删除成功")
                        mView.clearSelection()
                        mView.onDeleteSuccess()
                        AppUtil.safeDismiss(dialog)
                    }

                    override fun onError(e: Throwable) {
                        mView.showToast(e.message ?: "删除失败")
                        AppUtil.safeDismiss(dialog)
                    }

                    override fun onComplete() {
                    }

                })
    }
}
