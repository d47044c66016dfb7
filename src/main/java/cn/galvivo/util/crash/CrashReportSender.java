/*
 * ACRA report sender that turns a crash report into JSON and uploads it through ServerApi. Outside
 * the online environment it also writes a copy to a file in a crash folder on external storage. A
 * failed upload throws ReportSenderException, so ACRA treats the send as failed.
 */
package cn.galvivo.util.crash;

import android.content.Context;
import android.os.Environment;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;

public class CrashReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        String errorLog = null;
        try {
            // If JSON conversion fails, the error is only printed and errorLog stays null. The
            // method then returns without writing or uploading anything.
            errorLog = errorContent.toJSON().toString();
        } catch (JSONReportBuilder.JSONReportException e) {
            e.printStackTrace();
        }
        if (errorLog == null) return;

        // The local copy is skipped when external storage is not mounted. Failures from mkdirs or
        // the write are at most printed and do not stop the upload below.
        if (!AppConfig.isOnlineEnv && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File crashDir = new File(Environment.getExternalStorageDirectory(), "colorv_crash");
            if (!crashDir.exists()) crashDir.mkdirs();
            // Each report gets its own file named by the current time in milliseconds. The append
            // flag only matters if two reports share the same millisecond.
            File crashLog = new File(crashDir, "crash_" + System.currentTimeMillis() + ".log");
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(crashLog, true));
                bw.write(errorLog);
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // The upload runs in every environment; a false result becomes the exception.
        boolean reported = ServerApi.reportCrash(errorLog);
        if (!reported) throw new ReportSenderException("");

    }
    
    
}
