/*
 * Builds the action menus for one selected work and carries out its edit, share, export and delete
 * actions. The host sets the target with setWork, then calls showItemMenu, editWork or shareWork;
 * each menu is a BottomPopDialog whose click listener switches on the item id. Edits and exports
 * leave state behind: editingSlide for the info screen started with request code 1041, and
 * pendingSlide for VideoExportHelper. The host activity must therefore forward its
 * onActivityResult here to finish them. Changes are reported through WorkActionListener, which
 * detach clears.
 */
package cn.galvivo.modules.main.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.Works;
import cn.galvivo.bean.eventbus.DeleteDraftEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmUpgrader;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.ShareActivity;
import cn.galvivo.ui.activity.VideoEditInfoActivity;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.activity.hanlder.VideoExportHelper;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WorkMenuPresenter extends Base {
    /**
     * Used to build dialogs and intents and to start activities; detach does not clear it.
     */
    private Activity activity;
    /**
     * Target of every menu and action, replaced by setWork. A null work makes showItemMenu,
     * editWork and shareWork do nothing.
     */
    private Works work;
    private WorkActionListener listener;

    /**
     * Created on the first export and then reused, so handleResult runs on the same instance that
     * started the export.
     */
    private VideoExportHelper exportHandler;
    /**
     * Slide whose export is in progress. exportSlide sets it, and the next onActivityResult clears
     * it after handing it to exportHandler.
     */
    private Slide pendingSlide;
    /**
     * Slide whose name and cover are being edited in VideoEditInfoActivity. onActivityResult
     * copies the returned changes onto it, and it is not cleared afterwards.
     */
    private Slide editingSlide;

    // 作品删除或信息修改后的回调
    public interface WorkActionListener {
        /**
         * onSlideChanged follows a saved name or cover edit; onWorkChanged follows a delete,
         * whether soft or hard.
         */
        void onSlideChanged(Slide slide);
        void onWorkChanged(Works works);
    }

    public WorkMenuPresenter(Activity activity, WorkActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setWork(Works work) {
        this.work = work;
    }

    public void showItemMenu() {
        // Video and Album are checked only inside the Slide branch. Any other work type, or null,
        // shows no menu.
        if (work instanceof Slide) {
            if (work instanceof Video) {
                showVideoMenu();
            } else if (work instanceof Album) {
                showAlbumMenu();
            }
        } else if (work instanceof Draft) {
            showDraftMenu();
        }
    }

    public void showVideoMenu() {
        final Video video = (Video) work;
        List<PopStringItem> items = new ArrayList<>();
        items.add(new PopStringItem("save", MyApplication.getResString(R.string.save_photo_album)));
        // The change-cover entry is offered only when the slide type equals 5; the other entries
        // are always listed.
        if (video.getSlideType() != null && video.getSlideType().equals(5))
            items.add(new PopStringItem("update", MyApplication.getResString(R.string.change_cover)));
        items.add(new PopStringItem("delete", MyApplication.getResString(R.string.delete)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel)));

        BottomPopDialog mPopDialog = new BottomPopDialog(activity);
        mPopDialog.setItems(items);
        mPopDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "update":
                        Intent updateIntent = new Intent(activity, VideoEditInfoActivity.class);
                        updateIntent.putExtra("video", video);
                        activity.startActivityForResult(updateIntent, 1041);
                        // editingSlide records which object onActivityResult must update. The
                        // result of the started activity arrives only later, so setting it after
                        // the start call is enough.
                        editingSlide = video;
                        break;
                    case "share":
                        shareWork();
                        break;
                    case "save":
                        exportSlide(video, false);
                        break;
                    case "export_hd": // 高清导出
                        exportSlide(video, true);
                        break;
                    case "delete":
                        // Delete is soft: the row is kept with its delete flag set and saved
                        // through createOrUpdate.
                        video.setDeleteFlag(true);
                        VideoDao.getInstance().createOrUpdate(video);
                        if (listener != null)
                            listener.onWorkChanged(video);
                        break;
                    default:
                        break;
                }
            }
        });
        mPopDialog.show();
    }

    private void exportSlide(Slide object, boolean hd) {
        if (exportHandler == null) {
            exportHandler = new VideoExportHelper(activity);
        }
        // Remembered so onActivityResult can pass the same slide back to the helper. A second
        // export before a result arrives replaces it.
        pendingSlide = object;
        exportHandler.exportVideo(object, hd);
    }

    public void showAlbumMenu() {
        final Album album = (Album)work;
        List<PopStringItem> items = new ArrayList<>();
        // The album's save entry uses the id export, which makes the same non-HD exportSlide call
        // as the video menu's save.
        items.add(new PopStringItem("export", MyApplication.getResString(R.string.save_photo_album)));
        items.add(new PopStringItem("update", MyApplication.getResString(R.string.change_cover)));
        items.add(new PopStringItem("delete", MyApplication.getResString(R.string.delete)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel)));

        BottomPopDialog mPopDialog = new BottomPopDialog(activity);
        mPopDialog.setItems(items);
        mPopDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "update":
                        Intent updateIntent = new Intent(activity, VideoEditInfoActivity.class);
                        // The album travels under the same video extra key. Because it is not a
                        // Video, onActivityResult later updates it through AlbumDao.
                        updateIntent.putExtra("video", album);
                        activity.startActivityForResult(updateIntent, 1041);
                        editingSlide = album;
                        break;
                    case "share":
                        shareWork();
                        break;
                    case "delete":
                        album.setDeleteFlag(true);
                        AlbumDao.getInstance().createOrUpdate(album);
                        if (listener != null)
                            listener.onWorkChanged(album);
                        break;
                    case "export":
                        exportSlide(album, false);
                        break;
                    default:
                        break;
                }
            }
        });
        mPopDialog.show();
    }

    public void showDraftMenu() {
        final Draft draft = (Draft)work;
        List<PopStringItem> items = new ArrayList<>();
        items.add(new PopStringItem("delete", MyApplication.getResString(R.string.delete)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel)));
        BottomPopDialog mPopDialog = new BottomPopDialog(activity);
        mPopDialog.setItems(items);
        mPopDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "delete":
                        // 物理删除草稿的数据
                        DraftDao.getInstance().delete(draft);
                        if (listener != null)
                            listener.onWorkChanged(work);
                        // Other screens learn of the deletion through this EventBus event.
                        EventBus.getDefault().post(new DeleteDraftEvent(""));
                        break;
                    default:
                        break;
                }
            }
        });
        mPopDialog.show();
    }

    /**
     * 编辑作品
     */
    public void editWork() {
        if (work instanceof Slide) {
            Slide slide = (Slide) work;
            if (slide instanceof Video) {
                // Videos with race new_album are rebuilt from their cached DraftBean. Other videos
                // open in the short-film editor from a JSON config, or are upgraded from a .ser
                // file when there is none. Album slides are not handled.
                if (slide.getRace() != null && slide.getRace().equals("new_album")) {
                    // 调整影集合成进度界面的 MediaSingleInstance
                    prepareAndPreviewDraft(slide);
                } else {
                    final Video video = (Video) slide;
                    if (EmptyCheckUtil.hasText(video.getConfigPath()) && video.getConfigPath().endsWith(".json")) {
                        // The saved config is copied over the shared short-film draft path before
                        // the editor opens. createdVideo in the shared MediaSingleInstance is also
                        // set to this video.
                        com.blankj.utilcode.util.FileUtils.copyFile(AppConfig.rootDir + video.getConfigPath(), DraftHandler.SHORT_FILM_DRAFT_PATH);
                        MediaSingleInstance.INSTANCE.createdVideo = video;
                        StatUtils.recordEvent(20006);
                        // The editor starts only once ShortFilmJSONManager reports its default
                        // data ready.
                        ShortFilmJSONManager.INS.ensureDefaultExist(activity, new ShortFilmJSONManager.ReadyCallback() {
                            @Override
                            public void onReady() {
                                Intent intent = new Intent(activity, ShortFilmEditMainActivity.class);
                                intent.putExtra("video", video);
                                com.blankj.utilcode.util.ActivityUtils.startActivity(intent);
                            }
                        });
                    } else {
                        // Without a JSON config, editing needs a .ser file next to the mp4;
                        // otherwise a toast reports the local file as missing.
                        if (hasSerFile(video.getMp4Path()))
                            new ShortFilmUpgrader().upgradeLocalWork(activity, video);
                        else
                            com.blankj.utilcode.util.ToastUtils.showShort("本地文件丢失，无法编辑!");
                    }
                }
            }
        } else if (work instanceof Draft) {
            // 草稿箱编辑草稿
            final Draft draft = (Draft) work;
            // The two type checks are separate ifs. DraftFactory.SLIDE_TYPE drafts go to
            // DraftFactory.editDraft, and 4396 drafts open the short-film editor only when an
            // activity is present.
            if (draft.getSlideType() == DraftFactory.SLIDE_TYPE) {
                DraftFactory.editDraft(activity, draft);
            }
            if (draft.getSlideType() == 4396 && activity != null) {
                ShortFilmJSONManager.INS.ensureDefaultExist(activity, new ShortFilmJSONManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        Intent intent = new Intent(activity, ShortFilmEditMainActivity.class);
                        intent.putExtra("type", draft.getSlideType());
                        intent.putExtra("id", draft.getSlideCode());
                        draft.getSlideCode();
                        // The draft's .ser path is made absolute and its JSON is read to get
                        // videoUUID. The first Video with that code, if any, is attached to the
                        // intent; if none is found, the editor opens without a video extra.
                        String serPath = draft.getSerPath();
                        String s = DraftPathUtil.toAbsolutePath(serPath);
                        String videoUUID = ShortFilmJsonUtil.fromJsonCache(ShortFilmDraftManager.getInstance().readDraftFile(s)).videoUUID;
                        List<Video> videos = VideoDao.getInstance().findByCode(videoUUID);
                        if (EmptyCheckUtil.hasCollectionItems(videos)) {
                            Video video = videos.get(0);
                            intent.putExtra("video", video);
                        }
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    /*
     * 检测是否有ser文件
     */
    private boolean hasSerFile(String sourcePath) {
        // Every .mp4 in the path becomes .ser; for example, videos/a.mp4 gives videos/a.ser, which
        // DraftPathUtil then makes absolute. A null mp4 path throws.
        String serPath = sourcePath.replace(".mp4", ".ser");
        String serAbsolutePath = DraftPathUtil.toAbsolutePath(serPath);
        File serFile = new File(serAbsolutePath);
        return serFile.exists();
    }

    /*
    重新初始化合成进度条页面
     */
    private void prepareAndPreviewDraft(final Slide slide) {
        // 检查ser文件是否存在
        String sourcePath = slide.getMp4Path();
        String serPath = sourcePath.replace(".mp4", ".ser");
        // Here the .ser path is resolved by prefixing AppConfig.rootDir, not through DraftPathUtil
        // as in hasSerFile.
        String serAbsolutePath = AppConfig.rootDir + serPath;
        // A null result means the cached draft cannot be loaded, and the toast below is shown
        // instead.
        DraftBean draftBean = (DraftBean) FilmCacheHelper.loadObject(serAbsolutePath);
        // 存在，跳转；不存在，报toast
        if (draftBean != null) {

            // 置为初始状态，准备跳转到下一个页面
            draftBean.draftBeanToMediaInfoSingleInstance();
            // Decoding, cropping and saving bitmaps run on a worker thread. The preview starts on
            // the main thread only after every item has been checked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < MediaSingleInstance.INSTANCE.selectMediaList.size(); i++) {
                        MediaInfo mediaInfo = MediaSingleInstance.INSTANCE.selectMediaList.get(i);
                        // Only photo items are checked; other items are left as restored.
                        if (mediaInfo.type.equals("type_photo")) {
                            // A missing temp copy is rebuilt at 720x960 from the original image. A
                            // missing crop is then rebuilt only if that new copy exists.
                            if (EmptyCheckUtil.isBlankText(mediaInfo.imageTempPath) || !new File(mediaInfo.imageTempPath).exists()) {
                                mediaInfo.imageTempPath = SlidePhotoHandler.copyPhotoBySize(mediaInfo.imagePath, 720, 960);
                                if (mediaInfo.imageCropMatrix != null && EmptyCheckUtil.hasText(mediaInfo.imageCropPath)) {
                                    if (!new File(mediaInfo.imageCropPath).exists()) {
                                        if (EmptyCheckUtil.hasText(mediaInfo.imageTempPath) && new File(mediaInfo.imageTempPath).exists()) {
                                            Bitmap src = ImageUtil.INS.decodeFileAndRotate(mediaInfo.imageTempPath, -1, -1);
                                            Bitmap bitmap = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(src, mediaInfo.imageCropMatrix.getMatrix(), 720, 960);
                                            // The crop is written as a new uuid-named jpg at
                                            // quality 80 under the user's photo directory, and
                                            // imageCropPath is repointed to it.
                                            mediaInfo.imageCropPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                                            ImageUtil.INS.saveBitmapToFile(bitmap, mediaInfo.imageCropPath, 80);
                                        }
                                    }
                                }
                            } else {
                                // The temp copy exists here, so only a crop that has a matrix and
                                // a path but no file is rebuilt.
                                if (mediaInfo.imageCropMatrix != null && EmptyCheckUtil.hasText(mediaInfo.imageCropPath)) {
                                    if (!new File(mediaInfo.imageCropPath).exists()) {
                                        Bitmap src = ImageUtil.INS.decodeFileAndRotate(mediaInfo.imageTempPath, -1, -1);
                                        Bitmap bitmap = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(src, mediaInfo.imageCropMatrix.getMatrix(), 720, 960);
                                        mediaInfo.imageCropPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                                        ImageUtil.INS.saveBitmapToFile(bitmap, mediaInfo.imageCropPath, 80);
                                    }
                                }
                            }
                        }
                    }
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 设置当前选择的要保存的影集
                            MediaSingleInstance.INSTANCE.createdVideo = (Video) slide;
                            StudioPreviewActivity.start(activity, true, false);
                        }
                    });
                }
            }).start();
        } else {
            ToastUtil.showToast(activity, "缓存已被清除，不能编辑了！");
        }
    }

    public void shareWork() {
        if (work == null)
            return;
        if (work instanceof Slide) {
            if (work instanceof Video) {
                // 时长超过限制时不允许分享
                Video video = (Video) work;
                // A duration of zero or less skips the limit check. For example, with a limit of
                // 300, a video of 301 is refused with a toast, while 300 is allowed.
                if (video.getDuration() > 0) {
                    int timeLimit = SlidePrivilegeHandler.INS.getVideoShareTimeLimit();
                    if (video.getDuration() > timeLimit) {
                        String timeString = DateUtils.formatDuration(timeLimit, MyApplication.getResString(R.string.not_share));
                        ToastUtil.showToast(activity, timeString);
                        return;
                    }
                }
                // 影集分享
                if (video.getRace() != null && video.getRace().equals("new_album")) {
                    NewVideoShareActivity.start(activity, false, video);
                } else if (video.getRace() != null && video.getRace().equals("video")) {
                    // 类型为视频时,直接分享
                    Intent mIntent = new Intent(activity, ShareActivity.class);
                    mIntent.putExtra("data", video);
                    activity.startActivity(mIntent);
                }
            } else if (work instanceof Album) {
                // 相册不做处理
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit applies only when both a listener and an editingSlide exist, and data must be
        // non-null when the result is OK.
        if (requestCode == 1041 && resultCode == Activity.RESULT_OK) {
            Slide edited = (Slide) data.getSerializableExtra("video");
            if (listener != null && editingSlide != null) {
                // Only cover path, cover etag and name are copied from the returned copy. The DAO
                // used for the update is chosen by the slide's type.
                editingSlide.setLogoPath(edited.getLogoPath());
                editingSlide.setLogoEtag(edited.getLogoEtag());
                editingSlide.setName(edited.getName());
                if (editingSlide instanceof Video)
                    VideoDao.getInstance().update((Video)editingSlide);
                else
                    AlbumDao.getInstance().update((Album)editingSlide);
                listener.onSlideChanged(editingSlide);
            }
        }

        // This check ignores the request code. Any result that arrives while an export is pending,
        // including 1041, goes to exportHandler, and pendingSlide is cleared after one delivery.
        if (pendingSlide != null) {
            exportHandler.handleResult(requestCode, resultCode, data, pendingSlide);
            pendingSlide = null;
        }
    }

    /**
     * Only the listener is dropped. Later deletes still run but notify no one, and
     * onActivityResult no longer saves edits.
     */
    public void detach() {
        // 解除对回调的引用
        listener = null;
    }
}
