/*
 * Turns one Material or a list of them from the intent into Normal download entries, downloads
 * them on a background thread through downloadAll, and on onFinish returns them wrapped as type-5
 * Scenario objects with RESULT_OK. The "multi" extra decides both the input key ("materials" list
 * or single "material") and the result key ("scenarios" list or single "scenario").
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.TextFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class MaterialDownloadActivity extends DownloadActivity {

    /**
     * Filled in onCreate before the thread starts and read again in onFinish, so results keep the
     * input order.
     */
    private List<Normal> normals = new ArrayList<>();

    private boolean multiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getIntent().getBooleanExtra("multi", false);
        if (multiple) {
            ArrayList<Material> data = (ArrayList<Material>) getIntent().getSerializableExtra("materials");
            for (Material material : data) {
                normals.add(toNormal(material));
            }
        } else {
            Material material = (Material) getIntent()
                    .getSerializableExtra("material");
            normals.add(toNormal(material));
        }
        new Thread() {

            @Override
            public void run() {
                downloadAll(normals);
            }

        }.start();
    }

    /**
     * Uses the material code as the id, copies the config and logo paths and etags, and formats
     * createdAt through TextFormatUtil.
     */
    private Normal toNormal(Material material) {
        Normal normal = new Normal();
        normal.setId(material.getMaterialCode());
        normal.setPath(material.getConfigPath());
        normal.setEtag(material.getConfigEtag());
        normal.setLogoPath(material.getLogoPath());
        normal.setLogoEtag(material.getLogoEtag());
        normal.setCreateTime(
                TextFormatUtil.formatDateTime(material.getCreatedAt()));
        return normal;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (multiple) {
            ArrayList<Scenario> scenarios = new ArrayList<>();
            for (Normal normal: normals) {
                Scenario scenario = new Scenario();
                scenario.setConf(normal);
                scenario.setType(5);
                scenarios.add(scenario);
            }
            bundle.putSerializable("scenarios", scenarios);
        } else {
            Scenario scenario = new Scenario();
            // In single mode onCreate adds exactly one entry, so index 0 exists.
            scenario.setConf(normals.get(0));
            scenario.setType(5);
            bundle.putSerializable("scenario", scenario);
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

}
