/*
 * Tracks how much disk space the app's root directory uses against an adjustable cap, and stores
 * both values in MyPreference. onCreate loads the cap (default 524288000 bytes, i.e. 500 × 1024 ×
 * 1024) and the last measured size. A bound client uses SizeBinder to compare the two, start a
 * recount on a worker thread, read the cap as a label, double it, or reset the stored size. The
 * recount writes its total straight into the shared dataSize field and preference when it
 * finishes.
 */
package cn.galvivo.util.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;

import java.io.File;

public class BackgroundService extends Service {

    private SizeBinder binder;
    private DataSizeCalculator sizeThread;
    private long dataSizeMax;
    private long dataSize;
    /**
     * Only set to true in this class. startCalculation therefore launches at most one
     * DataSizeCalculator per service instance, and later calls do nothing.
     */
    private boolean calculating = false;

    /**
     * 关联Activity和Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created on the first bind and the same instance is returned to every later
        // client.
        if (binder == null) {
            binder = new SizeBinder();
        }
        return binder;
    }

    /**
     * 初始化总内存，已使用内存
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dataSizeMax = MyPreference.INSTANCE.getAttributeLong("application_data_size_max", 524288000L);
        dataSize = MyPreference.INSTANCE.getAttributeLong("application_data_size", 0l);
    }

    /**
     * 关联Activity和Service
     * 判断已使用内存是否超过上限，开启新线程计算已使用内存，获取及调整上限
     */
    public class SizeBinder extends Binder {

        /**
         * Compares the cached size, which reflects the last finished recount or the stored
         * preference value, not the current disk usage.
         */
        public boolean isOverLimit(){
            return dataSize > dataSizeMax;
        }

        public void startCalculation() {
            if (!calculating) {
                calculating = true;
                sizeThread = new DataSizeCalculator();
                sizeThread.start();
            }
        }

        public String getLimitLabel(){
            // Integer division truncates the label. The default 524288000 gives "500M", and
            // 2097152000 gives "1G".
            if (dataSizeMax >= 1024*1024*1024) {
                return (dataSizeMax/(1024*1024*1024)) + "G";
            } else {
                return (dataSizeMax/(1024*1024)) + "M";
            }
        }

        public void doubleLimit(){
            // The cap doubles only while it is below 1 GiB. Starting from 500M it goes to 1000M
            // (1048576000, still below 1073741824), then to 2097152000, after which further calls
            // change nothing.
            if (dataSizeMax < 1024*1024*1024) {
                dataSizeMax = dataSizeMax * 2;
                MyPreference.INSTANCE.setAttributeLong("application_data_size_max", dataSizeMax);
            }
        }

        public void clearDataSize(){
            dataSize = 0;
            MyPreference.INSTANCE.setAttributeLong("application_data_size", dataSize);
        }

    }

    /**
     * 新线程计算app总内存
     */
    private class DataSizeCalculator extends Thread {

        private long totalSize;

        @Override
        public void run() {
            // dataSize and its preference are replaced only when rootDir exists; otherwise the
            // previous value is kept.
            totalSize = 0;
            File target = new File(AppConfig.rootDir);
            if (target.exists()) {
                accumulateSize(target);
                dataSize = totalSize;
                MyPreference.INSTANCE.setAttributeLong("application_data_size", dataSize);
            }
        }

        private void accumulateSize(File target){
            if (target.isDirectory()) {
                // An empty directory contributes its own length. A non-empty directory contributes
                // only the sizes of its children, found by recursion, and not its own entry
                // length.
                if (EmptyCheckUtil.isEmptyArray(target.listFiles())) {
                    totalSize += target.length();
                } else {
                    for (File file : target.listFiles()) {
                        accumulateSize(file);
                    }
                }
            } else {
                totalSize += target.length();
            }
        }
    }
}
