/*
 * Renders the cloud work list: each Work becomes a row of item_list_cloud_work with its logo,
 * name, size and update time. While the item is being edited, the row swaps its download area for
 * a selection icon, which reflects isChoose. Outside editing, download_status picks between a
 * download icon, a percentage and a waiting label. Taps on the choose icon and the download area
 * go to the adapter's item-child click listener set by the owning screen.
 */
package cn.galvivo.modules.main.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.galvivo.R
import cn.galvivo.modules.main.model.bean.Work
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CloudWorkAdapter(data: MutableList<Work>)
    : BaseQuickAdapter<Work, BaseViewHolder>(R.layout.item_list_cloud_work, data) {

    override fun convert(helper: BaseViewHolder, item: Work) {
        val ivChoose = helper.getView<View>(R.id.iv_choose) as ImageView
        val ivContent = helper.getView<View>(R.id.iv_content) as ImageView
        val tvTitle = helper.getView<View>(R.id.tv_title) as TextView
        val tvSize = helper.getView<View>(R.id.tv_size) as TextView
        val tvUpdateTime = helper.getView<View>(R.id.tv_update_time) as TextView
        val llDownload = helper.getView<View>(R.id.ll_download) as LinearLayout
        val ivDownload = helper.getView<View>(R.id.iv_download) as ImageView
        val tvProgress = helper.getView<View>(R.id.tv_progress) as TextView
        // Exactly one of the choose icon and the download block is visible per row, depending on
        // editing mode.
        if (item.isEditing) {
            ivChoose.visibility = View.VISIBLE
            llDownload.visibility = View.GONE
        } else {
            ivChoose.visibility = View.GONE
            llDownload.visibility = View.VISIBLE
        }

        // The selected or empty icon is always reset, so that reused holders can't show a stale
        // choice.
        if (item.isChoose) {
            ivChoose.setImageResource(R.drawable.cloud_list_icon_selected)
        } else {
            ivChoose.setImageResource(R.drawable.cloud_list_icon_none)
        }
        // The placeholder covers the cell until Glide finishes, and dontAnimate avoids a fade on
        // every rebind.
        com.bumptech.glide.Glide.with(ivChoose.context).load(item.logo_url).dontAnimate().placeholder(R.drawable.placeholder_100_100).into(ivContent)
        tvTitle.text = item.name
        tvSize.text = item.size
        tvUpdateTime.text = item.update_time

        // For example, status 1 with progress 7 shows "7%". Status 2 shows the waiting text, and 0
        // or any other value falls back to the download icon.
        when (item.download_status) {
            0 -> {
                ivDownload.visibility = View.VISIBLE
                tvProgress.visibility = View.GONE
            }
            1 -> {
                ivDownload.visibility = View.GONE
                tvProgress.visibility = View.VISIBLE
                tvProgress.text = item.progress.toString() + "%"
            }
            2 -> {
                ivDownload.visibility = View.GONE
                tvProgress.visibility = View.VISIBLE
                tvProgress.text = "等待中"
            }
            else -> {
                ivDownload.visibility = View.VISIBLE
                tvProgress.visibility = View.GONE
            }
        }

        // Both ids are reported with the row position to the listener attached by the screen that
        // owns this adapter.
        helper.addOnClickListener(R.id.iv_choose)
        helper.addOnClickListener(R.id.ll_download)
    }

}
