package cn.galvivo.modules.album_new.media;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;

public class AudioConverter {

    // Volatile, so the waiting thread sees it and the error written before it.
    private volatile boolean finished = false;
    private String error;

    /**
     * Blocks the calling thread until the task reports an error or finishes. It polls once per
     * second, so it can return up to a second late. An error or an empty result throws an
     * IllegalStateException, so no caller takes a missing or broken output as converted.
     */
    public void convert(String inputPath, String outputPath) {
        AudioTranscoder task = new AudioTranscoder(inputPath, outputPath);
        task.setListener(new AudioTranscoder.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onError(String s) {
                error = s;
                finished = true;
            }

            @Override
            public void onEmpty() {
                error = "转码结果为空";
                finished = true;
            }

            @Override
            public void onFinished(MediaInfo mediaInfo, String output) {
                finished = true;
            }
        });
        task.start();
        while (! finished) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (error != null) {
            throw new IllegalStateException(error);
        }
    }

}
