/*
 * Lets the user edit a list of texts, which TextListView builds from the "texts" and "photos"
 * extras. The right button returns the texts through ActivityDispatchManager, with trailing empty
 * entries removed. The left button asks for confirmation first, and leaving goes back through the
 * dispatch manager or finishes the activity. The screen stays on from onCreate until onDestroy.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.TextListView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class PFTextActivity extends BaseActivity implements View.OnClickListener {

    private TextListView textList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        setPageName("nav_text");
        textList = (TextListView) findViewById(R.id.textListView);

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        // The photos extra is read as a raw List and passed to TextListView unchanged.
        List photos = (List) getIntent().getSerializableExtra("photos");
        ArrayList<String> texts = getIntent().getStringArrayListExtra("texts"); // 如果存在则加入TextListView中
        textList.setData(texts, photos, false);
        handleIntent(getIntent());

        setBackFuncView(findViewById(R.id.topBarLeftBtn));

        AppUtil.keepScreenOn(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.cancelKeepScreenOn(this);
    }

    /**
     * An optional "right_title" extra relabels the submit button; without it the layout's label
     * stays.
     */
    private void handleIntent(Intent intent) {
        String rightButtonTitle = intent.getStringExtra("right_title");
        if (rightButtonTitle != null) {
            ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setText(rightButtonTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed before any top-bar button acts.
        AppUtil.closeKeyBoard(textList);
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            submitTexts();
        } else if (v.getId() == R.id.topBarLeftBtn) {
            showExitDialog();
        }
    }

    /**
     * Removes only empty strings at the end of the list, stopping at the first non-empty one from
     * the end: ["a", "", "b", "", ""] becomes ["a", "", "b"].
     */
    private List<String> trimmedTexts() {
        List<String> result = textList.getTexts();
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).length() <= 0) {
                result.remove(i);
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppUtil.closeKeyBoard(textList);
        return super.onTouchEvent(event);
    }

    /**
     * OK dismisses the dialog and leaves the screen; Cancel only dismisses it.
     */
    private void showExitDialog() {
        final Dialog newFQDialog = new Dialog(this, R.style.CustomDialogTheme);
        newFQDialog.setContentView(R.layout.custom_dialog);
        TextView content = (TextView) newFQDialog.findViewById(R.id.content);
        content.setText(MyApplication.getResString(R.string.fq_edit));
        TextView btnCancel = (TextView) newFQDialog.findViewById(R.id.btn_left);
        TextView btnOK = (TextView) newFQDialog.findViewById(R.id.btn_right);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFQDialog.dismiss();
                exitActivity();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFQDialog.dismiss();
            }
        });
        AppUtil.safeShow(newFQDialog);
    }

    private void exitActivity() {
        // Lets ActivityDispatchManager handle going back, and finishes only when it does not.
        if (!ActivityDispatchManager.INS.back(this)) {
            finish();
        }
    }

    private void submitTexts() {
        List<String> texts = trimmedTexts();
        ActivityDispatchManager.INS.done(this, texts);
    }
}
