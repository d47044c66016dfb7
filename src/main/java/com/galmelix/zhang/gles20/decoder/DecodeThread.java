/*
 * Runs a background worker that takes image and video tasks from three FIFO queues, emptying
 * priority 10 before 5 before 1. Producers call getInstance, then startThread, then offerTask from
 * any thread, and each queue is guarded by its own lock. Image tasks decode a cropped bitmap into
 * their CropParams or recycle it, and video tasks are dispatched by option. A task whose source is
 * already cancelled is dropped.
 */
package com.galmelix.zhang.gles20.decoder;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CropUtils;
import com.galmelix.zhang.gles20.utils.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class DecodeThread extends Thread {

    private static DecodeThread instance;
    public static DecodeThread getInstance() {
        // A thread that was never started is not alive either, so each call made before
        // startThread replaces the pending instance.
        if (instance==null||!instance.isAlive()) {
            instance = new DecodeThread();
        }
        return instance;
    }
    public static DecodeThread peekInstance() {
        return instance;
    }

    private final Queue<Task> priorityQueue = new LinkedList<>();
    private final Queue<Task> normalQueue = new LinkedList<>();
    private final Queue<Task> lowQueue = new LinkedList<>();

    /**
     * Set by startThread and cleared by release; offerTask refuses work while false, and run exits
     * once it is false and no task is left.
     */
    private boolean running = false;

    @Override
    public void run() {
        while (true) {
            // Only an empty round pauses, so queued work still drains after release before the
            // loop ends.
            if (!processNextTask()) {
                if (running) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
    }

    private boolean processNextTask() {
        Task task;
        if (priorityQueue.size() > 0) {
            synchronized (priorityQueue) {
                task = priorityQueue.poll();
            }
        } else if (normalQueue.size() > 0) {
            synchronized (normalQueue) {
                task = normalQueue.poll();
            }
        } else if (lowQueue.size() > 0) {
            synchronized (lowQueue) {
                task = lowQueue.poll();
            }
        } else {
            return false;
        }
        if (task instanceof VideoTask) {
            VideoTask videoTask = (VideoTask) task;
            // Skipped tasks return true, so the loop moves to the next task without sleeping.
            if (videoTask.source.cancelled) {
                return true;
            }
            switch (videoTask.option) {
                case start:
                    startVideo(videoTask);
                    break;

                case grab:
                    grabFrame(videoTask);
                    break;
                case stop:
                    videoTask.source.cancelled = true;
            }
        } else if (task instanceof ImageTask) {
            ImageTask imageTask = (ImageTask) task;

            if (imageTask.source.cancelled) {
                return true;
            }
            switch (imageTask.option) {
                case decode:
                    decodeBitmap(imageTask);
                    break;
                case recycle:
                    // Marking the source cancelled first makes a decode task for the same source,
                    // still queued at lower priority, be dropped instead of running after the
                    // recycle.
                    imageTask.source.cancelled = true;
                    if (imageTask.source.bean.getBitmap() != null) {
                        imageTask.source.bean.getBitmap().recycle();
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * 此方法异步调用。解码图片。
     */
    private void decodeBitmap(ImageTask imageTask) {
        Rect rect = CropUtils.toRect(imageTask.source.bean.getCropType());

        long ms = System.currentTimeMillis();
        // 解码
        Bitmap bitmap = BitmapUtils.INS.crop(imageTask.source.bean, rect, imageTask.source.scale.floatValue());
        if (bitmap != null) {
            Logger.log("decode bitmap " + imageTask.source.bean.getPath() + "cost: " +
                    (System.currentTimeMillis() - ms));
        } else {
            Logger.log("decode bitmap " + imageTask.source.bean.getPath() + "fail");
            // A 1x1 placeholder keeps the bean's bitmap non-null, so BitmapDecoder.waitForBitmap
            // stops at its next poll even when cropping fails.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        imageTask.source.bean.setBitmap(bitmap);
    }

    /**
     * Clearing instance lets the next getInstance build a new thread, while this one drains its
     * queues and exits.
     */
    public void release() {
        running = false;
        instance = null;
    }

    public boolean offerTask(Task task) {
        if (running) {
            // Priorities other than 10, 5 and 1, and any task offered before startThread, are
            // rejected with false.
            if (task.priority == 10) {
                synchronized (priorityQueue) {
                    return priorityQueue.offer(task);
                }
            } else if (task.priority == 5) {
                synchronized (normalQueue) {
                    return normalQueue.offer(task);
                }
            } else if (task.priority == 1) {
                synchronized (lowQueue) {
                    return lowQueue.offer(task);
                }
            }
        }
        return false;
    }

    /**
     * running is set before start so run does not exit at once; a second call returns false.
     */
    public boolean startThread() {
        if (!running) {
            running = true;
            instance.start();
            return true;
        }
        return false;
    }

    private void startVideo(VideoTask videoTask) {

    }

    private void grabFrame(VideoTask videoTask) {
    }
}
