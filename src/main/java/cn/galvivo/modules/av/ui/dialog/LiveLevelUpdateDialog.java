/*
 * Shows a level-up notice with the current level, a title and a description, and closes it when
 * the acknowledge view is clicked. The caller passes the data through setUpdateData before the
 * first show, since onCreate reads the bean's fields without a null check. Later calls while the
 * dialog is showing rewrite the three texts at once.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseBean;

public class LiveLevelUpdateDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView levelView;
    private TextView levelTitleView;
    private TextView levelDescView;
    private LiveLevelUpdateBean levelUpdate;

    public void setUpdateData(LiveLevelUpdateBean data){
        this.levelUpdate=data;
        refreshText();
    }
    private void refreshText(){
        // Before the first show the text views don't exist yet, so writing is skipped here and
        // onCreate applies the stored bean instead.
        if(this.isShowing()){
            if(levelUpdate!=null){
                levelView.setText(levelUpdate.cur_level);
                levelTitleView.setText(levelUpdate.update_title);
                levelDescView.setText(levelUpdate.update_desc);
            }
        }
    }
    public LiveLevelUpdateDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_level_update);
        levelView = (TextView) findViewById(R.id.tv_level);
        levelTitleView = (TextView) findViewById(R.id.tv_level_title);
        levelDescView = (TextView) findViewById(R.id.tv_level_desc);
        levelView.setText(levelUpdate.cur_level);
        levelTitleView.setText(levelUpdate.update_title);
        levelDescView.setText(levelUpdate.update_desc);
        findViewById(R.id.tv_level_know).setOnClickListener(this);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }
    @Override
    public void show() {
        // A second show call while the dialog is already visible does nothing.
        if(!isShowing()){
            super.show();
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_level_know:
                dismiss();
                break;
        }
    }


    public static class LiveLevelUpdateBean implements BaseBean {
        public String cur_level;
        public String update_title;
        public String update_desc;
    }
}
