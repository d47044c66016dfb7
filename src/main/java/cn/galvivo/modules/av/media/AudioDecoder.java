/*
 * Decodes the audio track of a media file to PCM on a background thread and hands the result out
 * through a queue shared with the caller. The constructor runs prepare, which picks the first
 * audio track and starts a MediaCodec. startDecoding then loops decodeStep, which feeds extractor
 * samples to the codec and drains its output into enqueuePcm. Each decoded chunk is queued as 16
 * equal pieces, and each dequeuePcm call joins 15 pieces, so the consumer polls it while decoding
 * runs. Above 240 queued pieces feedEnabled turns off, which pauses decoding until a later
 * dequeuePcm lets it resume; stopDecoding and then release end the cycle.
 */
package cn.galvivo.modules.av.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioDecoder {

    private MediaExtractor extractor;
    private MediaCodec codec;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * These flags are volatile because the decoding thread reads them while the caller and
     * dequeuePcm write them from other threads.
     */
    private volatile boolean endOfStream = false;
    private volatile boolean feedEnabled = true;
    private volatile boolean stopRequested = false;

    private Thread decodeThread;

    //PCM队列
    private LinkedList<byte[]> pcmQueue;

    /**
     * Chooses between per-index buffer lookup on API 21 and up and the buffer arrays fetched in
     * prepare.
     */
    private boolean isLollipopOrLater;

    public AudioDecoder(String path){
        pcmQueue = new LinkedList<>();
        isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        prepare(path);
    }

    /**
     * Leaves codec null on a blank path, on an IOException or when no track's MIME starts with
     * "audio". decodeStep then returns at once, so the object does nothing rather than failing.
     */
    public void prepare(String path) {
        if (EmptyCheckUtil.isBlankText(path)){
            return;
        }
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            for(int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(codec == null){
            return;
        }

        // The buffer arrays are fetched only after start, and the older-API path in decodeStep
        // indexes into them.
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * 启动解码线程
     */
    public void startDecoding(){
        // Resets all three flags so decoding can start again after a stop or the end of the
        // stream; each call creates a new thread.
        endOfStream = false;
        stopRequested = false;
        feedEnabled = true;
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // While feedEnabled is off the inner loop is skipped. The outer loop keeps
                // spinning until dequeuePcm turns it back on, or until a stop or the end of the
                // stream ends the thread.
                while (!endOfStream && !stopRequested) {
                    while (feedEnabled && !endOfStream && !stopRequested) {
                        decodeStep();
                    }
                }
            }
        });
        decodeThread.start();
    }



    /**
     * Only raises the flag, and the thread exits after its current decodeStep. A release called
     * right after can therefore run while that step still uses the codec.
     */
    public void stopDecoding(){
        DebugLog.debugTagged("play_music", "   stopDecode  " + stopRequested);
        stopRequested = true;
    }

    public void release(){
        try{
            extractor.release();
            codec.stop();
            codec.release();
        }catch (Exception e){
            DebugLog.debugTagged("play_music", e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void decodeStep() {
        DebugLog.debugTagged("play_music","  starttopcm");
        if(codec == null || bufferInfo == null || inputBuffers == null || outputBuffers == null){
            return;
        }
        try {
            // Waits up to 10,000 µs for a free input buffer. A negative index means none was free,
            // and the step still goes on to drain output.
            int InputIndex = codec.dequeueInputBuffer(10000);
            if (InputIndex >= 0) {
                ByteBuffer buffer;
                if (isLollipopOrLater) {
                    buffer = codec.getInputBuffer(InputIndex);
                } else {
                    buffer = inputBuffers[InputIndex];
                }
                int sampleSize = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples. An empty buffer flagged
                // end of stream is queued, and endOfStream stops both thread loops after this
                // step.
                if (sampleSize < 0) {
                    DebugLog.debugTagged("play_music","sampleSize < 0");
                    codec.queueInputBuffer(InputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfStream = true;
                } else {
                    codec.queueInputBuffer(InputIndex, 0, sampleSize, 0, 0);
                    extractor.advance();
                }
            }

            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            
            // The older-API path reads outputBuffers, so the array is refreshed whenever the codec
            // reports that it changed.
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            }
            DebugLog.debugTagged("play_music","  outputIndex" + outputIndex);
            // Drains every output buffer that becomes ready within the timeouts; the waits after
            // the first use 4,000 µs.
            while (outputIndex >= 0) {
                ByteBuffer buffer;
                if (isLollipopOrLater) {
                    buffer = codec.getOutputBuffer(outputIndex);
                } else {
                    buffer = outputBuffers[outputIndex];
                }

                // Copies bufferInfo.size bytes out before releasing the buffer, since the codec
                // reuses the buffer once it is released.
                final byte[] chunk = new byte[bufferInfo.size];
                buffer.get(chunk);
    
                enqueuePcm(chunk);
                
                buffer.clear();

                codec.releaseOutputBuffer(outputIndex, false);
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 4000);

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加PCM数据到队列
     */
    private void enqueuePcm(byte[] data) {
        // Locks on the class object, so this queue lock is shared by every AudioDecoder instance.
        synchronized (AudioDecoder.class) {
            // Throttles the decoder: above 240 queued pieces, feedEnabled goes false and the
            // thread stops calling decodeStep after the current step.
            if(pcmQueue.size()>240) {
                feedEnabled = false;
            }else {
                feedEnabled = true;
            }
            int number = 16;
            // Example: a 4096-byte chunk gives 16 pieces of 256 bytes.
            int length = data.length / number;
            // 分成16份
            for (int i = 0; i < number; i++) {
                byte[] newData = new byte[length];
                System.arraycopy(data, length * i, newData, 0, length);
                pcmQueue.add(newData);
            }
        }
    }

    /**
     * 从Queue中获取PCM数据，每次取出15份，不足时返回null
     */
    public byte[] dequeuePcm(){
        synchronized (AudioDecoder.class) {
            // Returns null until at least 15 pieces are queued, so callers must poll and skip null
            // results.
            if(pcmQueue.isEmpty() || pcmQueue.size()<15) return null;
            // Re-enabling the feed here is the only way a paused decoding loop resumes.
            if(pcmQueue.size()>240) {
                feedEnabled = false;
            }else {
                feedEnabled = true;
            }
            int number = 15;
            // The output size comes from the first piece: 15 pieces of 256 bytes give 3840 bytes,
            // taken oldest first.
            int size = pcmQueue.get(0).length;
            byte[] new_data = new byte[size * number];
            for (int i = 0; i < number; i++) {
                byte[] data = pcmQueue.get(0);
                pcmQueue.remove(data);
                System.arraycopy(data, 0, new_data, i * size, size);
            }
            return new_data;
        }
    }
}
