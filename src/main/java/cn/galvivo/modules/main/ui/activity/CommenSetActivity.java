/*
 * Settings screen with two switches and two entry rows. The soft switch writes its state straight
 * into CacheUtils. The private-message switch sends the new value to the server on an AsyncTask
 * and then caches whether it is on. The local save row opens a file picker with request code 1033;
 * the path it returns is stored in MyPreference and shown with the SD card root replaced by a
 * readable label, refreshed on every resume.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.CacheUtils;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.MyFileManagerActivity;
import cn.galvivo.ui.activity.QuickAnswerContentActivity;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;

/**
 * Serves as the listener only for onlyFriendsBox; onlySoftBox has its own anonymous listener.
 */
public class CommenSetActivity extends BaseActivity implements CheckBoxView.OnCheckedChangeListener{

    private View local_save;

    private TextView tv_local_save_path;

    private View quickAnswerBox;

    /**
     * Its changes go to the server before being cached.
     */
    private CheckBoxView onlyFriendsBox;

    private CheckBoxView onlySoftBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commen_set);
        initViews();
    }

    private void initViews() {
        local_save = findViewById(R.id.local_save);
        tv_local_save_path = (TextView) findViewById(R.id.local_save_text);
        quickAnswerBox = findViewById(R.id.quick_answer_box);
        onlyFriendsBox = (CheckBoxView) findViewById(R.id.cb_only_fri);
        onlySoftBox = (CheckBoxView) findViewById(R.id.cb_only_soft);

        // The stored state is applied before the listener is attached, so the initial value is not
        // written back.
        onlySoftBox.setChecked(CacheUtils.INS.isUseSoft());

        onlySoftBox.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBoxView checkBox, boolean isChecked) {
                // Saved locally only; no server call is made for this switch.
                CacheUtils.INS.setUseSoft(isChecked);
            }
        });

        // 是否允许陌生人发送私信
        onlyFriendsBox.setChecked(CacheUtils.INS.isAcceptPM());

        // Attached after setChecked for the same reason as the soft switch.
        onlyFriendsBox.setOnCheckedChangeListener(this);

        // 设置本地存储位置
        local_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommenSetActivity.this, MyFileManagerActivity.class);
                // The current path is passed as "path", and 1033 ties the result back in
                // onActivityResult.
                intent.putExtra("path", MyPreference.INSTANCE.getLocalSave());
                startActivityForResult(intent, 1033);
            }
        });

        quickAnswerBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommenSetActivity.this, QuickAnswerContentActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so the label always matches the stored preference.
        updateLocalSaveText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked path is read from the "file" extra whatever the result code; missing data or
        // extras leave the stored path unchanged.
        if (requestCode == 1033) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (null == bundle) return;
                MyPreference.INSTANCE.setLocalSave(bundle.getString("file"));
                updateLocalSaveText();
            }
        } else if (resultCode == RESULT_OK && requestCode == 0) {
            finish();
        }
    }

    private void updateLocalSaveText() {
        String localSavePath = MyPreference.INSTANCE.getLocalSave();
        String localPath = SDCardUtil.INS.getSDPath();
        // Every occurrence of the SD root is swapped for the label, so "<sd root>/Download" shows
        // as "<label>/Download".
        localPath = localSavePath.replace(localPath, MyApplication.getResString(R.string.sd_card));
        tv_local_save_path.setText(localPath);
    }

    public static void start(Context context,boolean isNew){
        Intent intent = new Intent(context,CommenSetActivity.class);
        if (isNew){
            PushHelper.openInNewTask(context,intent);
        }else{
            context.startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(CheckBoxView checkBox, final boolean isChecked) {
        // The request runs off the main thread because ServerApi.updateAccess is called from
        // doInBackground.
        if(checkBox == onlyFriendsBox){//是否允许陌生人发送私信
            AsyncTask<String, String, Boolean> saveTask = new AsyncTask<String, String, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    // Checked maps to 1 and unchecked to 0.
                    return ServerApi.updateAccess(isChecked?1:0);
                }

                @Override
                protected void onPostExecute(Boolean saved) {
                    onSaved(saved);
                }

                // The cache keeps the new value only when the server accepts it; a failed save
                // always caches false. For example, checking the box when the call fails stores
                // false while the box stays checked.
                protected void onSaved(Boolean accepted) {
                    super.onPostExecute(accepted);
                    if(accepted){
                        if((isChecked? 1: 0) ==1){
                            CacheUtils.INS.setAcceptPM(true);
                        }else{
                            CacheUtils.INS.setAcceptPM(false);
                        }
                    }else{
                        CacheUtils.INS.setAcceptPM(false);
                    }
                }

            };
            saveTask.execute();
        }
    }
}
