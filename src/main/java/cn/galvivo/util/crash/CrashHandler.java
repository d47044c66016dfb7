/*
 * Uncaught-exception handler that logs the crash, saves the current draft, hands the throwable to
 * ACRA's error reporter and then exits the app.
 */
package cn.galvivo.util.crash;

import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.util.DebugLog;

import org.acra.ACRA;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        DebugLog.print("-------------------------> crash: " + e.getMessage());
        e.printStackTrace();
        // The draft is saved before reporting and exitApp, so it is written while the process is
        // still running.
        DraftHandler.INS.saveDraft();

        // The false argument tells ACRA not to end the application itself; exitApp does that on
        // the next line.
        ACRA.getErrorReporter().handleException(e, false);
        MyApplication.exitApp();
    }
}
