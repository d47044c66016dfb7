/*
 * Shows the paths returned by ShortFilmJSONManager.INS.getScenariosVistaPathList() in a grid and
 * lets the user pick one as a cover. onCreate copies the list into selectedPaths, which
 * CoverGridAdapter draws, or finishes at once when the list is null. A tap marks the cell, passes
 * the tapped path with the logo path from getVideoLogoPath() and 480 by 480 to
 * ImageUtil.compressImageWithLength, then finishes with RESULT_OK and no data.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.ui.view.RatioImageView;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumSelectCoverActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private CoverGridAdapter adapter;
    private List<String> selectedPaths;
    private List<String> scenarioPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cover);

        selectedPaths = new ArrayList<String>();
        // A null list ends the screen before the grid is built; an empty list still opens an empty
        // grid.
        scenarioPaths = ShortFilmJSONManager.INS.getScenariosVistaPathList();
        if (scenarioPaths == null) {
            finish();
            return;
        }
        if (EmptyCheckUtil.hasCollectionItems(scenarioPaths)) {
            // A copy is used, so the adapter reads selectedPaths and not the manager's list.
            selectedPaths.addAll(scenarioPaths);
        }

        initGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initGrid() {
        gridView = findViewById(R.id.photo_section_view);
        adapter = new CoverGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    class ViewHolder {
        RatioImageView image;
        ImageView selectMark;
    }

    class CoverGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One cell per path, in list order; position indexes selectedPaths directly.
            return selectedPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AlbumSelectCoverActivity.this, R.layout.section_grid_item_image, null);
                holder.image = convertView.findViewById(R.id.mat_item_main_iv);
                holder.selectMark = convertView.findViewById(R.id.mat_item_select_iv);
                // The holder is stored under a tag id so onItemClick can reach the same views from
                // the clicked cell.
                convertView.setTag(R.id.tag_select, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_select);
            }
            String item = selectedPaths.get(position);
            // Loads on every bind, since no path is remembered per view.
            ImageLoader.loadLocalImage(holder.image, item, null);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_select);
        // Marks the tapped cell only; the screen closes right after, so no other mark is cleared.
        holder.selectMark.setSelected(true);
        String mediaPath = selectedPaths.get(position);
        // Runs on the main thread before setResult, so the output at getVideoLogoPath() is written
        // by the time the caller gets RESULT_OK.
        ImageUtil.INS.compressImageWithLength(mediaPath, ShortFilmJSONManager.INS.getVideoLogoPath(), 480, 480);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
