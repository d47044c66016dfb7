/*
 * Posted to the activity's karaokHandler after a mixed-block size mismatch; it shows the song
 * error toast and, when the karaoke view exists, triggers its finish action.
 */
package cn.galvivo.modules.av.ui.activity;

import cn.galvivo.util.ToastUtil;

class ErrorToastTask implements Runnable {
    final AudioDataCallback owner;

    ErrorToastTask(AudioDataCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ToastUtil.showToast(owner.task.activity, "歌曲错误，请换一首吧");
        if (owner.task.activity.karaokManagerView != null) {
            owner.task.activity.karaokManagerView.performFinishClick();
        }
    }
}
