/*
 * Chooses a playback source for a slide, a material or a plain URL and hands it to a
 * PlayerCallback, and sizes the video views. Local files found through AlbumDao, VideoDao or
 * MaterialDao under AppConfig.rootDir take priority over streams. For remote playback, the network
 * type and the ApplicationCache MobilePlay flags decide whether to start, stop or ask the user
 * through a mobile-data dialog. adjustLayout computes videoWidth and videoHeight, which the other
 * layout methods reuse, so it should run first. A Timer drives progress ticks on the main thread,
 * and release() drops the context and the callback.
 */
package cn.galvivo.ui.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlidePlayer extends Base {
    /**
     * Both set by adjustLayout and read by the layout and orientation methods.
     */
    public int videoWidth;
    public int videoHeight;
    private int layoutWidth;
    private int savedWidth;
    private Context context;
    private String url;
    private Slide slide;
    private Material material;
    /**
     * Set only by playRemoteSlide for slides and sent with reportStat. It stays null when playback
     * came from a local file or a material.
     */
    private String streamType;
    private PlayerCallback callback;
    private DownloadTask netTask;
    private AsyncTask<String, Void, Integer> prepareTask;
    private boolean started = false;
    /**
     * Created lazily. It is nulled on stop because a cancelled Timer cannot schedule again.
     */
    private Timer progressTimer;

    public SlidePlayer(Context context, PlayerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setSlide(Slide slide) {
        this.slide = slide;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Needs a non-null slide. The etag lookup goes to AlbumDao for "album" and to VideoDao for
     * "video", "shoot" or "new_album"; other races skip the lookup. The first match's stored path
     * is resolved under rootDir. The method returns true only when a callback exists and the file
     * is on disk.
     */
    private boolean playLocalSlide() {
        Slide localSlide = null;
        if ("album".equals(slide.getRace())) {
            List<Album> albums = AlbumDao.getInstance().findByEtag(slide.getMp4Etag());
            if (EmptyCheckUtil.hasCollectionItems(albums)) {
                localSlide = albums.get(0);
            }
        } else if ("video".equals(slide.getRace()) || "shoot".equals(slide.getRace()) || "new_album".equals(slide.getRace())) {
            List<Video> videos = VideoDao.getInstance().findByEtag(slide.getMp4Etag());
            if (EmptyCheckUtil.hasCollectionItems(videos)) {
                localSlide = videos.get(0);
            }
        }
        if (localSlide != null && localSlide.getMp4Path() != null && callback != null) {
            File file = new File(AppConfig.rootDir + localSlide.getMp4Path());
            if (file.exists()) {
                callback.onLocalFile(file.getPath());
                return true;
            }
        }
        return false;
    }

    /**
     * The m3u8 URL is preferred whenever it has text; otherwise the mp4 URL is used with
     * streamType "audio_url". The material branch leaves streamType unchanged, and with no
     * callback nothing happens.
     */
    private void playRemoteSlide() {
        if (callback != null) {
            if (slide != null) {
                if (EmptyCheckUtil.hasText(slide.getM3u8Url())) {
                    streamType = "hls";
                    callback.onSourceReady(Uri.parse(slide.getM3u8Url()));
                } else {
                    streamType = "audio_url";
                    callback.onSourceReady(Uri.parse(slide.getMp4Url()));
                }
            } else if (material != null) {
                callback.onSourceReady(Uri.parse(getMaterialUrl()));
            }
        }
    }

    /**
     * Follows the slide's auto-play settings. Non-current slides stop. Otherwise a local file
     * wins, then Wi-Fi or an unknown network with wifi auto-play streams, then mobile data with
     * mobile auto-play goes through the mobile check without forcing the dialog. Any other case
     * stops; for example, mobile data with mobile auto-play off calls onPlayStop.
     */
    public void autoPlay(boolean isCurrent) {
        if (slide != null) {
            if (!isCurrent) {
                if (callback != null) {
                    callback.onPlayStop();
                }
                return;
            }
            if (!playLocalSlide()) {
                if (slide.isWifiAutoPlay() && (NetworkUtils.isWifi() || NetworkUtils.isUnknownNetwork())) {
                    playRemoteSlide();
                } else if (slide.isMobileAutoPlay() && NetworkUtils.isMobile()) {
                    checkNetworkBeforePlay(false);
                } else if (callback != null) {
                    callback.onPlayStop();
                }
            }
        }
    }

    /**
     * With stopPlayOnMobile true, any network other than Wi-Fi or unknown stops at once. Otherwise
     * checkNetworkBeforePlay is used, and its playRemoteSlide call reaches the material branch
     * when no slide is set.
     */
    public void playMaterial(boolean stopPlayOnMobile) {
        if (material == null || callback == null) {
            return;
        }
        if (playLocalMaterial()) {
            return;
        }
        if (NetworkUtils.isWifi() || NetworkUtils.isUnknownNetwork()) {
            callback.onSourceReady(Uri.parse(getMaterialUrl()));
        } else if (stopPlayOnMobile) {
            callback.onPlayStop();
        } else {
            checkNetworkBeforePlay(false);
        }
    }

    private boolean playLocalMaterial() {
        // Prefers the stored HD path over the standard path, and the chosen path must have text
        // and exist under rootDir.
        Material localMaterial = MaterialDao.getInstance().findById(7, material.getIdInServer());
        if (localMaterial != null) {
            String path;
            if (EmptyCheckUtil.hasText(localMaterial.hd_mp4_path)) {
                path = localMaterial.hd_mp4_path;
            } else {
                path = localMaterial.mp4_path;
            }
            if (EmptyCheckUtil.hasText(path)) {
                File file = new File(AppConfig.rootDir + path);
                if (file.exists()) {
                    callback.onLocalFile(file.getPath());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Explicit play ignores the auto-play settings. The priority is slide, then material, then
     * url. On mobile data a slide passes playAnyway=true so the dialog can be shown. A material
     * streams whatever the network, and on a network that is neither Wi-Fi, unknown nor mobile a
     * slide does nothing.
     */
    public void play() {
        if (slide != null) {
            if (playLocalSlide()) {
                return;
            }
            if (NetworkUtils.isWifi() || NetworkUtils.isUnknownNetwork()) {
                playRemoteSlide();
            } else if (NetworkUtils.isMobile()) {
                checkNetworkBeforePlay(true);
            }
        } else if (material != null) {
            if (playLocalMaterial()) {
                return;
            }
            if (callback != null) {
                callback.onSourceReady(Uri.parse(getMaterialUrl()));
            }
        } else if (EmptyCheckUtil.hasText(url)) {
            if (callback != null) {
                callback.onSourceReady(Uri.parse(url));
            }
        }
    }

    /**
     * The HD URL wins when it has text; with no material the result is null.
     */
    private String getMaterialUrl() {
        if (material != null) {
            if (EmptyCheckUtil.hasText(material.hd_mp4_url)) {
                return material.hd_mp4_url;
            }
            return material.mp4_url;
        }
        return null;
    }

    /**
     * The enabled flag is one-shot: the first call that sees it clears it and shows the dialog.
     * After that, an earlier "continue" (active) streams directly, and otherwise the dialog
     * appears only when playAnyway is true. For example, autoPlay on mobile after the user
     * accepted once plays with no prompt.
     */
    private void checkNetworkBeforePlay(boolean playAnyway) {
        if (ApplicationCache.Flags.MobilePlay.enabled) {
            ApplicationCache.Flags.MobilePlay.enabled = false;
            showMobileDataDialog();
        } else if (ApplicationCache.Flags.MobilePlay.active) {
            playRemoteSlide();
        } else if (!ApplicationCache.Flags.MobilePlay.active) {
            if (playAnyway) {
                showMobileDataDialog();
            } else if (callback != null) {
                callback.onPlayStop();
            }
        }
    }

    private void showMobileDataDialog() {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleText(MyApplication.getResString(R.string.not_wifi));
        dialog.setContentText(MyApplication.getResString(R.string.not_wifi_play_info));
        dialog.setLeftText(MyApplication.getResString(R.string.stop_play));
        dialog.setRightText(MyApplication.getResString(R.string.continue_play));
        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button updates the shared active flag for later checks.
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                ApplicationCache.Flags.MobilePlay.active = true;
                playRemoteSlide();
            }

            @Override
            public void onNegative() {
                if (callback != null) {
                    callback.onPlayStop();
                }
                ApplicationCache.Flags.MobilePlay.active = false;
            }
        });
        dialog.show();
    }

    /**
     * The server call runs on a new thread so the network request stays off the caller's thread;
     * streamType may be null here.
     */
    public void reportStat(final int position, final int totalSec) {
        if (slide != null) {
            new Thread() {
                @Override
                public void run() {
                    ServerApi.reportPlay(slide.getIdInServer(), slide.getCatId(), slide.getCatId(),
                            position, totalSec, streamType);
                }
            }.start();
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so each tick is posted to the main handler. The
     * callback is checked there at tick time, so ticks queued after release() do nothing. Each
     * call schedules one more task, so two calls without a stop give two ticks every 200 ms.
     */
    public void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onProgressTick();
                        }
                    }
                });
            }
        }, 0, 200);
    }

    public void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * A width of 0 falls back to the screen width. The default frame is wideLargeFrame, "album"
     * uses square480Frame, and "video" requests fullscreen. Known mp4 dimensions override the
     * frame. For example, width 1080 with a 1920x1080 mp4 gives 1080*1080/1920 = 607.5, which is
     * truncated to 607, and since the video is landscape it also requests fullscreen.
     */
    public void adjustLayout(int width, View videoContainer, IjkVideoView videoView) {
        if (width != 0) {
            videoWidth = width;
        } else {
            videoWidth = MyApplication.getScreenRect().width();
        }
        Rect fRect = FilmDefaults.wideLargeFrame;
        if (slide != null) {
            if (slide.getRace().equals("video")) {
                if (callback != null) {
                    callback.setFullscreen(true);
                }
            } else if (slide.getRace().equals("album")) {
                fRect = FilmDefaults.square480Frame;
            }
        }
        // The 1.0f factor keeps the ratio in float arithmetic before the cast truncates it.
        videoHeight = (int) (videoWidth * fRect.height() * 1.0f / fRect.width());
        if (slide != null && slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
            Rect videoRect = new Rect(0, 0, slide.getMp4Width(), slide.getMp4Height());
            videoHeight = (int) (videoWidth * videoRect.height() * 1.0f / videoRect.width());
            if (videoRect.width() > videoRect.height()) {
                if (callback != null) {
                    callback.setFullscreen(true);
                }
            }
        }
        layoutForVideo(videoContainer, videoView);
    }

    /**
     * Only the width is changed, and a width of zero or less leaves the view's params untouched.
     */
    public void applyVideoWidth(IjkVideoView videoView, boolean restore) {
        int w = restore ? savedWidth : layoutWidth;
        if (w > 0) {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = w;
            videoView.setLayoutParams(params);
        }
    }

    /**
     * Sizes the container to the values computed by adjustLayout, which calls this method at its
     * end.
     */
    public void layoutForVideo(View videoContainer, IjkVideoView videoView) {
        applyVideoWidth(videoView, false);
        ViewGroup.LayoutParams lp = videoContainer.getLayoutParams();
        lp.width = videoWidth;
        lp.height = videoHeight;
        videoContainer.setLayoutParams(lp);
    }

    /**
     * The container fills the screen minus the status bar. A 1080x1920 screen with a 63 px bar
     * gives 1080x1857, while the video view keeps videoHeight.
     */
    public void layoutFullScreen(View videoContainer, IjkVideoView videoView) {
        ViewGroup.LayoutParams vlp = videoView.getLayoutParams();
        if (layoutWidth > 0) {
            vlp.width = layoutWidth;
        }
        vlp.height = videoHeight;
        videoView.setLayoutParams(vlp);
        ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
        params.width = MyApplication.getScreenRect().width();
        params.height = MyApplication.getScreenRect().height() - MyApplication.getStatusBarHeight(context);
        videoContainer.setLayoutParams(params);
    }

    /**
     * Landscape swaps the screen rect's sides, so 1080x1920 becomes width 1920 and height 1080.
     * Portrait returns to videoHeight.
     */
    public void applyOrientation(ImageView videoView, boolean isLandscape) {
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (isLandscape) {
            lp.width = MyApplication.getScreenRect().height();
            lp.height = MyApplication.getScreenRect().width();
        } else {
            if (layoutWidth > 0) {
                lp.width = layoutWidth;
            }
            lp.height = videoHeight;
        }
        videoView.setLayoutParams(lp);
    }

    /**
     * The net task is cancelled only while the prepare task is running. Nulling the callback makes
     * the callback-checked paths and pending ticks do nothing.
     */
    public void release() {
        context = null;
        if (prepareTask != null && prepareTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (netTask != null) {
                netTask.setCancelled(true);
            }
        }
        stopProgressTimer();
        callback = null;
    }

    /**
     * onSourceReady receives stream URIs and onLocalFile receives paths on disk. onPlayStop means
     * playback was declined, and onProgressTick arrives on the main thread every 200 ms.
     */
    public interface PlayerCallback {
        void onSourceReady(Uri source);

        void setFullscreen(boolean fullscreen);

        void onProgressTick();

        void onPlayStop();

        void onLocalFile(String path);
    }
}
