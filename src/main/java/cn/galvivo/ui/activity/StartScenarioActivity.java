/*
 * Lets the user pick the scenario a film should start from. Each scenario of the cached film drama
 * appears as a numbered grid cell with its duration and thumbnail. The cell named by the "start"
 * extra is highlighted until the user taps one; a tap returns that position as "start" with
 * RESULT_OK and closes the screen. Scenarios are copied from the cache once in onCreate, and the
 * adapter reads the activity's list directly.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StartScenarioActivity extends BaseActivity {
    private Context context;

    private GridView gridView;

    private List<Scenario> scenarios;

    private ScenarioAdapter adapter;

    /**
     * The index highlighted before any tap. It defaults to 0 when the extra is absent.
     */
    private int startIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_scenario);

        this.context = this;

        this.startIndex = getIntent().getIntExtra("start", 0);

        gridView = (GridView) findViewById(R.id.grid_view);

        scenarios = new ArrayList<>();
        adapter = new ScenarioAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        loadScenarios();
    }

    private void loadScenarios() {
        SlideFilmCache slideCache =  SlideCache.INS().film();
        // Without a cached film the grid stays empty.
        if (slideCache == null) return;

        List<Scenario> scenarios = slideCache.getDrama().getScenarios();
        if (scenarios != null && scenarios.size() > 0) {
            this.scenarios.addAll(scenarios);
            adapter.notifyDataSetChanged();
        }
    }

    public class ScenarioAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Null until the user taps; while it is null, the highlight follows startIndex instead.
         */
        private Integer selectedPosition;

        @Override
        public Object getItem(int position) {
            return getScenario(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return scenarios.size();
        }

        public Scenario getScenario(int position) {
            return scenarios.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_start_scenario, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.main_iv);
                holder.indexText = (TextView) convertView.findViewById(R.id.st_index_tv);
                holder.timeText = (TextView) convertView.findViewById(R.id.st_time_tv);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.st_select_img);
                convertView.setTag(holder);
            }
            // Reads the holder from the tag in both cases, so fresh and recycled cells are handled
            // the same way.
            holder = (ViewHolder) convertView.getTag();
            if (this.selectedPosition != null) {
                if (position == this.selectedPosition) {
                    holder.selectImage.setSelected(true);
                } else {
                    holder.selectImage.setSelected(false);
                }
            } else if (startIndex == position) {
                holder.selectImage.setSelected(true);
            } else {
                holder.selectImage.setSelected(false);
            }

            Scenario scenario = scenarios.get(position);

            // Cells are numbered from 1, so position 0 shows "1".
            holder.indexText.setText("" + (position + 1));

            // A negative duration marks one not yet computed. The computed value is stored on the
            // scenario, so later binds reuse it.
            if (scenario.getDuration() < 0) {
                scenario.setDuration(RenderAdapter.INS.getDuration(scenario));
            }
            int totalSeconds = Math.round(scenario.getDuration());
            // Rounds to whole seconds and splits them into minutes and seconds; for example, 75.4
            // rounds to 75 and shows "01:15". The fixed locale keeps the number format the same on
            // every device.
            String formatTime = String.format(Locale.CHINA, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
            holder.timeText.setText(formatTime);

            String imgPath = scenario.getConf().getLogoPath();
            // Type 3 scenarios that have user photos show the first photo instead of the
            // configured logo.
            if (scenario.getType().equals(3) && scenario.getUserInput().getPhotos().size() > 0) {
                imgPath = ((Photo) scenario.getUserInput().getPhotos().get(0)).getOrigPath();
            }
            // The path saved in the image tag lets a recycled view skip reloading when it already
            // shows the same image. A new path first resets the image to the placeholder so the
            // old picture does not linger.
            if (!imgPath.equals(holder.thumbnail.getTag(R.id.tag_imgPath))) {
                holder.thumbnail.setImageResource(R.drawable.placeholder_160_90);
                if (scenario.getType().equals(3)) {
                    ImageLoader.loadImageAsync(holder.thumbnail, imgPath, R.drawable.placeholder_160_90);
                } else {
                    cn.galvivo.util.ImageLoader.loadImage(context, imgPath, 0, holder.thumbnail);
                }
                holder.thumbnail.setTag(R.id.tag_imgPath, imgPath);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Records the selection and refreshes the grid just before the result is set and the
            // activity finishes.
            this.selectedPosition = position;
            notifyDataSetChanged();
            Intent data = new Intent();
            data.putExtra("start", position);
            setResult(RESULT_OK, data);
            finish();
        }

        class ViewHolder {
            ImageView thumbnail, selectImage;
            TextView indexText, timeText;
        }
    }
}
