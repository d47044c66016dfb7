/*
 * Offers the current short film's scenario images as candidate covers and writes the chosen cover
 * to the video logo path under AppConfig.rootDir. Tapping an image opens StudioCoverCropActivity
 * with that image at 852×480. The top-right button opens the same crop screen with no image, so it
 * picks one from the album. The result comes back through an ActivityDispatchManager listener,
 * registered under a fresh UUID action code that is also put in the crop intent. Once the bitmap
 * is saved, this screen finishes with RESULT_OK.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.RatioImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectCoverActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView gridView;
    private List<String> vistaPaths;       //封面路径
    /**
     * The list the grid actually shows, filled from vistaPaths.
     */
    private List<String> scenarioPaths;
    private CoverAdapter adapter;
    private TextView emptyView;
    /**
     * Position of the last tapped cell; it starts at 0.
     */
    private int selectedIndex;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cover);
        confirmButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        confirmButton.setText(getString(R.string.select_from_xc));

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        scenarioPaths = new ArrayList<>();

        // A null list closes the screen before the grid is set up; an empty list shows the empty
        // view instead.
        vistaPaths = ShortFilmJSONManager.INS.getScenariosVistaPathList();
        if(null == vistaPaths){
            finish();
            return;
        }

        if (EmptyCheckUtil.hasCollectionItems(vistaPaths)){
            scenarioPaths.addAll(vistaPaths);
        }

        initGridView();

        if (EmptyCheckUtil.hasCollectionItems(scenarioPaths)) {
            gridView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the cells when returning from the crop screen.
        adapter.notifyDataSetChanged();
    }

    private void initGridView(){
        gridView = (GridView) findViewById(R.id.photo_section_view);
        emptyView = (TextView) findViewById(R.id.tv_no_content);
        adapter = new CoverAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No image_path, width or height extras are sent, so the crop screen opens the album and
        // uses its own 640×390 defaults.
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn ){
            String actionCode = AppUtil.getUUID();
            Intent intent = new Intent(this, StudioCoverCropActivity.class);
            intent.putExtra(actCodeExtra, actionCode);
            startActivity(intent);
            // Registered under the same action code placed in the intent; these callbacks receive
            // the crop screen's back and done.
            ActivityDispatchManager.INS.setDispatchListener(actionCode, new ActivityDispatchManager.DispatchListener() {
                @Override
                public void onBack(BaseActivity activity) {
                    activity.finish();
                }

                @Override
                public void onDone(BaseActivity activity, Object obj) {
                    // The crop screen is closed first. The bitmap is then saved at quality 80, and
                    // only a successful save makes this screen return RESULT_OK and close;
                    // otherwise it stays open.
                    activity.finish();
                    Bitmap bitmap = (Bitmap) obj;
                    String coverPath = ShortFilmJSONManager.INS.getVideoLogoPath();
                    boolean ok = ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir+coverPath, 80);
                    if (ok) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        // The holder is stored under tag_select by getView.
        CoverViewHolder holder = (CoverViewHolder) view.getTag(R.id.tag_select);
        holder.checkView.setSelected(true);

        if (position <= vistaPaths.size()) {
            String actionCode = AppUtil.getUUID();
            Intent intent = new Intent(this, StudioCoverCropActivity.class);
            intent.putExtra(actCodeExtra, actionCode);
            // The cropped result is requested at 852×480.
            intent.putExtra("width", 852);
            intent.putExtra("height", 480);
            intent.putExtra("image_path", scenarioPaths.get(position));
            startActivity(intent);
            ActivityDispatchManager.INS.setDispatchListener(actionCode, new ActivityDispatchManager.DispatchListener() {
                @Override
                public void onBack(BaseActivity activity) {
                    activity.finish();
                }

                @Override
                public void onDone(BaseActivity activity, Object obj) {
                    // In this branch RESULT_OK is set and the screen finishes whether or not the
                    // save succeeded.
                    activity.finish();
                    Bitmap bitmap = (Bitmap) obj;
                    String coverPath = ShortFilmJSONManager.INS.getVideoLogoPath();
                    boolean ok = ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir+coverPath, 80);
                    if (ok) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            // Without the crop screen, the chosen image is compressed straight to the video logo
            // path at 852×480.
            ImageUtil.INS.compressImageWithLength(scenarioPaths.get(selectedIndex),
                    AppConfig.rootDir+ShortFilmJSONManager.INS.getVideoLogoPath(),
                  852, 480);
            setResult(RESULT_OK);
            finish();
        }

    }

    class CoverViewHolder {
        RatioImageView coverImage;
        ImageView checkView;
    }

    class CoverAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return scenarioPaths.size();
        }

        public String getPath(int position) {
            return scenarioPaths.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoverViewHolder holder;
            if (convertView == null) {
                holder = new CoverViewHolder();
                // Cells use the same grid-item layout as the photo list, holding an image and a
                // check icon.
                convertView = View.inflate(SelectCoverActivity.this, R.layout.section_grid_item_image, null);
                holder.coverImage = (RatioImageView) convertView.findViewById(R.id.mat_item_main_iv);
                holder.checkView = (ImageView) convertView.findViewById(R.id.mat_item_select_iv);
                convertView.setTag(R.id.tag_select, holder);
            } else {
                holder = (CoverViewHolder) convertView.getTag(R.id.tag_select);
            }

            if (selectedIndex == position) {
                holder.checkView.setSelected(false);
            }

            // Each cell's image is loaded asynchronously from the scenario path.
            ImageLoader.loadImageAsync(holder.coverImage, scenarioPaths.get(position), null);

            return convertView;
        }
    }

}
