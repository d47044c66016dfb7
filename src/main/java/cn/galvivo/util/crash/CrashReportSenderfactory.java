/*
 * ACRA sender factory that ignores the context and configuration and returns a new
 * CrashReportSender on every create call.
 */
package cn.galvivo.util.crash;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CrashReportSenderfactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashReportSender();
    }
}
