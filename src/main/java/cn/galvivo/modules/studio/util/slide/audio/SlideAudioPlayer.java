/*
 * Plays one background music track that loops inside a millisecond window with fade-in and
 * fade-out, plus per-section sounds that alternate between two players by section index parity.
 * Each play call stops and resets its player, then prepares it asynchronously. The prepared
 * callback starts playback, and for music it also starts a polling timer that seeks back to
 * loopStart once the position passes loopEnd. The pause and resume calls share flags that record
 * which players were playing. Volume comes only from updateFade for the music and from
 * setScenarioVolume for section sounds, because every player starts silent.
 */
package cn.galvivo.modules.studio.util.slide.audio;

import android.os.Handler;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.util.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SlideAudioPlayer {
    private String musicPath;     // 音频地址

    /**
     * Set by pauseAll only for a player that was playing, so resumeAll restarts just those
     * players. They are cleared by the play calls, by a section player's completion and by
     * stopAll, so a stale pause does not restart a sound.
     */
    private boolean resumeMusic = false;
    private boolean resumeOdd = false;
    private boolean resumeEven = false;

    private AndroidMediaPlayer musicPlayer;
    private AndroidMediaPlayer oddPlayer;
    private AndroidMediaPlayer evenPlayer;

    /**
     * The window is clamped in onPrepared once the duration is known. A negative start or one past
     * the end becomes 0, and an end that is not after the start or lies beyond the duration
     * becomes the full duration.
     */
    private int loopStart;  // 起始点 毫秒
    private int loopEnd;    // 结束点 毫秒

    // 淡入淡出
    private float fadeVolume;
    /**
     * Length of each ramp in milliseconds, used both after loopStart and before loopEnd.
     */
    private int fadeDuration = 1000;

    // 定时器
    private TimerTask positionTask;
    private Timer positionTimer;
    /**
     * Milliseconds between position checks, so playback can run up to about this long past loopEnd
     * before the seek back.
     */
    private int pollInterval = 100;
    private Handler handler;


    // 音乐初始化播放

    public void play() {
        playFrom(0);
    }

    /**
     * startTime is in seconds and is wrapped into the loop window after prepare.
     */
    public void playFrom(float startTime) {
        resumeMusic = false;
        resetState();

        if (musicPlayer == null) {
            musicPlayer = new AndroidMediaPlayer();

            musicPlayer.setOnCompletionListener(loopListener);
        }

        // The player is stopped and later reset back to the idle state, because setDataSource is
        // only accepted after a reset.
        if (musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }

        // With no path the player is left stopped, and no timer is started.
        if (musicPath == null) {
            return;
        }

        musicPlayer.reset();

        try {
            musicPlayer.setDataSource(musicPath);
            final float seekStartTime = startTime;
            // Duration is known and start is allowed only after the async prepare finishes.
            musicPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    try {
                        // Clamping example: for a 30000 ms track with loopStart -5 and loopEnd
                        // 40000, the window becomes 0 to 30000.
                        if (loopStart < 0 || loopStart >= musicPlayer.getDuration()) {
                            loopStart = 0;
                        }
                        if (!(loopEnd > loopStart && loopEnd <= musicPlayer.getDuration())) {
                            loopEnd = (int) musicPlayer.getDuration();
                        }

                        // The track starts silent, and updateFade then sets the real volume.
                        musicPlayer.setVolume(0, 0);
                        // Example: startTime 12.5 with a window of 2000 to 10000 gives 12500 %
                        // 8000 = 4500, plus 2000, so the seek goes to 6500 ms.
                        int seekTime = (int) (seekStartTime * 1000) % (loopEnd - loopStart) + loopStart;
                        musicPlayer.seekTo(seekTime);
                        musicPlayer.start();

                        // 启用循环区间检测定时器
                        startPositionTimer();
                    } catch (Exception e) {
                        DebugLog.print("play music error: " + e.getMessage());
                    }
                }
            });
            // This returns at once, and the listener above seeks and starts the track when
            // preparation completes.
            musicPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.print("play music error: " + e.getMessage());
        }
    }

    // 镜头音播放

    public void playScenarioSound(ExpressSection section, int sectionIndex) {
        // Sections 1 and 3 use oddPlayer, and sections 0, 2 and 4 use evenPlayer. A negative odd
        // index such as -3 gives -1, so it also counts as odd. Alternating lets one section's
        // sound keep running on the other player while the next section's sound starts.
        boolean isOdd = sectionIndex % 2 != 0;

        AndroidMediaPlayer player = isOdd ? oddPlayer : evenPlayer;
        if (player == null) {
            player = new AndroidMediaPlayer();
            player.setOnCompletionListener(scenarioListener);
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    mp.start();
                }
            });
            if (isOdd) {
                oddPlayer = player;
            } else {
                evenPlayer = player;
            }
        }

        // If the section has no sound path, the player is only stopped here and keeps its old data
        // source.
        if (player.isPlaying()) {
            player.stop();
        }

        String path = resolveSoundPath(section);
        if (path == null) {
            return;
        }

        player.reset();
        if (isOdd) {
            // A new sound replaces any paused one, so resumeAll must not restart it.
            resumeOdd = false;
        } else {
            resumeEven = false;
        }

        try {
            // The sound starts muted, and its audible level comes from setScenarioVolume.
            player.setVolume(0, 0);
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            DebugLog.print("play scenario sound error: " + e.getMessage());
        }
    }


    // 淡入淡出更新

    public void updateFade(float baseVolume) {
        if (musicPlayer == null) {
            return;
        }

        // The fade factor is linear inside fadeDuration at each end of the loop window and is
        // clamped to the range 0 to 1. It is then multiplied by baseVolume.
        fadeVolume = 1.0f;
        int position = (int) musicPlayer.getCurrentPosition();
        // The start ramp is checked first. With loopStart 2000, position 2400 gives 0.4. With
        // loopEnd 10000, position 9700 gives 0.3. A position before loopStart gives a negative
        // value, which is clamped to 0.
        if (position - loopStart < fadeDuration) {
            fadeVolume = (position - loopStart) * 1.0f / fadeDuration;
        } else if (loopEnd - position < fadeDuration) {
            fadeVolume = (loopEnd - position) * 1.0f / fadeDuration;
        }
        if (fadeVolume < 0) {
            fadeVolume = 0;
        }
        if (fadeVolume > 1) {
            fadeVolume = 1;
        }

        float volume = baseVolume * fadeVolume;
        musicPlayer.setVolume(volume, volume);
    }

    // 设置Volume

    public void setScenarioVolume(float volume, int sectionIndex) {
        // This uses the same parity rule as playScenarioSound, so a caller must pass the index the
        // sound was started with.
        boolean isOdd = sectionIndex % 2 != 0;
        AndroidMediaPlayer player = isOdd ? oddPlayer : evenPlayer;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    // 暂停、继续、停止

    public void pauseAll() {
        // Only players that are playing are paused and flagged.
        if (oddPlayer != null && oddPlayer.isPlaying()) {
            resumeOdd = true;
            oddPlayer.pause();
        }
        if (evenPlayer != null && evenPlayer.isPlaying()) {
            resumeEven = true;
            evenPlayer.pause();
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            resumeMusic = true;
            musicPlayer.pause();
            // The timer is stopped so that no loop seek runs while the music is paused.
            cancelPositionTimer();
        }
    }

    public void resumeAll() {
        if (resumeOdd) {
            if (oddPlayer != null) {
                oddPlayer.start();
            }
            resumeOdd = false;
        }
        if (resumeEven) {
            if (evenPlayer != null) {
                evenPlayer.start();
            }
            resumeEven = false;
        }
        if (resumeMusic) {
            // resumeMusic is set only by pauseAll after a non-null check, so musicPlayer exists at
            // this point.
            musicPlayer.start();
            resumeMusic = false;
            startPositionTimer();
        }
    }

    public void stopAll() {
        if (oddPlayer != null && oddPlayer.isPlaying()) {
            oddPlayer.stop();
        }
        // Every flag is cleared, so a later resumeAll restarts nothing.
        resumeOdd = false;
        if (evenPlayer != null && evenPlayer.isPlaying()) {
            evenPlayer.stop();
        }
        resumeEven = false;
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }
        resumeMusic = false;
        cancelPositionTimer();
    }


    // 监听器

    private IMediaPlayer.OnCompletionListener loopListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // When the track plays to its natural end, it restarts from position 0 rather than
            // from loopStart.
            musicPlayer.seekTo(0);
            musicPlayer.start();
        }
    };

    private IMediaPlayer.OnCompletionListener scenarioListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // The flag is cleared for whichever section player finished, so resumeAll will not
            // replay a finished sound.
            if (mp == oddPlayer) {
                resumeOdd = false;
            }
            if (mp == evenPlayer) {
                resumeEven = false;
            }
        }
    };

    // 定时器

    private void startPositionTimer() {
        // Any running timer is cancelled first, so only one timer polls at a time.
        cancelPositionTimer();

        if (handler == null) {
            // new Handler() binds to the Looper of the thread that first starts the timer, and
            // seeks are posted to that thread.
            handler = new Handler();
        }

        positionTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the seek is posted through the handler
                // instead of being called here.
                int position = (int) (musicPlayer.getCurrentPosition());
                if (position > loopEnd) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            musicPlayer.seekTo(loopStart);
                        }
                    });
                }
            }
        };

        positionTimer = new Timer();
        // The first check runs immediately, then one runs every pollInterval ms.
        positionTimer.schedule(positionTask, 0, pollInterval);
    }

    private void cancelPositionTimer() {
        if (positionTimer != null) {
            // A cancelled Timer cannot be scheduled again, so startPositionTimer creates a new one
            // each time.
            positionTimer.cancel();
            positionTimer.purge();
        }
    }

    // 私有方法

    // 重置
    private void resetState() {

    }

    // 是否采用原声
    private String resolveSoundPath(ExpressSection section) {
        try {
            Boolean hasVoice = section.getScenario().getHasVoice();
            // A null hasVoice counts as voiced, and the section's video file is used as the sound
            // source. Any exception, such as a missing nested object, falls through to null, and
            // null means no sound.
            if (hasVoice == null || hasVoice) {
                return AppConfig.rootDir + section.getBackConf().getVideo().getPath();
            }
        } catch (Exception e) {

        }
        return null;
    }
}
