/*
 * Hosts a single MyUploadedFragment in fragment_container and passes selected activity results on
 * to it.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.fragment.MyUploadedFragment;

/**
 * 我上传的
 */
public class MyUploadActivity extends BaseActivity {

    private MyUploadedFragment uploadedFragment;

    public static void start(Context context, boolean clearTop) {
        Intent intent = new Intent(context, MyUploadActivity.class);
        if (clearTop) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myupload);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Kept in a field so that onActivityResult can reach the fragment;
        // setUserVisibleHint(true) marks it as visible right away.
        uploadedFragment = new MyUploadedFragment();
        fragmentTransaction.add(R.id.fragment_container, uploadedFragment);
        uploadedFragment.setUserVisibleHint(true);
        // commitAllowingStateLoss commits even after the activity state has been saved, at the
        // cost of losing the transaction if the state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results act. Request 1041 reloads the fragment through loadData(null,
        // false, true). Requests 1620 and 1006 go to the fragment's onActivityResult. Other codes
        // are ignored.
        if (requestCode == 1041 && resultCode == RESULT_OK) {
            uploadedFragment.loadData(null, false, true);
        } else if ((requestCode == 1620
                        || requestCode == 1006
                ) && resultCode == RESULT_OK) {
            uploadedFragment.onActivityResult(requestCode, resultCode, data);
        }

    }
}
