/*
 * Lets the user pick a stored material from a grid and returns it as a JSON custom message.
 * onCreate installs MaterialGridAdapter, which is both the grid's adapter and its click listener
 * over the shared materials list. loadMaterials then fills that list from MaterialDao in a
 * background AsyncTask while a progress dialog shows. A clicked material that is already uploaded,
 * or that has a server id, is sent at once through sendMaterialMessage. Any other material is
 * checked by NormalFileChecker and, if the check passes, its files are written through
 * CloudAdapter before it is sent. sendMaterialMessage puts the JSON string in the "data" extra and
 * finishes with RESULT_OK.
 */
package cn.galvivo.modules.im.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.handler.film.NormalFileChecker;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialMessageSelectActivity extends BaseActivity {
    /**
     * Backs the adapter and is replaced as a whole by loadMaterials, only in onPostExecute on the
     * main thread.
     */
    private List<Material> materials = new ArrayList<>();

    private MaterialGridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_message);

        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridAdapter = new MaterialGridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(gridAdapter);
        loadMaterials();

    }

    private void loadMaterials() {
        new AsyncTask<String, String, Integer>() {
            // This field initialiser runs when the anonymous task is built, on the calling thread,
            // so the dialog appears before execute starts the background work.
            Dialog progressDialog = AppUtil.showProgressDialog(
                    MaterialMessageSelectActivity.this,
                    getString(R.string.loading));

            private List<Material> loadedMaterials = new ArrayList<>();

            @Override
            protected Integer doInBackground(String... params) {
                // The DAO is read off the main thread; the result is 1 when hasCollectionItems
                // accepts the list and 0 otherwise.
                loadedMaterials = MaterialDao.getInstance().getMaterialLib();
                if (EmptyCheckUtil.hasCollectionItems(loadedMaterials)) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer code) {
                super.onPostExecute(code);
                AppUtil.safeDismiss(progressDialog);

                // On 0 the previous list is kept (empty on first load), but the grid is refreshed
                // in both cases.
                if (code == 1) {
                    materials = loadedMaterials;
                }

                gridAdapter.notifyDataSetChanged();

            }
        }.execute();

    }

    private void sendMaterialMessage(Material material) {
        JSONObject content = new JSONObject();
        try {
            JSONObject action = new JSONObject();
            action.put("material_id", material.getIdInServer());
            // Uses logo_url when it has text, otherwise the local logo path; the thumbnail and the
            // upload use the same rule.
            action.put("material_logo", EmptyCheckUtil.hasText(material.logo_url) ? material.logo_url : material.getLogoPath());
            action.put("material_name", material.getName());

            content.put("type", "custom_material_message");
            content.put("info", "");
            content.put("kind", "素材");
            content.put("data", action);
        } catch (JSONException e) {
            // A JSONException is only printed, and whatever was already put into content is still
            // sent.
            e.printStackTrace();
        }

        if (EmptyCheckUtil.hasText(content.toString())) {
            Intent intent = new Intent();
            intent.putExtra("data", content.toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.showToast(this, "素材格式错误");
        }
    }

    /**
     * Holds a cell's two views and is stored on the cell under R.id.tag_first, so recycled cells
     * skip findViewById.
     */
    public class GridItemHolder {
        public ImageView thumbnail;
        public TextView titleView;
    }

    class MaterialGridAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        @Override
        public Object getItem(int position) {
            return getMaterial(position);
        }

        @Override
        public int getCount() {
            return materials.size();
        }

        public Material getMaterial(int position) {
            return materials.get(position);
        }

        /**
         * The list position doubles as the item id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int postion, View convertView, ViewGroup parent) {
            Material material = getMaterial(postion);
            GridItemHolder lv_holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MaterialMessageSelectActivity.this.activity).inflate(
                        R.layout.video_message_grid_item, parent, false);
                lv_holder = new GridItemHolder();
                lv_holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.first_page);
                ViewGroup.LayoutParams layoutParams = lv_holder.thumbnail
                        .getLayoutParams();
                // The thumbnail height is half the screen width minus 4 dp, e.g. 1080 px and 4 dp
                // = 12 px at 3x density gives 528 px. It is set only when a cell is inflated.
                layoutParams.height = MyApplication.getScreenRect().width() / 2
                        - AppUtil.dp2px(4);
                lv_holder.titleView = (TextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(R.id.tag_first, lv_holder);
            } else {
                lv_holder = (GridItemHolder) convertView
                        .getTag(R.id.tag_first);
            }

            // The image and title are bound on every call, for new and recycled cells alike, so a
            // reused cell shows the current material.
            ImageLoader.loadImage(MaterialMessageSelectActivity.this.activity, EmptyCheckUtil.hasText(material.logo_url) ? material.logo_url : material.getLogoPath(),
                    0, lv_holder.thumbnail);
            lv_holder.titleView.setText(material.getName());
            return convertView;

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            //上传
            final Material material = getMaterial(position);
            // Either the uploaded flag or a non-null server id is enough to skip the upload.
            if (material.getUploaded() || material.getIdInServer() != null) {
                sendMaterialMessage(material);
                return;
            }
            Normal normal = new Normal();
            normal.setPath(material.getConfigPath());
            normal.setLogoPath(EmptyCheckUtil.hasText(material.logo_url) ? material.logo_url : material.getLogoPath());
            ResourceCheckResult result = new ResourceCheckResult();
            // checkNormal fills the result holder; only code 1 leads on to the upload.
            NormalFileChecker.getInstance().checkNormal(normal, result);
            if (result.getCode() == 1) {
                new AsyncTask<String, String, Boolean>() {
                    Dialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The dialog is created in onPreExecute, which runs on the main thread
                        // before doInBackground.
                        progressDialog = AppUtil.getProgressDialog(
                                MaterialMessageSelectActivity.this, "提交数据中，请稍后");
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {

                        // The && chain writes the config, logo and video files in that order,
                        // stops at the first write that fails, and returns true only if all three
                        // succeed.
                        return CloudAdapter.INSTANCE
                                .writeFile(normal.getPath())
                                && CloudAdapter.INSTANCE.writeFile(normal
                                .getLogoPath())
                                && CloudAdapter.INSTANCE
                                .writeFile(normal.getBack().getVideo().getPath());
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);

                        AppUtil.safeDismiss(progressDialog);

                        if (success) {
                            // After a successful upload the same send path is used as for
                            // materials that were already uploaded.
                            sendMaterialMessage(material);
                        } else {
                            ToastUtil
                                    .showToast(
                                            MaterialMessageSelectActivity.this,
                                            MyApplication
                                                    .getResString(R.string.submit_m_fail));
                        }
                    }
                }.execute();

            } else {
                // Any check code other than 1 shows the same failure toast as a failed upload.
                ToastUtil.showToast(MaterialMessageSelectActivity.this,
                        MyApplication.getResString(R.string.submit_m_fail));
            }

        }
    }

}
