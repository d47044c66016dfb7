/*
 * File sink that keeps log lines in a rolling set of text files under logDir, tracked oldest first
 * in the static logFiles list. scanLogFiles should run after logDir is set and before logging, so
 * the list includes files already on disk. Each write goes to the newest file until it reaches 30
 * KB, and then a new timestamped file is started. When exactly three files are tracked, the oldest
 * is deleted first.
 */
package cn.galvivo.util.logcore;

import cn.galvivo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileLogAppender extends AbstractLogAppender {

    /**
     * createLogFile joins the file name to this string directly, so the value is expected to end
     * with a path separator.
     */
    public static String logDir;

    public static List<File> logFiles = new ArrayList<>();

    public static void scanLogFiles() {
        File logDirectory = new File(logDir);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        FileUtil.INS.listFiles(logDirectory, logFiles);
        // Sorting by last-modified time puts the oldest file at index 0 and the newest at the end,
        // which appendToFile relies on.
        sortLogFiles();
    }

    @Override
    protected void write(String message, LogEvent event) {
        // The current list size tells appendToFile whether a first file must be created.
        appendToFile(logFiles.size(), message);
    }

    private File createLogFile() {
        File f = new File(logDir + "colorvlog_" + System.currentTimeMillis() + ".txt");
        try {
            // The file is added to logFiles only when createNewFile reports that it created it.
            if (f.createNewFile()) {
                logFiles.add(f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    private void appendToFile(int logFileCount, String message) {
        if (logFileCount == 0) {
            File f = createLogFile();
            // 写入文件
            FileUtil.INS.writeString2File(f, message);
        } else {
            // 存在，则读取最后一个文件
            File f = logFiles.get(logFileCount - 1);
            // 文件已经超过30KB， 则创建新的log文件
            if (FileUtil.INS.getFileSize2KB(f) >= 30) {
                // Example: with three files and the newest at 30 KB or more, the first file is
                // deleted and removed and a new one is created, which leaves three tracked.
                // Trimming happens only at a count of exactly 3.
                if (logFileCount == 3) {
                    logFiles.get(0).delete();
                    logFiles.remove(0);
                }
                f = createLogFile();
                // 写入新文件
                FileUtil.INS.writeString2File(f, message);
            } else {
                // 写入最后一个文件
                FileUtil.INS.writeString2File(f, message);
            }
        }
    }

    private static void sortLogFiles() {
        Collections.sort(logFiles, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareByModified((File) first, (File) second);
            }

            public int compareByModified(File f1, File f2) {
                return f1.lastModified() < f2.lastModified() ? -1 : 1;
            }
        });
    }
}
