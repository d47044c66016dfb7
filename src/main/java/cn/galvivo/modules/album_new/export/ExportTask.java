package cn.galvivo.modules.album_new.export;

import cn.galvivo.modules.album_new.media.AlbumSessionManager;
import cn.galvivo.renderer.android.AndroidRecorder;
import cn.galvivo.renderer.android.FFMpegRecorder;
import cn.galvivo.renderer.android.Recorder;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.util.DeviceProfileUtil;
import cn.galvivo.util.FileUtil;

/**
 * Renders the album of the current session (AlbumSessionManager) into an MP4 at the output path,
 * on the device: progress in percent, then success or failure. A cancelled export reports
 * neither.
 */
public class ExportTask implements Recorder.Listener {

    public interface ExportListener {
        void onProgress(int progress);

        void onGenerateSuccess();

        void onGenerateFailed(String msg);
    }

    private final String outputPath;
    private final ExportListener listener;
    private Recorder recorder;

    public ExportTask(String outputPath, ExportListener listener) {
        this.outputPath = outputPath;
        this.listener = listener;
    }

    /**
     * The profile picks the encoder ("gpu" encodes in hardware) and the decoders of the
     * background, foreground and user videos, as for a short film.
     */
    public void start(DeviceProfileUtil.DeviceProfile profile) {
        FileUtil.mkParentDir(outputPath);
        AlbumRenderContext renderContext = AlbumSessionManager.getInstance().getRenderContext();
        ArgumentSet argumentSet = AlbumSessionManager.getInstance().getArgumentSet();
        argumentSet.setOutput(outputPath);
        argumentSet.setBackgroundVideoDecodeDevice("gpu".equals(profile.encodeBackend) ? 1 : 0);
        argumentSet.setForegroundVideoDecodeDevice("gpu".equals(profile.decodeBackend) ? 1 : 0);
        argumentSet.setUserVideoDecodeDevice("gpu".equals(profile.renderBackend) ? 1 : 0);
        if ("gpu".equals(profile.encodeBackend)) {
            recorder = new AndroidRecorder().init(renderContext);
        } else {
            recorder = new FFMpegRecorder().init(renderContext);
        }
        recorder.setListener(this);
        recorder.start();
    }

    public void cancel() {
        if (recorder != null) {
            recorder.cancel();
        }
    }

    @Override
    public void onRecordProgress(Recorder recorder, int current, int total) {
        if (total != 0) {
            listener.onProgress(current * 100 / total);
        }
    }

    @Override
    public void onRecordFinished(Recorder recorder, int status) {
        if (status == Recorder.STATUS_SUCCESS) {
            listener.onGenerateSuccess();
        } else if (status == Recorder.STATUS_FAIL) {
            listener.onGenerateFailed("生成失败");
        }
    }
}
