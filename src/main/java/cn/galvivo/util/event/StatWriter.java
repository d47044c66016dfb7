package cn.galvivo.util.event;

import android.content.Context;
import android.util.Base64;

import cn.galvivo.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Writes the statistics events to the app's files, one Base64-encoded JSON event per line. Events
 * collect in "stat.current"; flush (or a full batch) turns that file into the next
 * "stat.log.<index>", which UploadThread sends.
 */
public class StatWriter extends Thread {
    private static final String CURRENT = "stat.current";

    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
    private final Object fileLock = new Object();
    private int eventsInFile;

    public StatWriter() {
        super("StatWriter");
        setDaemon(true);
    }

    public void write(JSONObject event) {
        queue.offer(event);
    }

    /**
     * Writes what is queued and closes the current batch.
     */
    public void flush() {
        synchronized (fileLock) {
            drain();
            rotate();
        }
    }

    @Override
    public void run() {
        for (; ; ) {
            try {
                JSONObject event = queue.take();
                synchronized (fileLock) {
                    append(event);
                    drain();
                    if (eventsInFile >= Analytics.getBatchSize()) {
                        rotate();
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void drain() {
        JSONObject event;
        while ((event = queue.poll()) != null) {
            append(event);
        }
    }

    private void append(JSONObject event) {
        Context context = MyApplication.getContext();
        String line = Base64.encodeToString(event.toString().getBytes(), Base64.NO_WRAP) + "\n";
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(CURRENT, Context.MODE_APPEND);
            out.write(line.getBytes());
            eventsInFile++;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void rotate() {
        File dir = MyApplication.getContext().getFilesDir();
        File current = new File(dir, CURRENT);
        if (!current.exists() || current.length() == 0) return;
        long index = 0;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                String[] parts = name.split("\\.");
                if (name.startsWith("stat.log.") && parts.length == 3) {
                    try {
                        index = Math.max(index, Long.parseLong(parts[2]) + 1);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Zero-padded, so UploadThread's string order is the order of writing.
        if (current.renameTo(new File(dir, String.format("stat.log.%010d", index)))) {
            eventsInFile = 0;
        }
    }
}
