/*
 * Shows a video's materials in a sticky-header grid, lets the user tick them, and sends the ticked
 * materials of one group to MaterialDownloadActivity. onCreate reads the "video" extra, and
 * loadMaterials fetches the materials through ServerApi on an AsyncTask. MaterialAdapter is
 * attached only when at least one group has entries. The adapter lays out three header sections
 * (own materials, a thin separator, referenced materials) over one flat position range, and its
 * click listeners change each Material's selected flag and then redraw the grid. The
 * selectedMaterials field is filled just before the download screen starts and is read back in
 * onActivityResult, so those two steps must stay paired.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.CommentAppDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class MaterialActivity extends BaseActivity {

    private StickyGridHeadersGridView gridView;
    private Dialog progressDialog;
    private Video video;
    private MaterialAdapter adapter;
    /**
     * Holds the materials sent with the last download request; startDownloadActivity fills it, and
     * onActivityResult marks and saves them once that request returns RESULT_OK.
     */
    private  ArrayList<Material> selectedMaterials =new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        // Null when the extra is missing; loadMaterials then does nothing and the grid never gets
        // an adapter.
        video = (Video) getIntent().getSerializableExtra("video");
        gridView = (StickyGridHeadersGridView) findViewById(R.id.big_list);
        gridView.setHeadersIgnorePadding(true);
        // The adapter is built here but set on the grid only after loading succeeds, since all its
        // counts read the video's material lists.
        adapter = new MaterialAdapter();
        loadMaterials();
    }

    /**
     * Runs the server request off the UI thread behind a progress dialog; on a false result the
     * dialog is only dismissed and no message is shown.
     */
    private void loadMaterials() {
        if (video != null) {
            progressDialog = AppUtil.showProgressDialog(MaterialActivity.this, MyApplication.getAppString(R.string.loading));
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // execute passes an empty String array, so this cast holds; the Boolean
                    // returned here reaches onPostExecute.
                    return loadVideoMaterials((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onMaterialsLoaded((Boolean) result);
                }

                protected Boolean loadVideoMaterials(String... params) {
                    // The result only says whether loading worked; onMaterialsLoaded then reads
                    // the video's two lists directly.
                    return ServerApi.loadVideoMaterials(video);
                }

                protected void onMaterialsLoaded(Boolean result) {
                    AppUtil.safeDismiss(progressDialog);
                    if (result) {
                        // With both lists empty there is nothing to show, so a toast appears and
                        // the adapter is never attached.
                        if (video.getReferMaterials().size() <= 0 && video.getSelfMaterials().size() <= 0) {
                            ToastUtil.showToast(MaterialActivity.this, MyApplication.getAppString(R.string.video_not_material));
                        } else
                            gridView.setAdapter(adapter);
                    }
                }
            }.execute(new String[0]);
        }
    }


    /**
     * Maps flat positions to the own list first and the referenced list after it, and declares
     * three header sections whose item counts add up to getCount.
     */
    public class MaterialAdapter extends android.widget.BaseAdapter implements com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter {
        @Override
        public Object getItem(int position) {
            return getMaterial(position);
        }

        // Item count of a header section: 0 = own materials, 1 = separator, 2 = referenced materials
        @Override
        public int getCountForHeader(int section) {
            // Section 1 and any unknown section get 0 items. Example: 3 own and 2 referenced
            // materials give counts 3, 0 and 2, which add up to getCount's 5.
            int itemCount = 0;
            switch (section) {
                case 0:
                    itemCount = video.getSelfMaterials().size();
                    break;

                case 2:
                    itemCount = video.getReferMaterials().size();
                    break;

            }
            return itemCount;
        }

        // Header view of a section
        @Override
        public View getHeaderView(int section, View convertView, ViewGroup parent) {
            // Starts from convertView, so an unknown section number hands back the recycled view
            // unchanged.
            View view = convertView;
            switch (section) {
                case 0:
                    view = getSelfHeaderView(section, convertView);
                    break;
                case 1:
                    view = getBlankHeaderView(convertView);
                    break;
                case 2:
                    view = getSysHeaderView(section, convertView);
                    break;
                default:
                    break;
            }
            return view;
        }

        /**
         * Points the header's "select all" link at the own list and enables the download icon only
         * if one of those materials is already ticked.
         */
        private View getSelfHeaderView(int section, View convertView) {
            View view = getHeaderView(convertView, "self_header");
            HeaderViewHolder viewHolder = (HeaderViewHolder) view.getTag(R.id.tag_first);
            viewHolder.nameText.setText(MyApplication.getAppString(R.string.original_material));
            viewHolder.nameText.setTextColor(Color.parseColor("#505050"));
            viewHolder.nameText.setTextSize(14);
            // A new listener is bound on each call because the listener copies the list when it is
            // created.
            viewHolder.selectAllText.setOnClickListener(new SelectClickListener(video.getSelfMaterials()));
            // The box is hidden when this section has no items.
            setViewVisible(viewHolder.boxView, getCountForHeader(section) != 0);
            // Type 1 stands for the own list, both in getMaterialsByType and in the download
            // listener.
            updateSelectAll(viewHolder.downloadIcon, 1);
            return view;
        }

        /**
         * The separator is a plain View 5 pixels high; the "blank_header" tag keeps a recycled
         * header of another kind from being reused here.
         */
        private View getBlankHeaderView(View view) {
            if (view == null || !"blank_header".equals(view.getTag(R.id.tag_second))) {
                view = new View(MaterialActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 5));
                view.setBackgroundColor(Color.parseColor("#f1f1f1"));
                view.setTag(R.id.tag_second, "blank_header");
            }
            // The separator is visible only when both groups are non-empty; if either is empty it
            // is GONE, so no gap appears.
            if (getCountForHeader(0) != 0 && getCountForHeader(2) != 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return view;
        }

        private View getSysHeaderView(int section, View convertView) {
            View view = getHeaderView(convertView, "sys_header");
            HeaderViewHolder viewHolder = (HeaderViewHolder) view.getTag(R.id.tag_first);
            viewHolder.nameText.setText(MyApplication.getAppString(R.string.quote_material));
            viewHolder.nameText.setTextColor(Color.parseColor("#505050"));
            viewHolder.nameText.setTextSize(14);
            viewHolder.selectAllText.setOnClickListener(new SelectClickListener(video.getReferMaterials()));
            setViewVisible(viewHolder.boxView, getCountForHeader(section) != 0);
            // Type 2 stands for the referenced list.
            updateSelectAll(viewHolder.downloadIcon, 2);
            return view;
        }

        /**
         * Scans the chosen list and stops at the first ticked material. Example: if none of three
         * materials is ticked, the icon is disabled and no new download listener is attached.
         */
        private void updateSelectAll(ImageView viewHolder, int materialType) {
            boolean hasSelected = false;
            List<Material> materials = getMaterialsByType(materialType);
            for (Material material : materials) {
                if (material.getSelected()) {
                    hasSelected = true;
                    break;
                }
            }
            viewHolder.setEnabled(hasSelected);
            if (viewHolder.isEnabled()) {
                viewHolder.setOnClickListener(new DownloadClickListener(materialType));
            }
        }

        private void setViewVisible(View view, boolean visible) {
            if (visible)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }

        /**
         * Inflates a new header only when there is no recycled view or it carries another kind's
         * tag, so the HeaderViewHolder under tag_first always belongs to a material_header layout.
         */
        private View getHeaderView(View convertView, String tag) {
            if (convertView == null || !tag.equals(convertView.getTag(R.id.tag_second))) {
                convertView = getLayoutInflater().inflate(R.layout.material_header, null);
                HeaderViewHolder vh = new HeaderViewHolder();
                vh.nameText = (TextView) convertView.findViewById(R.id.name);
                vh.selectAllText = (TextView) convertView.findViewById(R.id.select_all);
                vh.downloadIcon = (ImageView) convertView.findViewById(R.id.download);
                vh.boxView = convertView.findViewById(R.id.box);
                convertView.setTag(R.id.tag_first, vh);
                convertView.setTag(R.id.tag_second, tag);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Equals the sum of getCountForHeader over the three sections.
            return video.getSelfMaterials().size() + video.getReferMaterials().size();
        }

        public Material getMaterial(int position) {
            // Example: with 3 own materials, position 1 gives own index 1 and position 4 gives
            // referenced index 1.
            if (position < video.getSelfMaterials().size())
                return video.getSelfMaterials().get(position);
            else
                return video.getReferMaterials().get(position - video.getSelfMaterials().size());
        }

        @Override
        public long getItemId(int i) {
            // The position itself is used as the id.
            return i;
        }

        // Number of header sections
        @Override
        public int getNumHeaders() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            final Material material = getMaterial(position);
            // Items are reused without a kind check because every item uses the material_item
            // layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.material_item, parent, false);
                holder = new ItemViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.selectView = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(R.id.tag_view_holder, holder);
            }
            holder = (ItemViewHolder) convertView.getTag(R.id.tag_view_holder);
            // The listener is replaced on each bind, so a recycled row toggles the material it now
            // shows.
            holder.selectView.setOnClickListener(new SelectClickListener(material));
            // holder.logoPath remembers the logo last requested for this row, so rebinding the
            // same material skips the load; on a change the placeholder is set first so the old
            // picture does not stay up while the new one loads.
            if (!material.getLogoPath().equals(holder.logoPath)) {
                holder.logo.setImageResource(R.drawable.placeholder_100_100);
                ImageLoader.loadImage(holder.logo, material.getLogoPath(), material.getLogoEtag(), R.drawable.placeholder_100_100, true);
                holder.logoPath = material.getLogoPath();
            }
            holder.nameView.setText(material.getName());
            // The check icon mirrors the material's flag, which SelectClickListener changes.
            holder.selectView.setSelected(material.getSelected());
            return convertView;
        }

        class ItemViewHolder {
            public ImageView logo;
            public TextView nameView;
            public ImageView selectView;
            public String logoPath;
        }

        /**
         * A listener built from one material toggles it; a listener built from a list ticks every
         * entry and never unticks. It works on its own copy of the list, so later changes to the
         * source list are not seen.
         */
        class SelectClickListener implements View.OnClickListener {
            private boolean selectAll = false;
            private List<Material> materials = new ArrayList<>();

            public SelectClickListener(Material material) {
                materials.add(material);
            }

            public SelectClickListener(List<Material> materials) {
                this.materials.addAll(materials);
                selectAll = true;
            }

            @Override
            public void onClick(View v) {
                for (Material material : materials) {
                    if (selectAll)
                        material.setSelected(true);
                    else
                        material.setSelected(!material.getSelected());
                }
                // Redraws items and headers, so the header download icons are re-enabled or
                // disabled after each change.
                MaterialAdapter.this.notifyDataSetChanged();
            }
        }

        public class HeaderViewHolder {
            public TextView nameText;
            public TextView selectAllText;
            public ImageView downloadIcon;
            public View boxView;
        }

        class DownloadClickListener implements View.OnClickListener {

            /**
             * Holds the material type 1 or 2 passed by updateSelectAll, not a grid position.
             */
            private int position;

            public DownloadClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Users who are not logged in are sent to login instead, and nothing is downloaded
                // on that click.
                if (!ServerApi.isLoggedIn()) {
                    RegisterAndLoginActivity.start(MaterialActivity.this, true, false);
                } else {
                    // The follow prompt appears only for type 1 (own materials), when the current
                    // user is not the video's owner and the video's follow state is 0; every other
                    // case downloads at once.
                    if (!ServerApi.getCurrentUserId().equals(video.getUserId()) && position == 1 && video.getFollowState() == 0) {
                        CommentAppDialog dialog = new CommentAppDialog(MaterialActivity.this);
                        dialog.setListener(new CommentAppDialog.ButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                // Shares the activity's progressDialog field with loadMaterials.
                                progressDialog = AppUtil.showProgressDialog(MaterialActivity.this, MyApplication.getAppString(R.string.submit));
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return followOwner((String[]) params);
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                        onFollowed((Integer) result);
                                    }

                                    protected Integer followOwner(String... params) {
                                        return ServerApi.followUser(video.getUserId().toString(), "material");
                                    }

                                    protected void onFollowed(Integer result) {
                                        AppUtil.safeDismiss(progressDialog);
                                        // Only a positive result is stored as the new follow state
                                        // and starts the download; otherwise the dialog is
                                        // dismissed and nothing else happens.
                                        if (result > 0) {
                                            video.setFollowState(result);
                                            startDownloadActivity();
                                        }
                                    }
                                }.execute(new String[0]);
                            }
                        });
                        dialog.show();
                        dialog.setTitleText(MyApplication.getAppString(R.string.download_material));
                        dialog.setTitleColor(Color.RED);
                        dialog.setSubTitleText(MyApplication.getAppString(R.string.follow_download_material));
                        dialog.setLeftText(MyApplication.getAppString(R.string.give_up));
                        dialog.setRightText(MyApplication.getAppString(R.string.keep_on));
                        dialog.setRightTextColor(Color.BLACK);
                    } else {
                        startDownloadActivity();
                    }
                }
            }

            /**
             * Replaces the shared selectedMaterials with the ticked materials of this type, then
             * opens the download screen in multi mode under request code 1012, which
             * onActivityResult checks.
             */
            private void startDownloadActivity() {
                selectedMaterials.clear();
                List<Material> selectList = getMaterialsByType(position);
                for (Material material : selectList) {
                    if (material.getSelected()) {
                        selectedMaterials.add(material);
                    }
                }
                Intent intent = new Intent(MaterialActivity.this, MaterialDownloadActivity.class);
                intent.putExtra("multi", true);
                intent.putExtra("materials", selectedMaterials);
                startActivityForResult(intent, 1012);
            }
        }
    }

    /**
     * Types 1 and 2 return the video's own lists, so callers read and change the live materials;
     * any other type gives a new empty list.
     */
    private List<Material> getMaterialsByType(int selectTag) {
        List<Material> selectedMaterials = new ArrayList<>();
        switch (selectTag) {
            case 1:
                selectedMaterials = video.getSelfMaterials();
                break;
            case 2:
                selectedMaterials = video.getReferMaterials();
                break;
        }
        return selectedMaterials;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success each sent material gets material type 7, is saved through MaterialDao and is
        // unticked; the redraw then disables the header download icons.
        if (requestCode == 1012) {
            if (resultCode == RESULT_OK) {
                for (Material material : selectedMaterials) {
                    material.setMaterialType(7);
                    MaterialDao.getInstance().createOrUpdate(material);
                    material.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                ToastUtil.showToast(MaterialActivity.this, MyApplication.getAppString(R.string.download_success));
            } else {
                ToastUtil.showToast(MaterialActivity.this, MyApplication.getAppString(R.string.download_failed));
            }
        }
    }
}
