/*
 * Fills outgoing audio frames from the AV SDK with mixed karaoke audio pulled from the owning
 * task's mixer, but only while the activity is in the foreground. Each pull also messages the
 * activity's karaokHandler with 103 to move the lyrics, and a block of the wrong size posts one
 * error toast per instance.
 */
package cn.galvivo.modules.av.ui.activity;

import com.tencent.av.sdk.AVAudioCtrl;

import java.nio.Buffer;

class AudioDataCallback implements AVAudioCtrl.RegistAudioDataCompleteCallbackWithByteBuffer {
    final MusicMixTask task;
    /**
     * Set on the first length mismatch and never cleared, so the toast and finish click run at
     * most once per callback object.
     */
    boolean errorShown;

    AudioDataCallback(MusicMixTask task) {
        this.task = task;
        errorShown = false;
    }

    @Override
    public int onComplete(AVAudioCtrl.AudioFrameWithByteBuffer audioFrame, int pullOrPush) {
        if (audioFrame == null) {
            return 1;
        }
        if (pullOrPush == 1) {
            synchronized (this) {
                int audioLength = audioFrame.dataLen;
                byte[] bytes = null;
                if (task.activity.foreground) {//当程序处于前台时才混音
                    bytes = task.mixer.getAudioData();
                    task.activity.karaokHandler.sendEmptyMessage(103);
                }
                if (bytes != null) {
                    // The frame is overwritten only when the block length equals dataLen; the
                    // Buffer cast calls Buffer.clear(), which resets position to 0 so put writes
                    // the block from the start.
                    if (bytes.length == audioLength) {
                        ((Buffer) audioFrame.data).clear();
                        audioFrame.data.put(bytes);
                    } else {
                        if (!errorShown) {
                            errorShown = true;
                            if (task.activity.karaokHandler != null) {
                                task.activity.karaokHandler.post(new ErrorToastTask(this));
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
}
