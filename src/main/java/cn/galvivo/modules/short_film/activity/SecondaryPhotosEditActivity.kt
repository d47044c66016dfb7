/*
 * Lets the user reorder, delete, add and re-crop the photos of the scenario held by
 * VideoDetailEditManager.INS, then writes them back to the renderer. onCreate registers with
 * EventBus and takes the scenario's photo list. It reads the minimum and maximum photo counts from
 * the template item at the scenario's special effect index, fetching the template list first when
 * it is missing and rereading in onTemplatesLoaded. It then builds a three-column draggable grid
 * over that list. Photos chosen elsewhere arrive as PhotoChooserEvent and are appended, and
 * re-cropped photos arrive as SelectPhotoAndVideoEvent. Back and both bar buttons go through
 * finishWithSave, which enforces the minimum, saves on a worker thread and posts a "refresh"
 * StringEvent.
 */
package cn.galvivo.modules.short_film.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ImageView
import cn.galvivo.R
import cn.galvivo.application.BaseActivity
import cn.galvivo.application.MyApplication
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent
import cn.galvivo.modules.album_new.model.bean.MediaInfo
import cn.galvivo.modules.short_film.bean.PhotoJSONBean
import cn.galvivo.modules.short_film.event.PhotoChooserEvent
import cn.galvivo.modules.short_film.event.StringEvent
import cn.galvivo.modules.short_film.manager.FilmRenderManager
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager
import cn.galvivo.modules.short_film.util.CloudLogUtil
import cn.galvivo.modules.short_film.util.SceneTypeMapper
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil
import cn.galvivo.ui.view.LoadingDialog
import cn.galvivo.util.AppUtil
import cn.galvivo.util.MessageDialog
import cn.galvivo.util.StatUtils
import cn.galvivo.util.TextFormatUtil
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import kotlinx.android.synthetic.main.activity_secondary_photos_edit.*
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 二次编辑照片界面
 */
class SecondaryPhotosEditActivity : BaseActivity(), View.OnClickListener, ShortFilmTemplateManager.TemplateListener {
    /**
     * Stays null when the system service isn't a Vibrator; drag start checks for that before
     * vibrating.
     */
    var vibrator: Vibrator? = null
    /**
     * Created in onCreate on the main thread, so posts from the save worker run there and can
     * touch views.
     */
    var handler: Handler? = null
    var progressDialog: LoadingDialog? = null
    var photoAdapter: Adapter? = null

    private val columnWidth = ScreenUtils.getScreenWidth() / 3

    /**
     * Set in onCreate only when the scenario data is a PhotoJSONBean; otherwise it stays null.
     */
    private var photoList: List<PhotoJSONBean.Photo>? = null

    /**
     * These defaults of 0 and 100 hold until a template item supplies digit-only counts.
     * minPhotoCount is what blocks leaving the screen.
     */
    private var minPhotoCount = 0
    private var maxPhotoCount = 100

    private val templateManager: ShortFilmTemplateManager = ShortFilmTemplateManager.create()
    /**
     * Both values are read once, when the activity instance is constructed, so template lookups
     * use the special effect index of the scenario current at that moment.
     */
    private val scenario = VideoDetailEditManager.INS.scenario
    private val specialEffectIndex: Int = scenario.special_effect_index


    /**
     * Nothing happens here; the count limits are reread through onTemplatesLoaded instead.
     */
    override fun onDownloadComplete(downloadId: Long) {}


    /**
     * Both top bar buttons save and close in the same way and differ only in the stat event
     * recorded.
     */
    override fun onClick(v: View?) {
        if (v === top_bar.leftButton) {
            finishWithSave()
            StatUtils.recordEvent(20423)
        } else if (v === top_bar.rightButton) {
            // 保存
            finishWithSave()
            StatUtils.recordEvent(20424)
        } else if (v === add_btn) {
            // This class overrides no onActivityResult, so the request code is not read back here.
            PhotoSelectorActivity.startPhotoForResult(this, 48521, 0, 100)
            StatUtils.recordEvent(20427)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PhotoChooserEvent) {
        //将从相册选择的图片设置到视频数据中
        val data = VideoDetailEditManager.INS.scenario.data
        // 遍历每张图片
        if (data is PhotoJSONBean) {
            // Each chosen media becomes a Photo built from its temp path, rotate count and etag,
            // keeping the original path, rotation and crop rect for later re-editing. After the
            // loop, the first photo's path becomes the scenario's cover. When the data is not a
            // PhotoJSONBean, nothing is added, but the grid still refreshes.
            for (mediaInfo in event.list) {
                val photo = PhotoJSONBean.Photo(
                        mediaInfo.imageTempPath,
                        mediaInfo.picRotateCount,
                        mediaInfo.imageTempEtag)
                photo.originPath = mediaInfo.imagePath
                photo.rotate = mediaInfo.picRotateDegree
                photo.rect = mediaInfo.imageRect
                data.photos.add(photo)
            }
            // 最后选择一张作为封面
            VideoDetailEditManager.INS.scenario.vista_path = data.photos[0].path
        }
        // Photos were appended to the scenario list rather than through the adapter's add methods,
        // so the whole grid is rebound.
        photoAdapter?.notifyDataSetChanged()
    }

    /**
     * 二次编辑照片返回到此主视图
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SelectPhotoAndVideoEvent) {
        // The position travels inside MediaInfo from the image tap handler to PhotoHandlerActivity
        // and back here. It selects which grid item takes the new rotation and crop rect, while
        // path and etag stay as they were.
        val mediaInfo = event.mediaInfo
        val secondEditPosition = mediaInfo.secondEditPosition
        val photo = photoAdapter!!.getItem(secondEditPosition)!!
        photo.rotate = mediaInfo.picRotateDegree
        photo.rect = mediaInfo.imageRect
        photoAdapter!!.notifyItemChanged(secondEditPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CloudLogUtil.INSTANCE.writeLine("二次图片裁剪界面 onCreate ")
        // Registered before the grid exists; unregistered in onDestroy.
        EventBus.getDefault().register(this)
        handler = Handler()

        val service = getSystemService(Context.VIBRATOR_SERVICE)
        if (service is Vibrator) {
            vibrator = service
        }

        // The layout must be set before setupViews, because the synthetic accessors such as
        // top_bar and list_view resolve against it.
        setContentView(R.layout.activity_secondary_photos_edit)

        // photoList has to be filled before setupViews, which hands it to the grid adapter.
        val data = VideoDetailEditManager.INS.scenario.data
        if (data is PhotoJSONBean) {
            photoList = data.photos
        }
        initTemplate()
        setupViews()
    }

    private fun initTemplate() {
        loadTemplateConfig()
    }

    private fun loadTemplateConfig() {
        templateManager.loadTemplateList(SceneTypeMapper.toSceneResourceName("photo"))
        val templateConfigRes = templateManager.templateList

        // The list is fetched again when the table is null or shorter than the index, for example
        // a table of size 2 with index 3. Otherwise the counts are read, for example from a table
        // of size 5. Registering the download receiver first lets the manager report back through
        // this listener.
        if (templateConfigRes.table == null || templateConfigRes.table.size < specialEffectIndex) {
            // 模板数据不存在或数量不足，重新获取
            templateManager.registerDownloadReceiver(this)
            templateManager.fetchTemplateList(
                    SceneTypeMapper.toSceneType("photo"),
                    SceneTypeMapper.toSceneResourceName("photo"))
        } else {
            val photo_min_count = templateManager.getTemplateItem(specialEffectIndex).photo_min_count
            val photo_max_count = templateManager.getTemplateItem(specialEffectIndex).photo_max_count

            // Only digit-only strings are parsed, for example "5" gives 5. A blank or non-numeric
            // value keeps the previous count.
            if (TextFormatUtil.isDigitsOnly(photo_min_count)) {
                minPhotoCount = Integer.valueOf(photo_min_count)
            }
            if (TextFormatUtil.isDigitsOnly(photo_max_count)) {
                maxPhotoCount = Integer.valueOf(photo_max_count)
            }
        }
    }

    /**
     * Reruns the whole lookup, so if the table is still too short it fetches once more instead of
     * reading counts.
     */
    override fun onTemplatesLoaded() {
        loadTemplateConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Pairs with registerDownloadReceiver in loadTemplateConfig and with the EventBus
        // registration in onCreate.
        templateManager.unregisterDownloadReceiver()
    }

    override fun onBackPressed() {
        // Back is routed through the same check and save as the bar buttons instead of closing
        // directly.
        finishWithSave()
    }

    private fun finishWithSave() {
        // With minPhotoCount 3 and only 2 photos, a one-button dialog with the minimum count
        // appears and the screen stays open. Otherwise the progress dialog shows and saving
        // starts.
        if (photoList!!.size < minPhotoCount) {
            // 显示提示框
            val messageDialog = MessageDialog(this)
            messageDialog.setContentText("最少选" + minPhotoCount + "张")
            messageDialog.setShowLeftButton(false)
            messageDialog.show()
            return
        }
        showProgress()
        // Serialization and the renderer update run off the main thread. Dismissing, finishing and
        // posting the refresh event are posted back through handler, so they happen only after
        // saveScenario returns.
        Thread {
            saveScenario()
            handler?.post {
                dismissProgress()
                finish()
                EventBus.getDefault().post(StringEvent("refresh"))
            }
        }.start()
    }

    /**
     * Round-trips the scenario data through ShortFilmJsonUtil's JSON text to get a JsonValue, then
     * hands it to FilmRenderManager at the current scenario index. That way reordering, deletions
     * and crop changes reach the renderer.
     */
    private fun saveScenario() {
        // 把修改后的数据设置到节点中
        val data = VideoDetailEditManager.INS.scenario.data
        // 把编辑后的图片数据给制过去，然后并转为jsonValue
        val jsonValue = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(data))

        FilmRenderManager.getInstance().updateUserData(jsonValue, VideoDetailEditManager.INS.scenarioIndex)
    }

    private fun setupViews() {
        // topbar
        val CLR_ACTIONBAR = Color.parseColor("#161616")
        // The bar background and split line share the dark colour, so no line is visible between
        // them.
        top_bar.setSplitLineColor(CLR_ACTIONBAR)
        top_bar.setTitleTextColor(Color.WHITE)
        top_bar.setBackgroudColor(CLR_ACTIONBAR)
        top_bar.rightButton.setTextColor(Color.parseColor("#f55a45"))
        top_bar.rightButton.setOnClickListener(this)
        top_bar.leftButton.setOnClickListener(this)

        add_btn.setOnClickListener(this)

        // list
        photoAdapter = Adapter(photoList)
        // The touch helper drives drag moves through the adapter. enableDragItem makes image_view
        // the drag handle, and its true argument starts the drag on long press.
        val itemDragAndSwipeCallback = ItemDragAndSwipeCallback(photoAdapter)
        val itemTouchHelper = ItemTouchHelper(itemDragAndSwipeCallback)
        itemTouchHelper.attachToRecyclerView(list_view)
        photoAdapter?.enableDragItem(itemTouchHelper, R.id.image_view, true)
        photoAdapter?.setOnItemChildClickListener(ItemChildClickListener())
        photoAdapter?.setOnItemDragListener(object : OnItemDragListener {
            // A 100 ms vibration marks the start of a drag, and is skipped when no vibrator was
            // found.
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                if (vibrator != null) {
                    vibrator!!.vibrate(100)
                }
                StatUtils.recordEvent(20426)
            }

            override fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {

            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // Rebinds every cell after the drop, so each one reflects the reordered data.
                photoAdapter?.notifyDataSetChanged()
            }
        })

        // Three columns, matching the one-third screen width kept in columnWidth.
        val gridLayoutManager = GridLayoutManager(this, 3)
        list_view.layoutManager = gridLayoutManager
        list_view.adapter = photoAdapter
    }

    /**
     * Binds each photo cell: Glide loads the photo's path, and the view is turned by rotate times
     * 90 degrees, for example rotate 3 gives 270. The delete button and the image are registered
     * as child clicks for ItemChildClickListener.
     */
    inner class Adapter(list: List<PhotoJSONBean.Photo>?) : BaseItemDraggableAdapter<PhotoJSONBean.Photo, BaseViewHolder>(R.layout.item_short_film_album_edit_add, list) {
        override fun convert(holder: BaseViewHolder?, photo: PhotoJSONBean.Photo?) {
            val imageView = holder?.getView<ImageView>(R.id.image_view)
            com.bumptech.glide.Glide.with(mContext).load(photo!!.path).into(imageView)
            imageView!!.setRotation(photo.rotate.toFloat() * 90)
            holder?.addOnClickListener(R.id.delete_btn)
            holder?.addOnClickListener(R.id.image_view)
        }
    }

    inner class ItemChildClickListener : BaseQuickAdapter.OnItemChildClickListener {
        /**
         * Delete removes the tapped photo. A tap on the image opens PhotoHandlerActivity with a
         * MediaInfo copied from the photo, and the SelectPhotoAndVideoEvent subscriber later reads
         * its secondEditPosition to find the cell again.
         */
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
            when (view!!.id) {
                // Removal happens only when the backing data is a java.util.ArrayList; for any
                // other list type the tap does nothing.
                R.id.delete_btn -> if (adapter!!.data is ArrayList<*>) {
                    StatUtils.recordEvent(20425)
                    adapter.remove(position)
                    adapter.notifyDataSetChanged()
                }
                R.id.image_view -> {
                    val intent = Intent(this@SecondaryPhotosEditActivity, PhotoHandlerActivity::class.java)
                    val item = adapter!!.getItem(position) as PhotoJSONBean.Photo
                    val mediaInfo = MediaInfo()
                    mediaInfo.secondEditPosition = position
                    mediaInfo.imagePath = item.originPath
                    mediaInfo.imageTempPath = item.path
                    mediaInfo.imageTempEtag = item.etag
                    mediaInfo.picRotateDegree = item.rotate
                    mediaInfo.imageRect = item.rect

                    intent.putExtra("media_info", mediaInfo as Serializable)
                    startActivity(intent)
                }
            }
        }
    }

    private fun showProgress() {
        // Returns early when a dialog is already showing, so repeated save taps don't stack
        // dialogs.
        if (progressDialog != null && progressDialog!!.isShowing) {
            return
        }
        // Both this post and the worker's later handler post go to the main queue in order, so the
        // dialog exists before dismissProgress runs.
        Handler(Looper.getMainLooper()).post {
            progressDialog = AppUtil.getCancelableProgressDialog(this@SecondaryPhotosEditActivity, MyApplication.getContext().getString(R.string.loading))
            AppUtil.safeShow(progressDialog)
        }
    }

    private fun dismissProgress() {
        AppUtil.safeDismiss(progressDialog)
        // Clearing the reference lets the next showProgress create a fresh dialog.
        progressDialog = null
    }

    companion object LAUNCHER {
        /**
         * No extras are passed; the screen takes everything it edits from
         * VideoDetailEditManager.INS.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, SecondaryPhotosEditActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
