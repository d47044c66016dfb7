/*
 * Hands the task's parsed lyrics to the karaoke view; MusicMixTask runs it on the UI thread
 * through runOnUiThread.
 */
package cn.galvivo.modules.av.ui.activity;

class SetLyricsTask implements Runnable {
    final MusicMixTask task;

    SetLyricsTask(MusicMixTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.karaokManagerView.setLyricsUtil(task.lyricsParser);
    }
}
