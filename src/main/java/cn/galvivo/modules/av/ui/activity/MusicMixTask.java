/*
 * Prepares one karaoke song off the main thread. onPreExecute clears and shows the lyric panel and
 * reports the song; doInBackground stops current playback, parses the lyric file, hands it to the
 * view on the UI thread, waits 350 ms, suspends any installed mixer and builds an AudioMixer from
 * the three paths. onPostExecute installs the mixer on the karaoke view and registers an
 * AudioDataCallback, which pulls mixed audio from this task's mixer field into outgoing frames.
 */
package cn.galvivo.modules.av.ui.activity;

import android.os.AsyncTask;

import cn.galvivo.modules.av.media.AudioMixer;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.lyricsparser.LyricsParser;

import com.tencent.ilivesdk.ILiveSDK;

import java.io.File;

class MusicMixTask extends AsyncTask<Void, Void, Void> {
    final LiveNewActivity activity;
    AudioMixer mixer = null;
    LyricsParser lyricsParser = null;
    final String songId;
    final String lyricPath;
    final String originPath;
    final String accompanyPath;

    MusicMixTask(LiveNewActivity activity, String songId, String lyricPath, String originPath, String accompanyPath) {
        this.activity = activity;
        this.songId = songId;
        this.lyricPath = lyricPath;
        this.originPath = originPath;
        this.accompanyPath = accompanyPath;
    }

    @Override
    protected void onPreExecute() {
        activity.karaokManagerView.clearLyrics();
        activity.karaokManagerView.showLyricPanel();
        activity.reportPlayingSong(songId);
    }

    @Override
    protected Void doInBackground(Void... params) {
        DebugLog.debugTagged("play_music", "   startMix  stop");
        activity.stopMusic();
        File f = new File(lyricPath);
        lyricsParser = new LyricsParser(f);
        activity.runOnUiThread(new SetLyricsTask(this));
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.pauseAccompaniment();
        activity.karaokManagerView.songId = songId;
        mixer = new AudioMixer(originPath, accompanyPath, lyricPath);
        // A dismissed panel still gets the mixer in onMixDone, but it is never prepared and has no
        // completion listener.
        if (!activity.karaokManagerView.dismissed) {
            mixer.prepare();
            mixer.setCompletionListener(activity);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onMixDone(aVoid);
    }

    protected void onMixDone(Void aVoid) {
        activity.karaokManagerView.setKaraokManager(mixer);
        ILiveSDK.getInstance().getAvAudioCtrl().registAudioDataCallbackWithByteBuffer(1
                , new AudioDataCallback(this));
    }
}
