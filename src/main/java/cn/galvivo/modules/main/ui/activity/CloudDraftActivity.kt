/*
 * Shows the user's cloud drafts as a paged list where rows can be selected and deleted in edit
 * mode or downloaded one by one. CloudDiskPresenter fetches pages of "draft" works and reports
 * back through the View2 callbacks: showData replaces the list, and showMore appends a page.
 * Download requests go to the shared DownLoadLocalAndDraftPresenter, whose ActionListener
 * callbacks find the matching row by work_id and update its progress and download_status. A
 * successful delete reloads the first page.
 */
package cn.galvivo.modules.main.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewGroup

import cn.galvivo.R
import cn.galvivo.application.BaseActivity
import cn.galvivo.modules.main.callback.ActionListener
import cn.galvivo.modules.main.contract.CloudDiskContract
import cn.galvivo.modules.main.model.bean.CloudDiskEntity
import cn.galvivo.modules.main.model.bean.PostDeleteWorkEntity
import cn.galvivo.modules.main.model.bean.Work
import cn.galvivo.modules.main.presenter.DownLoadLocalAndDraftPresenter
import cn.galvivo.modules.main.presenter2.CloudDiskPresenter
import cn.galvivo.modules.main.ui.adapter.CloudDraftAdapter
import cn.galvivo.util.ToastUtil

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import kotlinx.android.synthetic.main.activity_cloud_draft.*

/**
 * 云端草稿箱列表，支持编辑、删除和下载草稿
 */
class CloudDraftActivity : BaseActivity(), CloudDiskContract.View2, BaseQuickAdapter.RequestLoadMoreListener {

    // Loads draft pages and deletes works; each returned Disposable is added to disposables.
    lateinit var mPresenter: CloudDiskPresenter
    // Shared singleton; its isDownLoading and isWaiting state is read when toggling edit mode and
    // when pages arrive.
    lateinit var mDownLoadPresenter: DownLoadLocalAndDraftPresenter
    lateinit var mAdapter: BaseQuickAdapter<Work, BaseViewHolder>
    // Counts only rows appended by showMore, so the first page is not included; it is the base for
    // the next page's offset.
    private var loadedCount: Int = 0
    // Set when an appended page holds fewer than pageSize rows, so the next load-more request ends
    // paging.
    private var isLastPage = false
    private val pageSize = 20
    // New rows from showData and showMore copy this into isEditing, so freshly loaded rows match
    // the current mode.
    private var isEditMode = false
    private var downloadListener: ActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_draft)

        mPresenter = CloudDiskPresenter(this)

        mDownLoadPresenter = DownLoadLocalAndDraftPresenter.sInstance

        //注册是为了监听
        initDownloadListener()
        // The listener reads mAdapter, which is only assigned in initViews on the next line.
        mDownLoadPresenter.setListener(downloadListener)

        // Must run before loadFirstPage, because showData writes its results into mAdapter.
        initViews()

        //刷新界面
        loadFirstPage()
    }

    private fun initDownloadListener() {
        downloadListener = object : ActionListener {
            override fun onProgress(workId: String, percent: Int) {
                // A work that is not in the loaded list is skipped, but the list is still redrawn.
                val work = mAdapter.data.firstOrNull { it.work_id == workId }
                work?.run {
                    progress = percent
                    // download_status 1 means a download is running. onWaiting sets 2 for waiting,
                    // and completion or failure resets it to 0.
                    download_status = 1
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onStarted(workId: String) {
                val work = mAdapter.data.firstOrNull { it.work_id == workId }
                work?.run {
                    progress = 0
                    download_status = 1
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onCompleted(workId: String) {
                ToastUtil.showToast(this@CloudDraftActivity, "下载完成")

                val work = mAdapter.data.firstOrNull { it.work_id == workId }
                work?.run {
                    progress = 0
                    download_status = 0
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onWaiting(workId: String) {
                val work = mAdapter.data.firstOrNull { it.work_id == workId }
                work?.run {
                    download_status = 2
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onFailed(workId: String, reason: String?) {
                ToastUtil.showToast(this@CloudDraftActivity, reason ?: "下载失败")

                val work = mAdapter.data.firstOrNull { it.work_id == workId }
                work?.run {
                    progress = 0
                    download_status = 0
                }
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun initViews() {

        // Pull-to-refresh is switched off here and again in onLoadMoreRequested, so the list is
        // reloaded through refreshDrafts instead.
        swipe_refresh.isEnabled = false
        swipe_refresh.setOnRefreshListener { refreshDrafts() }

        topBarRightBtn.apply {
            setTextColor(Color.parseColor("#F55A45"))
            setOnClickListener { toggleEditMode() }
        }

        //设置布局显示类型
        rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mAdapter = CloudDraftAdapter(ArrayList<Work>())

        //设置空布局
        rv_list.apply {
            val emptyView = layoutInflater.inflate(R.layout.layout_draft_empty, this.parent as ViewGroup, false)
            mAdapter.emptyView = emptyView
        }

        //设置加载更多和点击事件
        mAdapter.setOnLoadMoreListener(this, rv_list)
        mAdapter.disableLoadMoreIfNotFullPage()
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as Work
            when (view.id) {
                R.id.iv_choose -> {
                    item.isChoose = !item.isChoose
                    adapter.notifyItemChanged(position)
                }

                R.id.ll_download -> {
                    // Only idle rows (status 0) start a download, so taps on running (1) or
                    // waiting (2) rows do nothing.
                    if (item.download_status == 0) {
                        mDownLoadPresenter.downLoadWork(item)
                    }
                }
            }
        }

        rv_list.adapter = mAdapter

        tv_delete.setOnClickListener {
            val delete = PostDeleteWorkEntity()
            // Collects the work_id of every row marked isChoose; rows are only marked while
            // iv_choose is visible in edit mode.
            mAdapter.data.forEach {
                if (it.isChoose) {
                    delete.work_list.add(it.work_id)
                }
            }

            if (delete.work_list.size == 0) {
                ToastUtil.showToast(this, "未选择要删除的项目")
            } else {
                // On success, onDeleteSuccess reloads the first page, and that reload drops the
                // deleted rows.
                disposables.add(mPresenter.deleteWork(delete))
            }
        }
    }

    override fun showRefreshing() {
    }

    private fun loadFirstPage() {
        disposables.add(mPresenter.loadData("draft", 0, pageSize))
    }

    fun refreshDrafts() {
        disposables.add(mPresenter.loadData("draft", 0, pageSize))
    }

    private fun toggleEditMode() {
        // Editing is refused while any download runs, so rows whose status is changing cannot be
        // selected.
        if (mDownLoadPresenter.isDownLoading) {
            ToastUtil.showToast(this, "当前有任务正在下载，无法编辑")
            return
        }
        // Flips isEditing on every row, which keeps each row in step with isEditMode as long as
        // both started out in agreement.
        mAdapter.replaceData(mAdapter.data.map {
            it.isEditing = !it.isEditing
            it
        })
        isEditMode = !isEditMode
        if (isEditMode) {
            tv_delete.visibility = View.VISIBLE
            topBarRightBtn.text = "取消"
        } else {
            // Leaving edit mode clears all selections, so a later delete cannot pick up rows
            // chosen earlier.
            mAdapter.replaceData(mAdapter.data.map {
                it.isChoose = false
                it
            })
            tv_delete.visibility = View.GONE
            topBarRightBtn.text = "编辑"
        }
    }

    override fun showData(data: CloudDiskEntity) {
        cl_loading_page.visibility = View.GONE
        data.work_list.forEach {
            it.isEditing = isEditMode
            // Reloaded Work objects start with a fresh status, so rows still queued in the
            // download presenter are marked waiting (2) again.
            if (mDownLoadPresenter.isWaiting(it.work_id)) {
                it.download_status = 2
            }
            it.isDraft = true
        }
        mAdapter.replaceData(data.work_list)
    }

    override fun onRefreshFailed() {
        cl_loading_page.visibility = View.GONE
    }

    override fun clearSelection() {
        // Resets paging after a reload. With loadedCount at 0, the next load-more asks for offset
        // 20.
        mAdapter.setEnableLoadMore(true)
        isLastPage = false
        loadedCount = 0
    }

    override fun showMore(data: CloudDiskEntity) {
        // For example, a page of 12 rows with pageSize 20 sets isLastPage, and the next request
        // calls loadMoreEnd.
        isLastPage = data.work_list.size < pageSize
        data.work_list.forEach {
            it.isEditing = isEditMode
            if (mDownLoadPresenter.isWaiting(it.work_id)) {
                it.download_status = 2
            }
            it.isDraft = true
        }
        mAdapter.addData(data.work_list)
        // After one appended page of 20, loadedCount is 20, so the next request uses offset 20 +
        // 20 = 40.
        loadedCount += data.work_list.size
        mAdapter.loadMoreComplete()
    }

    override fun showError(e: Throwable) {
        // Only the load-more footer shows the failure. Rows that are already loaded stay as they
        // are.
        mAdapter.loadMoreFail()
    }

    override fun onLoadMoreRequested() {
        swipe_refresh.isEnabled = false
        // A list with fewer than pageSize rows cannot have a second page, so paging ends without a
        // request.
        if (mAdapter.data.size < pageSize) {
            //数据不到一页时直接返回
            mAdapter.loadMoreEnd(false)
            return
        }
        if (isLastPage) {
            // 加载完成
            mAdapter.loadMoreEnd()
        } else {
            // The offset skips the first page (0 to 19), which is not counted in loadedCount.
            disposables.add(mPresenter.loadData("draft", loadedCount + pageSize, pageSize))
        }
    }

    override fun showToast(msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun hideLoading() {
        // Called by the presenter when a request finishes, so any refresh indicator stops.
        swipe_refresh.isRefreshing = false
    }

    override fun onDeleteSuccess() {
        // Reloads from offset 0, so rows removed on the server disappear from the list.
        refreshDrafts()
    }


    override fun onDestroy() {
        super.onDestroy()
        downloadListener = null
    }


}
