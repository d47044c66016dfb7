package cn.galvivo.modules.album_new.media;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;

public class AudioConverter {

    private boolean finished = false;

    /**
     * Blocks the calling thread until the task reports an error or finishes. It polls once per
     * second, so it can return up to a second late.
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
                finished = true;
            }

            @Override
            public void onEmpty() {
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
    }

}
