package cn.galvivo.modules.album_new.media;

import java.io.File;

public class AudioConverter {

    private boolean finished = false;

    /**
     * Blocks the calling thread until the task reports an error or finishes. It polls once per
     * second, so it can return up to a second late.
     */
    public void convert(String inputPath, String outputPath) {
        AudioConvertTask task = new AudioConvertTask(new File(inputPath), new File(outputPath));
        task.setCallback(new AudioConvertTask.Callback2() {
            @Override
            public void onError(String s) {
                finished = true;
            }

            @Override
            public void onFinished() {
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
