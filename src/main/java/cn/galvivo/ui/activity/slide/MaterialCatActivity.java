/*
 * Shows one material category: the category passed in the "cat" extra sets the top bar title and
 * is given to a MaterialFragment added to the container.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.ui.view.TopBar;

public class MaterialCatActivity extends BaseActivity {

    /**
     * The category travels as a Serializable extra and is read back in onCreate.
     */
    public static void start(Context activity, MaterialBeanResponse.MaterialCat materialCat, boolean animate) {
        Intent intent = new Intent(activity, MaterialCatActivity.class);
        intent.putExtra("cat", materialCat);
        PushHelper.startActivity(activity, intent, animate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_cat);
        MaterialBeanResponse.MaterialCat materialCat = (MaterialBeanResponse.MaterialCat) getIntent()
                .getSerializableExtra("cat");

        TopBar topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        // The "cat" extra must be present; without it materialCat is null here.
        topBar.setTitle(materialCat.cat_name);

        MaterialFragment fragment = MaterialFragment.newInstance(false, materialCat, false, materialCat.is_history);

        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        fragment.setUserVisibleHint(true);
    }
}
