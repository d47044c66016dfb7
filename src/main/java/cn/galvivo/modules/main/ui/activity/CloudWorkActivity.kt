/*
 * Shows a paged list of works stored in the cloud, with per-item download and a multi-select edit
 * mode for deleting items. CloudDiskListPresenter loads pages and answers through the View2
 * callbacks (showData, showMore, clearSelection, onDeleteSuccess). The shared
 * DownLoadLocalAndDraftPresenter instance reports download events through an ActionListener, which
 * edits the matching Work in place and refreshes the list. Flags on each Work (isEditing,
 * isChoose, download_status, progress) drive the adapter's rows, so every list change rewrites
 * those flags and then notifies the adapter.
 */
package cn.galvivo.modules.main.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import cn.galvivo.R
import cn.galvivo.application.BaseActivity
import cn.galvivo.modules.main.callback.ActionListener
import cn.galvivo.modules.main.contract.CloudDiskListContract
import cn.galvivo.modules.main.model.bean.CloudDiskEntity
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity
import cn.galvivo.modules.main.model.bean.Work
import cn.galvivo.modules.main.presenter.DownLoadLocalAndDraftPresenter
import cn.galvivo.modules.main.presenter2.CloudDiskListPresenter
import cn.galvivo.modules.main.ui.adapter.CloudWorkAdapter
import cn.galvivo.util.ToastUtil

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import kotlinx.android.synthetic.main.activity_cloud_work.*

class CloudWorkActivity : BaseActivity(), CloudDiskListContract.View2,
        BaseQuickAdapter.RequestLoadMoreListener {

    lateinit var presenter: CloudDiskListPresenter
    lateinit var downLoadPresenter: DownLoadLocalAndDraftPresenter
    lateinit var adapter: BaseQuickAdapter<Work, BaseViewHolder>

    // Counts only items that arrived through showMore; the first page is not added, and
    // clearSelection resets it to 0.
    private var loadedCount: Int = 0
    private val pageSize: Int = 20
    // Set when a later page returns fewer than pageSize items, so onLoadMoreRequested stops asking
    // for more.
    private var loadedAll: Boolean = false
    // Mirrors the isEditing flag on the items, so pages that arrive later match the current mode.
    private var editing: Boolean = false
    private var downloadListener: ActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_work)
        presenter = CloudDiskListPresenter(this)
        downLoadPresenter = DownLoadLocalAndDraftPresenter.sInstance
        initListener()
        // initListener must run before this call, or the download presenter would receive a null
        // listener.
        downLoadPresenter.setListener(downloadListener)
        initViews()
        loadData()
    }

    // Each callback finds the Work by work_id and sets download_status: 1 on start and progress, 2
    // while waiting, and 0 after completion or failure. If the id is not in the current list,
    // nothing changes, but the list is still refreshed.
    private fun initListener() {
        downloadListener = object : ActionListener {
            override fun onProgress(workId: String, progress: Int) {
                val work = adapter.data.firstOrNull { it.work_id ==  workId}
                work?.run {
                    this.progress = progress
                    this.download_status = 1
                }
                adapter.notifyDataSetChanged()
            }

            override fun onStarted(workId: String) {
                val work = adapter.data.firstOrNull { it.work_id ==  workId}
                work?.run {
                    this.progress = 0
                    this.download_status = 1
                }
                adapter.notifyDataSetChanged()
            }

            override fun onCompleted(workId: String) {
                ToastUtil.showToast(this@CloudWorkActivity, "下载完成")
                val work = adapter.data.firstOrNull { it.work_id ==  workId}
                work?.run {
                    this.progress = 0
                    this.download_status = 0
                }
                adapter.notifyDataSetChanged()
            }

            override fun onWaiting(workId: String) {
                val work = adapter.data.firstOrNull { it.work_id ==  workId}
                work?.run {
                    this.download_status = 2
                }
                adapter.notifyDataSetChanged()
            }

            override fun onFailed(workId: String, text: String?) {
                ToastUtil.showToast(this@CloudWorkActivity, text ?: "下载失败")
                val work = adapter.data.firstOrNull { it.work_id ==  workId}
                work?.run {
                    this.progress = 0
                    this.download_status = 0
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun initViews() {
        // Pull-to-refresh starts off, and onLoadMoreRequested turns it off again. Refreshing
        // happens through reloadData instead.
        swipe_refresh.isEnabled = false
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                reloadData()
            }
        })
        (topBarRightBtn as Button).setTextColor(Color.parseColor("#F55A45"))
        topBarRightBtn.setOnClickListener {
            toggleEditMode()
        }
        rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = CloudWorkAdapter(ArrayList())
        val emptyView = layoutInflater.inflate(R.layout.layout_work_empty, rv_list.parent as ViewGroup, false)
        adapter.emptyView = emptyView
        adapter.setOnLoadMoreListener(this, rv_list)
        adapter.disableLoadMoreIfNotFullPage()
        // The adapter's data is typed loosely here, so it is cast back to Work. A tap on the
        // choose icon only flips the selection flag of that row.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val work = adapter.data[position] as Work
            when (view.id) {
                R.id.iv_choose -> {
                    work.isChoose = !work.isChoose
                    adapter.notifyItemChanged(position)
                }
                R.id.ll_download -> {
                    // A download can start only when the item's status is 0. Items that are
                    // downloading (1) or waiting (2) ignore the tap.
                    if (work.download_status == 0) {
                        downLoadPresenter.downLoadWork(work)
                    }
                }
            }
        }
        rv_list.adapter = adapter
        // Collects the ids of all chosen items. With none chosen, a toast is shown and no request
        // is sent. On success, onDeleteSuccess reloads the first page.
        tv_delete.setOnClickListener {
            val postDeleteWorkEntity = PostDeleteWorkEntity()
            adapter.data.forEach{
                if(it.isChoose){
                    postDeleteWorkEntity.work_list.add(it.work_id)
                }
            }
            if(postDeleteWorkEntity.work_list.size == 0){
                ToastUtil.showToast(this@CloudWorkActivity, "未选择要删除的项目")
                return@setOnClickListener
            }
            disposables.add(presenter.deleteWork(postDeleteWorkEntity))
        }
    }

    private fun loadData() {
        disposables.add(presenter.loadData("work", 0, pageSize))
    }

    fun reloadData() {
        disposables.add(presenter.loadData( "work", 0, pageSize))
    }

    // Edit mode cannot change while a download is running, so status changes from the listener
    // never collide with selection.
    private fun toggleEditMode() {
        if(downLoadPresenter.isDownLoading){
            ToastUtil.showToast(this@CloudWorkActivity, "当前有任务正在下载，无法编辑")
            return
        }
        // The map changes the existing Work objects and returns them, so replaceData gets the same
        // items with isEditing flipped.
        adapter.replaceData(adapter.data.map { it.isEditing = !it.isEditing;it })
        editing = !editing
        if (editing) {
            tv_delete.visibility = View.VISIBLE
            topBarRightBtn.text = "取消"
        } else {
            // Leaving edit mode also clears every selection, so a later edit session starts with
            // nothing chosen.
            adapter.replaceData(adapter.data.map { it.isChoose = false;it })
            tv_delete.visibility = View.GONE
            topBarRightBtn.text = "编辑"
        }
    }

    override fun showRefreshing() {
    }

    override fun showData(data: CloudDiskEntity) {
        cl_loading_page.visibility = View.GONE
        // Replaces the whole list with the first page. Each item gets the current edit mode,
        // status 2 if the download presenter still has it queued, and isDraft false.
        adapter.replaceData(data.work_list.map { it.isEditing = editing;if(downLoadPresenter.isWaiting(it.work_id)){it.download_status = 2};it.isDraft = false;it })
    }

    override fun onRefreshFailed() {
        cl_loading_page.visibility = View.GONE
    }

    override fun clearSelection() {
        adapter.setEnableLoadMore(true)
        loadedAll = false
        loadedCount = 0
    }

    override fun showMore(data: CloudDiskEntity) {
        // For example, with pageSize 20, a page of 7 items sets loadedAll and raises loadedCount
        // by 7. A full page of 20 leaves it false.
        loadedAll = data.work_list.size < pageSize
        adapter.addData(data.work_list.map { it.isEditing = editing;if(downLoadPresenter.isWaiting(it.work_id)){it.download_status = 2};it.isDraft = false;it })
        loadedCount += data.work_list.size
        adapter.loadMoreComplete()
    }

    override fun showError(error: Throwable) {
        adapter.loadMoreFail()
    }

    override fun onLoadMoreRequested() {
        swipe_refresh.isEnabled = false
        // With fewer than 20 items loaded, the first page was already short, so loading ends at
        // once.
        if (adapter.data.size < pageSize) {
            adapter.loadMoreEnd(false)
        } else {
            if (loadedAll) {
                adapter.loadMoreEnd()
            } else {
                // the first page is not counted in loadedCount, so skip it here
                disposables.add(presenter.loadData("work", loadedCount + pageSize, pageSize))
            }
        }
    }

    override fun showToast(message: String) {
        ToastUtils.showShort(message)
    }

    // Only stops the refresh spinner. The full-page loading view is hidden in showData and
    // onRefreshFailed instead.
    override fun hideLoading() {
        swipe_refresh.isRefreshing = false
    }

    // Reloads from offset 0, so the deleted items disappear and paging starts again.
    override fun onDeleteSuccess() {
        reloadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        downloadListener = null
    }
}
