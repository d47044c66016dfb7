/*
 * Tests whether the microphone can capture audio by opening a 44.1 kHz mono 16-bit AudioRecord,
 * starting it and reading one buffer; any failure returns false. The public static fields are not
 * used by checkMicrophone.
 */
package cn.galvivo.modules.shoot.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.galvivo.base.Base;

public class MicrophoneChecker extends Base {
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    // Depending on the device, these values may need to be changed.
    public static int sampleRate = 44100; // 44100 for music

    public static int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public static int bufferFactor = 0;

    public static boolean checkMicrophone() {

        int bufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's internal buffer is 100 times the minimum, while each read asks for only
        // the minimum count of shorts.
        AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,  bufSize*100); // buffer size

        short[] buf = new short[bufSize];

        // 如果AudioRecord的StartRecording抛出异常，则认为麦克风不可用。
        try {
            audioRecorder.startRecording(); // this line could crash
        }catch (Exception e){
            if (audioRecorder != null) {
                audioRecorder.release();
            }
            return false;
        }

        // Starting can return without an exception yet leave the recorder outside the recording
        // state, and that also counts as failure.
        if(audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            if (audioRecorder != null) {
                audioRecorder.release();
            }
            return false;
        }

        // A read of zero samples or a negative error code means no audio arrived.
        if(audioRecorder.read(buf, 0, buf.length)  <= 0 ){
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
            }
            return false;
        }

        if(audioRecorder!= null)
        {
            audioRecorder.stop();
            audioRecorder.release();
        }
        return true;
    }
}
