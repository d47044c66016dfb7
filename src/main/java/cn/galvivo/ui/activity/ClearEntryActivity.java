/*
 * A settings screen with three actions. It starts a cache-clearing DeepClearTask, opens
 * ClearActivity to delete individual works, or resets the app after a confirmation dialog. The
 * reset runs on an AsyncTask: a progress dialog opens before the work and closes after it. The
 * background step clears data, keeping the current user record when someone is logged in. The
 * final dialog's only button schedules StartActivity through AlarmManager and then ends every
 * activity and the process, so the app comes back in a fresh state.
 */
package cn.galvivo.ui.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.bootstrap.DeepClearTask;
import cn.galvivo.ui.activity.hanlder.CacheCleaner;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;

import com.galmelix.zhang.gles20.consts.RenderConst;

public class ClearEntryActivity extends BaseActivity implements View.OnClickListener {

    private View clearSystemCacheView;
    private View clearWorkCacheView;
    private View resetAppView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_entry);


        clearSystemCacheView = findViewById(R.id.clear_system_cache);
        clearWorkCacheView = findViewById(R.id.clear_work_cache);
        resetAppView = findViewById(R.id.reset_app);

        clearSystemCacheView.setOnClickListener(this);
        clearWorkCacheView.setOnClickListener(this);
        resetAppView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Started with no callback and no arguments, unlike in ClearActivity, where it is given
        // the selected works and a refresh callback.
        if(v == clearSystemCacheView) {
            new DeepClearTask(this, null).execute();
        } else if(v == clearWorkCacheView) {
            Intent intent = new Intent(this, ClearActivity.class);
            startActivity(intent);
        } else if(v == resetAppView) {
            showResetConfirm();
        }
    }

    /**
     * Only the positive button does anything; cancel just closes the dialog.
     */
    private void showResetConfirm() {
        MessageDialog messageDialog = new MessageDialog(this, R.style.CustomDialogTheme);
        messageDialog.setTitleText(getString(R.string.hint));
        messageDialog.setContentText(getString(R.string.reset_app_alert));
        messageDialog.setRightText(getString(R.string.ok));
        messageDialog.setLeftText(getString(R.string.cancel));
        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                resetApp();
            }

            @Override
            public void onNegative() {

            }
        });
        AppUtil.safeShow(messageDialog);
    }

    /**
     * Steps run in AsyncTask order: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground clears data off it, and onPostExecute closes the dialog and asks for a
     * restart.
     */
    private void resetApp() {
        new AsyncTask<String, Integer, Integer>() {

            // Set in onPreExecute and read in onPostExecute, both on the UI thread, so the task's
            // own field carries the dialog between them.
            private Dialog progressDialog;

            @Override
            protected Integer doInBackground(String... params) {
                // a logged-in user is kept across the reset; 1 = logged in, 2 = not logged in
                if (ServerApi.isLoggedIn()) {
                    // The user is read before clearAll runs so the record can be written back
                    // after the clear.
                    User user = ServerApi.getCurrentUser();
                    // The logged-in path uses the overload that also takes the root directory and
                    // the render default name; the logged-out path calls the single-argument form.
                    CacheCleaner.clearAll(ClearEntryActivity.this, AppConfig.rootDir, RenderConst.defaultName);


                    if (user != null) {
                        // The id is set to null before the record is passed to UserDao.create
                        // again.
                        user.setId(null);
                        UserDao.getInstance().create(user);
                    }
                    return 1;
                } else {
                    CacheCleaner.clearAll(ClearEntryActivity.this);
                    return 2;
                }
            }

            @Override
            protected void onPostExecute(final Integer result) {
                AppUtil.safeDismiss(progressDialog);
                MessageDialog dialog = new MessageDialog(ClearEntryActivity.this, R.style.CustomDialogTheme);
                // A single-button dialog that neither cancels nor dismisses on click, so the
                // restart button is the only way out and the dialog stays up until the process
                // ends.
                dialog.setShowLeftButton(false);
                dialog.setTitleText(getString(R.string.hint));
                dialog.setContentText(getString(R.string.app_restart));
                dialog.setRightText(getString(R.string.ok));
                dialog.setCancelable(false);
                dialog.setDismissOnClick(false);
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        Context context = MyApplication.getContext();
                        Intent intent = new Intent(context, StartActivity.class);
                        
                        // The access token is passed to the relaunched StartActivity only when the
                        // user record was kept (result 1).
                        if (result == 1) {
                            intent.putExtra("atk", ServerApi.getAccessToken());
                        }
                        
                        PendingIntent pi = PendingIntent.getActivity(context,
                                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // schedule a relaunch, then kill the process
                        AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                        // The relaunch fires 1200 ms after now on the wall clock, which leaves
                        // time for the activities to finish and the process to be killed first.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1200, pi);

                        ActManager.INS.finishAllAct();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                AppUtil.safeShow(dialog);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(ClearEntryActivity.this, MyApplication.getAppString(R.string.clean_up));
            }

        }.execute();
    }
}
