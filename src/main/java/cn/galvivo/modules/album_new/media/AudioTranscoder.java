/*
 * Decodes the first audio track of a source file, optionally trimmed to a time window, and
 * re-encodes it as AAC-LC at 96 kbit/s into a raw file of ADTS-framed packets. start() sets up the
 * extractor and decoder first, then the encoder from the decoder's sample rate and channel count,
 * then opens the output file and launches two threads. The decode thread turns extracted samples
 * into PCM chunks and appends them to a queue guarded by this object's monitor. The encode thread
 * drains that queue into the encoder and writes each encoded packet. Once decoding is done and the
 * queue is empty, the encode thread releases everything and reports finished or empty to the
 * listener.
 */
package cn.galvivo.modules.album_new.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

public class AudioTranscoder {

    /**
     * One decoded PCM buffer copied out of the codec, tagged with the extractor time of the last
     * sample queued when it was drained.
     */
    private static class Chunk {
        public byte[] data;
        public long timeUs;
    }

    /**
     * True from API 21, where buffers are fetched per index with getInputBuffer/getOutputBuffer.
     * Below that, the arrays cached after start() are indexed instead, and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private static boolean useOutputBufferApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    // 音乐文件路径
    private String sourcePath;
    // 音乐输出路径
    private String outputPath;

    /**
     * Trim window in microseconds. Both stay 0 with the two-argument constructor, which turns off
     * both the seek and the end check.
     */
    private long startTimeUs;
    private long endTimeUs;

    /**
     * Read from the selected source track and reused for the encoder format and every ADTS header.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Denominator for progress. Once an audio track is found, configureDecoder leaves it above
     * zero.
     */
    private long durationUs;

    private MediaInfo mediaInfo;

    /**
     * Compared directly with sampleTimeUs. A fade is applied only while one of them is positive.
     */
    private int fadeInLength;
    private int fadeOutLength;

    private Listener listener;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private MediaCodec.BufferInfo decoderBufferInfo;
    private ByteBuffer[] encoderInputBuffers;
    private ByteBuffer[] encoderOutputBuffers;
    private MediaCodec.BufferInfo encoderBufferInfo;
    private FileOutputStream fileOutput;
    private BufferedOutputStream bufferedOutput;

    /**
     * Time of the sample most recently queued to the decoder. It is stamped on every chunk drained
     * after it and used for the end check and the fades.
     */
    private long sampleTimeUs = 0;
    /**
     * Set on the decode thread at end of input or past endTimeUs. It stops the decode loop and
     * lets the encode loop exit once the queue is empty.
     */
    private boolean inputDone;
    /**
     * Added to encodedSamples once per packet written, so progress grows by a fixed step per
     * packet rather than by packet timestamps.
     */
    private long frameStep = 232200L;
    /**
     * Running sum of frameStep. A value above zero at the end means at least one packet was
     * written, which selects onFinished over onEmpty.
     */
    private long encodedSamples;

    // synchronized
    private List<Chunk> chunks = new LinkedList<>();

    public AudioTranscoder(String sourcePath, String outputPath) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
    }

    /**
     * Times are in microseconds, the unit MediaExtractor uses for sample times.
     */
    public AudioTranscoder(String sourcePath, String outputPath, long startTimeUs, long endTimeUs) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * configureDecoder must run before configureEncoder, because the encoder format is built from
     * sampleRate and channelCount, which only the decoder setup fills in. The method returns as
     * soon as the worker threads start; results come through the listener.
     */
    public void start() {
        if (listener != null) {
            listener.onStart();
        }
        configureDecoder();
        configureEncoder();
        File file = new File(outputPath);
        // A missing output file is created first; an IOException here is only reported to the
        // listener.
        if (! file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                if (listener != null) {
                    listener.onError("创建音乐文件失败");
                }
            }
        }
        try {
            fileOutput = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError("获取音乐输入流失败");
            }
        }
        // A 200 KB buffer gathers the ADTS packets into large writes; finish() flushes it.
        bufferedOutput = new BufferedOutputStream(fileOutput, 200 * 1024);
        startLoops();
    }

    /**
     * 配置解码器
     */
    private void configureDecoder() {

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);
            // Takes the first track whose MIME type starts with "audio" and stops looking. Only
            // that track is selected, so readSampleData returns only its samples.
            for (int i=0; i<extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    // Sets the decoder's input size hint to 100 KB in the format passed to
                    // configure.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
                    extractor.selectTrack(i);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    }

                    // Duration fallback runs track value, then trim window length, then one
                    // second. For example, no duration key with a window of 2,000,000 to 5,000,000
                    // µs gives 3,000,000, so the progress division never uses zero.
                    if (durationUs <= 0) {
                        durationUs = endTimeUs - startTimeUs;
                    }

                    if (durationUs <= 0) {
                        durationUs = 1000000;
                    }

                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError("解码器配置失败" + ex.getMessage());
            }
        }

        // Covers both a file with no audio track and a failed creation. Returning before start()
        // leaves decoderBufferInfo null, so decodeStep does nothing.
        if (decoder == null) {
            if (listener != null) {
                listener.onError("解码器未创建成功");
            }
            return;
        }

        // The buffer arrays are fetched after start(); only pre-API-21 devices index them.
        decoder.start();
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        decoderBufferInfo = new MediaCodec.BufferInfo();

        // SEEK_TO_CLOSEST_SYNC lands on the nearest sync sample, so decoding can begin slightly
        // away from startTimeUs.
        if (startTimeUs != 0) {
            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }

    /**
     * 配置编码器
     */
    private void configureEncoder() {

        // Decoded PCM is fed to the encoder unchanged, so the encoder takes the source's sample
        // rate and channel count.
        try {
            MediaFormat configFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            configFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96 * 1000);
            configFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            configFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(configFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError("创建编码器失败" + ex.getMessage());
            }
        }

        // A null encoder returns before start(), leaving the encoder buffer arrays and BufferInfo
        // unset.
        if (encoder == null) {
            if (listener != null) {
                listener.onError("编码器未创建成功");
            }
            return;
        }

        encoder.start();
        encoderInputBuffers = encoder.getInputBuffers();
        encoderOutputBuffers = encoder.getOutputBuffers();
        encoderBufferInfo = new MediaCodec.BufferInfo();
    }


    /**
     * 解码工作
     */
    private void decodeStep() {

        // Returns without work when the decoder setup did not complete.
        if (decoder == null || decoderBufferInfo == null) {
            return;
        }

        if (decoderInputBuffers == null || decoderOutputBuffers == null) {
            return;
        }

        try {
            // 解码输入
            int index = decoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer buffer = useOutputBufferApi ? decoder.getInputBuffer(index) : decoderInputBuffers[index];
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples. An empty buffer flagged
                // end-of-stream is queued, and the decode loop ends after this step.
                if (size < 0) {
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    // Queued with presentation time 0. The real time is read right after into
                    // sampleTimeUs, before advance() moves on.
                    decoder.queueInputBuffer(index, 0, size, 0, 0);
                    sampleTimeUs = extractor.getSampleTime();
                    extractor.advance();
                }
            }
            // 解码器数据输出
            index = decoder.dequeueOutputBuffer(decoderBufferInfo, 10000);
            // On older APIs the codec can swap its output buffers; refreshing the array keeps
            // index lookups valid.
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();
            }

            // Trim end: once the last queued sample passes endTimeUs, the loop stops after this
            // step, though output already ready is still drained below.
            if ((startTimeUs > 0 || endTimeUs > 0)
                    && sampleTimeUs > endTimeUs) {
                inputDone = true;
            }

            // Drains every ready output buffer. A negative index (try later, format or buffers
            // changed) ends the loop.
            while (index >= 0) {

                ByteBuffer decoderOutputBuffer = useOutputBufferApi ? decoder.getOutputBuffer(index) : decoderOutputBuffers[index];
                // Copies the PCM out so the codec buffer can be released at once; the new chunk
                // owns the bytes.
                byte[] chunk = new byte[decoderBufferInfo.size];
                decoderOutputBuffer.get(chunk);

                if (fadeInLength > 0 || fadeOutLength > 0) {
                    // Fade-in scales by elapsed time over fadeInLength: sampleTimeUs 250,000 with
                    // fadeInLength 1,000,000 gives volume 0.25. Fade-out scales by the time left
                    // before endTimeUs: 200,000 left of a 400,000 fade gives 0.5.
                    if (sampleTimeUs < fadeInLength) {
                        float volume = (float) (sampleTimeUs * 1.0 / fadeInLength);
                        chunk = applyVolume(chunk, volume);
                    } else if (sampleTimeUs > (endTimeUs - fadeOutLength) && sampleTimeUs < endTimeUs) {
                        float volume = (float) ((endTimeUs - sampleTimeUs) * 1.0 / fadeOutLength);
                        chunk = applyVolume(chunk, volume);
                    }
                }

                Chunk outputChunk = new Chunk();
                outputChunk.data = chunk;
                outputChunk.timeUs = sampleTimeUs;
                addChunk(outputChunk);

                // Returns the buffer to the decoder; later buffers in this drain get a shorter 4
                // ms wait.
                decoderOutputBuffer.clear();
                decoder.releaseOutputBuffer(index, false);
                index = decoder.dequeueOutputBuffer(decoderBufferInfo, 4000);

            }

        } catch (IllegalStateException ex) {
            // Codec state errors are reported and end the step; the loop calls it again while
            // inputDone is false.
            ex.printStackTrace();
            if (listener != null) {
                listener.onError("解码音频数据时出异常");
            }
        }
    }

    /**
     * 编码工作
     */
    private void encodeStep() {

        // 获取音频转换buffer
        Chunk chunk = pollChunk();
        // Takes at most one chunk per call. With none queued, the call only drains encoder output.
        if (chunk != null) {
            // 编码输入
            int inputIndex = encoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = useOutputBufferApi ? encoder.getInputBuffer(inputIndex) : encoderInputBuffers[inputIndex];
                // clear() and limit() before put() leave the buffer holding exactly the chunk's
                // PCM bytes.
                inputBuffer.clear();
                inputBuffer.limit(chunk.data.length);
                inputBuffer.put(chunk.data);
                encoder.queueInputBuffer(inputIndex, 0, chunk.data.length, chunk.timeUs, 0);
            }
        }

        // 编码输出
        int outputIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, 10000);
        // Same refresh as on the decoder side, for pre-API-21 indexing.
        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            encoderOutputBuffers = encoder.getOutputBuffers();
        }

        while (outputIndex >= 0) {

            // Each packet gets 7 bytes of room in front for the ADTS header: 364 encoded bytes
            // become a 371-byte packet.
            int outBitsSize = encoderBufferInfo.size;
            int outPacketSize = outBitsSize + 7;    // 7 is ADTS size
            ByteBuffer outputBuffer = useOutputBufferApi ? encoder.getOutputBuffer(outputIndex) : encoderOutputBuffers[outputIndex];

            outputBuffer.position(encoderBufferInfo.offset);
            outputBuffer.limit(encoderBufferInfo.offset + outBitsSize);

            byte[] data = new byte[outPacketSize];
            if (listener != null) {
                // Progress is frameStep per packet over durationUs, capped at 1. With durationUs
                // 1,000,000 the fifth packet gives 1.161, reported as 1.
                encodedSamples += frameStep;
                float progress = encodedSamples * 1.0f / durationUs;
                if (progress > 1) {
                    progress = 1f;
                }
                listener.onProgress(progress);
            }

            // The encoded bytes go in at offset 7, then the header is written over bytes 0 to 6
            // using the full packet length.
            outputBuffer.get(data, 7, outBitsSize);
            writeAdtsHeader(data, outPacketSize, sampleRate, channelCount);
            outputBuffer.position(encoderBufferInfo.offset);
            try {
                // A write failure is reported, but the buffer is still released and draining
                // continues.
                bufferedOutput.write(data, 0, data.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                if (listener != null) {
                    listener.onError("编码写入数据时异常");
                }
            }

            encoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, 10000);
        }
    }

    /**
     * 添加Chunk
     * @param chunk 音乐片段
     */
    private void addChunk(Chunk chunk) {
        // Uses the same lock as pollChunk, since the decode thread adds while the encode thread
        // removes.
        synchronized (this) {
            chunks.add(chunk);
        }
    }

    /**
     * 获取Chunk
     * @return 音乐片段
     */
    private Chunk pollChunk() {
        // Removes and returns the oldest chunk, or null when empty. The check and the removal
        // happen under one lock, so addChunk cannot interleave.
        synchronized (this) {
            if (chunks.isEmpty()) {
                return null;
            }
            Chunk chunk = chunks.get(0);
            chunks.remove(chunk);
            return chunk;
        }
    }

    /**
     * 开始循环解码与编码
     */
    private void startLoops() {
        // Both threads share this object's fields; start() does not wait for either.
        new Thread(new DecodeLoop()).start();
        new Thread(new EncodeLoop()).start();
    }

    /**
     * 解码循环
     */
    private class DecodeLoop implements Runnable {

        @Override
        public void run() {
            // Calls decodeStep until end of input or the trim end sets inputDone.
            while (! inputDone) {
                decodeStep();
            }
        }

    }

    /**
     * 编码循环
     */
    private class EncodeLoop implements Runnable {

        @Override
        public void run() {
            // Keeps encoding after decoding stops until every queued chunk is taken. Resources are
            // released before the listener is told, so the file is closed when onFinished runs.
            while (! (inputDone && chunks.isEmpty())) {
                encodeStep();
            }
            finish();
            if (listener != null) {
                // A run that wrote no packet is reported as empty.
                if (encodedSamples > 0) {
                    listener.onFinished(mediaInfo, outputPath);
                } else {
                    listener.onEmpty();
                }
            }
        }

    }

    // 结束工作
    private void finish() {

        // Flushes and closes the buffered stream, then the file stream, then stops and releases
        // the encoder, decoder and extractor. Each field is nulled, so a later call skips it.
        try {
            if (bufferedOutput != null) {
                bufferedOutput.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bufferedOutput != null) {
                try {
                    bufferedOutput.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    bufferedOutput = null;
                }
            }
        }

        try {
            if (fileOutput != null) {
                fileOutput.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            fileOutput = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

    }

    /**
     * 写入ADTS头
     * @param packet packet
     * @param packetLen packetLen
     * @param sampleRate sampleRate
     * @param chanCfg chanCfg
     */
    private void writeAdtsHeader(byte[] packet, int packetLen, int sampleRate, int chanCfg) {
        // Channel counts other than 1 or 2 are written into the header as 2.
        if (chanCfg != 1 && chanCfg != 2) {
            chanCfg = 2;
        }
        // Maps the rate to its ADTS sampling-frequency index; rates not listed keep index 4, the
        // one for 44100.
        int sampleRateIndex = 4;
        if (sampleRate == 96000) {
            sampleRateIndex = 0;
        } else if (sampleRate == 88200) {
            sampleRateIndex = 1;
        } else if (sampleRate == 64000) {
            sampleRateIndex = 2;
        } else if (sampleRate == 48000) {
            sampleRateIndex = 3;
        } else if (sampleRate == 44100) {
            sampleRateIndex = 4;
        } else if (sampleRate == 32000) {
            sampleRateIndex = 5;
        } else if (sampleRate == 24000) {
            sampleRateIndex = 6;
        } else if (sampleRate == 22050) {
            sampleRateIndex = 7;
        } else if (sampleRate == 16000) {
            sampleRateIndex = 8;
        } else if (sampleRate == 12000) {
            sampleRateIndex = 9;
        } else if (sampleRate == 11025) {
            sampleRateIndex = 10;
        } else if (sampleRate == 8000) {
            sampleRateIndex = 11;
        } else if (sampleRate == 7350) {
            sampleRateIndex = 12;
        }
        // AAC Profile 1 = AAC Main Profile, 2 = AAC LC (Low Complexity), 3 = AAC SSR (Scalable Sample Rate)
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF9;
        // Byte 2 holds the profile value 2 - 1, the rate index and the channel high bit: 44100 Hz
        // stereo gives 64 + 16 + 0 = 80. Bytes 3 to 5 split the 13-bit packet length: 371 gives 0
        // in byte 3's low bits, 46 in byte 4, and (3 << 5) + 0x1F = 127 in byte 5.
        packet[2] = (byte)(((2 - 1) << 6) + (sampleRateIndex << 2) + (chanCfg >> 2));
        packet[3] = (byte)(((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte)((packetLen & 0x7FF) >> 3);
        packet[5] = (byte)(((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte)0xFC;
    }

    /**
     * Reads the bytes as 16-bit little-endian PCM, scales each sample and writes it back into the
     * same array, which is returned. An odd trailing byte is left alone. For example, 1000 at
     * volume 0.25 becomes 250, and the short cast drops fractions toward zero.
     */
    private byte[] applyVolume(byte[] chunk, float volume) {

        short[] samples = new short[chunk.length / 2];
        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

        for (int i=0; i<samples.length; i++) {
            samples[i] = (short) (samples[i] * volume);
        }

        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        return chunk;
    }

    /**
     * onStart and setup errors arrive on the thread that calls start(). Progress, decode and
     * encode errors, onFinished and onEmpty arrive on the worker threads.
     */
    public interface Listener {
        void onStart();
        void onProgress(float progress);
        void onFinished(MediaInfo mediaInfo, String output);
        void onEmpty();
        void onError(String error);
    }

}
