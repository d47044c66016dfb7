/*
 * Plays an original vocal track and an accompaniment track side by side on two MediaPlayers, while
 * two AudioDecoders produce PCM from the same files. Only one player is audible at a time, chosen
 * by playOriginal; the other is held at volume 0. The constructor reads the saved volume and mode
 * from MyPreference and sets the data sources, and prepare() must then be called to start decoding
 * and asynchronous preparation. Each player starts as soon as it is prepared. setPlayOriginal and
 * setVolume persist their values and reapply both player volumes. getAudioData pulls PCM in step
 * from both decoders, and release() shuts everything down once.
 */
package cn.galvivo.modules.av.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import cn.galvivo.util.DebugLog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.lyricsparser.LyricsParser;

import com.tencent.ilivesdk.ILiveSDK;

import java.io.File;
import java.io.IOException;

public class AudioMixer {

    // Two players playing loaded audio sources
    private MediaPlayer originalPlayer, accompanyPlayer;

    // Two decoders for the original and accompaniment sources
    private AudioDecoder originalSource, accompanySource;

    private LyricsParser lyrics;

    /**
     * Selects the audible track, where true means original audible and accompaniment muted. It is
     * volatile so a write is seen by the thread calling getAudioData and by the prepared
     * callbacks.
     */
    private volatile boolean playOriginal = true;

    /**
     * Last applied volume, always within 0..1, because setVolume replaces any value outside that
     * range with 0.6.
     */
    private float volume;

    private boolean released = false;
    private boolean suspended = false;

    /**
     * Wall-clock milliseconds when the first of the two players started. It stays 0 until then and
     * is set only once, by whichever player finishes preparing first.
     */
    public long startTime = 0;

    private String originalPath;
    private String accompanyPath;
    private String lyricsPath;

    public AudioMixer(String originalPath, String accompanyPath, String lyricsPath) {
        this.originalPath = originalPath;
        this.accompanyPath = accompanyPath;
        this.lyricsPath = lyricsPath;
        // Players and decoders exist once construction returns, so prepare() can be called right
        // away.
        initPlayers();
    }

    private void initPlayers() {

        // Preference keys are used as they stand; 0.6 and true are the defaults when nothing has
        // been stored.
        volume = cn.galvivo.util.MyPreference.INSTANCE.getAttributeFloat("liveVloume", 0.6f);
        playOriginal = MyPreference.INSTANCE.getAttributeBoolean("playorgin", true);

        originalSource = new AudioDecoder(originalPath);
        accompanySource = new AudioDecoder(accompanyPath);

        originalPlayer = new MediaPlayer();
        accompanyPlayer = new MediaPlayer();
        lyrics = new LyricsParser(new File(lyricsPath));


        // init player source
        try {
            originalPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            accompanyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            originalPlayer.setDataSource(originalPath);
            accompanyPlayer.setDataSource(accompanyPath);
        } catch (IOException e) {
            DebugLog.debugTagged("mediaplayer", "    exception");
            e.printStackTrace();
        }

    }

    /**
     * Starts both decoders, then prepares both players asynchronously; each prepared callback
     * starts its own player and re-runs setPlayOriginal so the muted player's volume is applied
     * again after start.
     */
    public void prepare() {

        originalSource.startDecoding();
        accompanySource.startDecoding();

        originalPlayer.prepareAsync();
        accompanyPlayer.prepareAsync();

        originalPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                DebugLog.debugTagged("mediaplayerorgin", "    start");
                originalPlayer.start();
                if(startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                // init volume after started
                setPlayOriginal(playOriginal);
            }
        });

        accompanyPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                DebugLog.debugTagged("mediaplayeraccom", "    start");
                accompanyPlayer.start();
                if(startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                // init volume after started
                setPlayOriginal(playOriginal);
            }
        });

        // 0.6 is in range, so this call stores 0.6 as the volume and persists it before either
        // player is prepared; the setPlayOriginal calls in the prepared callbacks then reapply
        // 0.6.
        setVolume(0.6f);
        // Completion is wired only to the original player, so the accompaniment finishing never
        // notifies the listener.
        originalPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    private CompletionListener listener;

    public interface CompletionListener {
        void onComplete();
    }

    public void setCompletionListener(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs once; a second call does nothing. After it runs, setVolume, setPlayOriginal, pause and
     * resume return early.
     */
    public void release() {
        if (!released) {
            released = true;
            originalSource.stopDecoding();
            accompanySource.stopDecoding();
            stopAndRelease(originalPlayer);
            stopAndRelease(accompanyPlayer);
        }
    }

    /**
     * Marks the mixer suspended only when originalSource exists, and releases only that decoder.
     * From then on, pause and resume are no-ops.
     */
    public void suspend() {
        if (suspended) return;
        if (originalSource != null) {
            suspended = true;
            originalSource.release();
        }
    }

    private void stopAndRelease(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void resume() {
        if (released || suspended) return;
        if (originalPlayer != null) {
            try {
                originalPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (accompanyPlayer != null) {
            try {
                accompanyPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the larger of the two playback positions in milliseconds. A null player or one that
     * throws counts as 0. Example: positions 12000 and 11950 give 12000.
     */
    public int getPosition() {
        int originalPosition = 0;
        if (originalPlayer != null) {
            try {
                originalPosition = originalPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int accompanyPosition = 0;
        if (accompanyPlayer != null) {
            try {
                accompanyPosition = accompanyPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return originalPosition > accompanyPosition ? originalPosition : accompanyPosition;
    }

    /**
     * Only pauses a player that reports it is playing. Each player has its own try block, so a
     * failure on one still lets the other pause.
     */
    public void pause() {
        if (released || suspended) return;
        if (originalPlayer != null) {
            try {
                if (originalPlayer.isPlaying()) {
                    originalPlayer.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (accompanyPlayer != null) {
            try {
                if (accompanyPlayer.isPlaying()) {
                    accompanyPlayer.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPlayOriginal(boolean playOriginal) {
        if (released) return;
        this.playOriginal = playOriginal;
        MyPreference.INSTANCE.setAttributeBoolean("playorgin", playOriginal);
        setVolume(volume);
    }

    /**
     * Only in-range values are persisted. For example, 0.8 is stored and applied, while 1.5
     * applies 0.6 and leaves the stored value unchanged. The result also goes to the SDK's
     * audio-data volume, then to the audible player, and the other player is set to 0.
     */
    public void setVolume(float volume) {
        if (released) return;

        if (volume < 0 || volume > 1.0f) {
            this.volume = 0.6f;
        }else{
            this.volume = volume;
            MyPreference.INSTANCE.setAttributeFloat("liveVloume", volume);
        }
        ILiveSDK.getInstance().getAvAudioCtrl().setAudioDataVolume(1, this.volume);
        if (playOriginal) {
            originalPlayer.setVolume(this.volume, this.volume);
            accompanyPlayer.setVolume(0, 0);
        } else {
            accompanyPlayer.setVolume(this.volume, this.volume);
            originalPlayer.setVolume(0, 0);
        }
    }


    /**
     * Dequeues from both decoders on every call and discards the inaudible one's chunk, so both
     * queues advance together and switching tracks picks up at the same point.
     */
    public byte[] getAudioData() {
        if (playOriginal) {
            accompanySource.dequeuePcm();
            return originalSource.dequeuePcm();
        } else {
            originalSource.dequeuePcm();
            return accompanySource.dequeuePcm();
        }
    }
}
