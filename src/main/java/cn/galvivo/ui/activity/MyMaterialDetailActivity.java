/*
 * Adds the material's name, share time and a delete box on top of MaterialDetailActivity, whose
 * layout is chosen through getLayoutResId. A click on the delete box removes the material through
 * MaterialDao and closes the screen.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.MaterialDao;

public class MyMaterialDetailActivity extends MaterialDetailActivity {

    private TextView titleView;
    private TextView shareTimeView;

    private LinearLayout deleteBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(material.getName());

        shareTimeView = (TextView)findViewById(R.id.share_time);
        // Share time is formatted from material.getSharedAt() by JsonFieldUtils.getMySringTime.
        shareTimeView.setText(JsonFieldUtils.getMySringTime(material.getSharedAt()));

        deleteBox = (LinearLayout)findViewById(R.id.delete_box);
        deleteBox.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The parent's click handling runs first for every view; the delete box then deletes and
        // finishes.
        super.onClick(view);
        if (view == deleteBox) {
            MaterialDao.getInstance().delete(material);
            finish();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_material_detail;
    }
}
