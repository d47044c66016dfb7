/*
 * Plays audio for each section alongside the preview, taken from the section's background video
 * file or from an AAC file derived from that path when one exists. Each section index has its own
 * player in a map. onFrame drives a sliding window: it starts the current section, prepares the
 * next one in the background and releases the one two back on a separate thread. Only the first
 * section is prepared synchronously. currentIndex and paused tie pauseAll to resumeAll.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.parent.Conf;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 片段的声音播放控制
 */

public class SectionAudioPlayer {
    /**
     * releasePlayer removes entries from a separate thread while onFrame adds and reads them,
     * which this concurrent map allows.
     */
    private Map<Integer, MyMediaPlayer> players = new ConcurrentHashMap<>();
    /**
     * Set by the prepared callback, or by the error callback when the source fails to prepare, and
     * polled by the synchronous wait on another thread. It is shared by every prepare, and each new
     * prepare resets it.
     */
    private volatile boolean prepared;
    /**
     * The section last passed to onFrame. pauseAll skips players above it, and resumeAll restarts
     * only its player.
     */
    private int currentIndex;
    private boolean paused = false;

    private String resolvePath(SectionDataBean sectionDataBean) {
        try {
            Scenario scenario = (Scenario) sectionDataBean.getData();
            Boolean hasVoice = scenario.getHasVoice();
            // Only an explicit false turns audio off; a null hasVoice falls through to the video
            // path.
            if (hasVoice != null && !hasVoice) {
                return null;
            }
            Conf conf = scenario.getConf();
            if (conf instanceof Normal) {
                Normal normal = (Normal) conf;
                String path = normal.getBack().getVideo().getPath();
                // When getCompleteImport is true, the stored path is used as it is; otherwise
                // AppConfig.rootDir is prefixed.
                return scenario.getCompleteImport() ? path : AppConfig.rootDir + path;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing for an out-of-range index or a null path. An existing AAC file from
     * getAudioAacPath is preferred. With async false, this blocks and polls every 100 ms until
     * prepared or failed.
     */
    private void preparePlayer(List<SectionDataBean> sectionDataBeans, int index, boolean async) {
        if (index >= sectionDataBeans.size())
            return;
        SectionDataBean sectionDataBean = sectionDataBeans.get(index);
        String path = resolvePath(sectionDataBean);
        if (path == null)
            return;
        File file = new File(AppConfig.getAudioAacPath(path));
        if (file.exists())
            path = AppConfig.getAudioAacPath(path);
        MyMediaPlayer player = new MyMediaPlayer();
        player.initIjkPlayer(path);
        try {
            player.setDataSource(path);
            // The flag is cleared before the listeners are bound. An IOException from
            // setDataSource skips this step and leaves no entry in players.
            prepared = false;
            player.setOnPreparedListener(new MyMediaPlayer.PreparedListener() {
                @Override
                public void onPlayerReady(MyMediaPlayer mediaPlayer) {
                    prepared = true;
                    // If the backend is already playing when it finishes preparing, it is muted
                    // and paused, so sound starts only from startPlayer.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0f, 0f);
                        mediaPlayer.pause();
                    }
                }
            });
            player.setOnErrorListener(new MyMediaPlayer.ErrorListener() {
                @Override
                public void onPlayerError(MyMediaPlayer mediaPlayer) {
                    // A source that fails to prepare ends the wait too; its player stays silent.
                    prepared = true;
                }
            });
            player.prepareAsync();
            // An interrupt is logged and the loop keeps waiting; there is no timeout.
            if (!async) {
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!prepared);
            }
            players.put(index, player);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startPlayer(List<SectionDataBean> sectionDataBeans, int index) {
        SectionDataBean sectionDataBean = sectionDataBeans.get(index);
        MyMediaPlayer player = players.get(index);
        if (player != null) {
            // Start times of one second or less play from the beginning; a start time of 2.5 seeks
            // to 2500 ms.
            if (sectionDataBean.getStartTime() > 1f)
                player.seekTo((int) (sectionDataBean.getStartTime() * 1000));
            player.start();
        }
    }

    private void releasePlayer(List<SectionDataBean> sectionDataBeans, final int index) {
        // Stop and release run on a new thread so that onFrame does not wait for them. An index
        // with no player, such as -2 or -1 for the first sections, does nothing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MyMediaPlayer player = players.get(index);
                if (player != null) {
                    player.stop();
                    player.release();
                    players.remove(index);
                }
            }
        });
        thread.start();
    }

    //--------------Public methods------------------//
    public void onFrame(List<SectionDataBean> sectionDataBeans, int index) {
        currentIndex = index;
        // Only section 0 is prepared here, blocking until it is ready; later sections rely on the
        // async prepare from the previous call. At index 3 this starts 3, prepares 4 and releases
        // 1.
        if (currentIndex == 0) {
            preparePlayer(sectionDataBeans, currentIndex, false);
        }
        startPlayer(sectionDataBeans, currentIndex);
        preparePlayer(sectionDataBeans, currentIndex + 1, true);
        releasePlayer(sectionDataBeans, currentIndex - 2);
    }
    public void setVolume(float volume, int index) {
        MyMediaPlayer player = players.get(index);
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
    public void pauseAll() {
        paused = true;
        for (Integer key : players.keySet()) {
            // Keys above currentIndex are the prefetched next section, which is left alone.
            if (key > currentIndex)
                continue;
            MyMediaPlayer player = players.get(key);
            if (player != null) {
                if (player.isPlaying())
                    player.pause();
            }
        }
    }
    public void resumeAll() {
        // Only the current section restarts, and only after a pauseAll.
        if (paused) {
            MyMediaPlayer player = players.get(currentIndex);
            if (player != null)
                player.start();
            paused = false;
        }
    }
    public void releaseAll() {
        // Clearing paused means a later resumeAll does nothing until the next pauseAll.
        paused = false;
        for (Integer key : players.keySet()) {
            MyMediaPlayer player = players.get(key);
            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                player.release();
            }
        }
        players.clear();
    }
}
