/*
 * Queues a crop-and-decode job for one CropParams on the shared DecodeThread, lets callers block
 * until the bean holds a bitmap, and queues a priority-10 recycle job. The decode thread must
 * already be started, or offerTask discards the task.
 */
package com.galmelix.zhang.gles20.decoder;

import com.galmelix.zhang.gles20.bean.CropParams;

public class BitmapDecoder {
    private ImageSource source;

    public BitmapDecoder(CropParams bean, Double scale, int priority) {
        source = new ImageSource(bean, scale);
        ImageTask task = new ImageTask(source);
        task.option = ImageOption.decode;
        task.priority = priority;
        DecodeThread.getInstance().offerTask(task);
    }

    /**
     * Polls every 10 ms for the bitmap the decode thread sets; after 1001 sleeps, about ten
     * seconds, it returns even if none arrived.
     */
    public void waitForBitmap(int maxWait) {
        int x = 0;
        while (source.bean.getBitmap() == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            x++;
            if (x > 1000) {
                break;
            }
        }
    }
    public void recycle() {
        ImageTask task = new ImageTask(source);
        task.option = ImageOption.recycle;
        task.priority = 10;
        DecodeThread.getInstance().offerTask(task);
    }
}
