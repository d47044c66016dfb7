/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media.player, not on Maven Central; a native FFmpeg player).
 * No frames or sound are decoded here: the player keeps time. prepareAsync reads the source's
 * duration and video size from the platform's metadata reader and reports prepared (or an error when a
 * local file is missing); playback advances with the clock at the set speed, seeks move it, and the
 * end of the source reports completion, or starts over when looping.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private Context context;
    private Uri uri;
    private boolean prepared;
    private boolean playing;
    private boolean looping;
    private float speed = 1f;
    private long duration;
    private int videoWidth;
    private int videoHeight;
    /** Position when the clock last started or stopped. */
    private long basePosition;
    private long baseTime;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (looping) {
                basePosition = 0;
                baseTime = SystemClock.uptimeMillis();
                scheduleCompletion();
            } else {
                basePosition = duration;
                playing = false;
                notifyOnCompletion();
            }
        }
    };

    public IjkMediaPlayer() {
    }

    /**
     * Decoder and player tuning; nothing is decoded here, so the options change nothing.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        this.path = path;
        this.uri = null;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        this.context = context;
        this.uri = uri;
        this.path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    @Override
    public void prepareAsync() {
        if (path == null && uri == null) {
            throw new IllegalStateException("no data source");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean local = path != null && !path.contains("://");
                if (local && !new File(path).exists()) {
                    notifyOnError(MEDIA_ERROR_IO, 0);
                    return;
                }
                readMetadata();
                prepared = true;
                notifyOnPrepared();
                if (videoWidth > 0 && videoHeight > 0) {
                    notifyOnVideoSizeChanged(videoWidth, videoHeight);
                }
            }
        });
    }

    private void readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null && path == null) {
                retriever.setDataSource(context, uri);
            } else if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            duration = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing held
            }
        }
    }

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (basePosition >= duration && duration > 0) {
            basePosition = 0;
        }
        playing = true;
        baseTime = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0) {
            handler.postDelayed(completion, (long) ((duration - basePosition) / speed));
        }
    }

    @Override
    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
        basePosition = 0;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(long msec) {
        basePosition = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        baseTime = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + (long) ((SystemClock.uptimeMillis() - baseTime) * speed);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        basePosition = getCurrentPosition();
        baseTime = SystemClock.uptimeMillis();
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    @Override
    public void release() {
        reset();
        resetListeners();
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        prepared = false;
        path = null;
        uri = null;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        basePosition = 0;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public void setSurface(Surface surface) {
    }
}
