/*
 * Shows a grid of filter presets for the scenario the edit manager currently holds, and applies
 * the tapped preset to it. onCreateView fetches that scenario once and builds the grid. A tap runs
 * applyFilter, which writes the preset key into the scenario's typed data, pushes a JSON copy of
 * that data to the render manager at the manager's scenario index, and records a statistics event.
 * The tap handler then stores the position in the scenario's filter_index, redraws the grid so the
 * highlight moves, and asks the host activity to refresh its preview.
 */
package cn.galvivo.modules.short_film.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.effects.FilterPresets;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.RoundedCornersTransformation;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 添加修改滤镜
 */

public class VideoDetailEditFilterFragment extends BaseFragment{

    private LayoutInflater layoutInflater;
    private GridView gridView;
    private FilterAdapter filterAdapter;

    /**
     * The scenario being edited, read once in onCreateView. applyFilter and the adapter's
     * highlight both read and write this same object, so a later change of the manager's current
     * scenario is not seen until the view is created again.
     */
    private ScenariosJSONBean scenario;

    public VideoDetailEditFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_detail_edit_filter, container, false);
        // Kept for the adapter's getView, which inflates grid cells with it.
        layoutInflater = LayoutInflater.from(getActivity());
        scenario = VideoDetailEditManager.INS.getScenario();
        initViews(view);
        return view;
    }

    private void initViews(View view){
        gridView = (GridView)view.findViewById(R.id.filter_gird_view);
        filterAdapter = new FilterAdapter();
        gridView.setAdapter(filterAdapter);
        // The adapter also serves as the click listener, so its tap handler can reach applyFilter
        // and its own notifyDataSetChanged.
        gridView.setOnItemClickListener(filterAdapter);
    }

    /**
     * 动态设置滤镜效果
     */
    private void applyFilter(int index){

        // Read at call time rather than cached, so the render update goes to whichever slot the
        // manager points at now.
        int scenarioIndex = VideoDetailEditManager.INS.scenarioIndex;

        // Each branch does the same four steps on a different data class: set or clear the filter,
        // serialize and re-parse the data, pass it to the render manager, and log an event with
        // its own id. A type without a case, or data of an unexpected class, leaves everything
        // unchanged.
        switch (scenario.type){
            case "video":
                //应用滤镜效果
                Object data = scenario.data;
                if (data instanceof VideoJSONBean){
                    // Position 0 is the no-filter cell and clears filter to null. Any other
                    // position copies the key at that index; for example, tapping the third cell
                    // stores filterKeys[2].
                    if (index == 0){
                        ((VideoJSONBean) data).filter = null;
                    } else {
                        ((VideoJSONBean) data).filter = FilterPresets.filterKeys[index];
                    }
                    //更新对应的双数据
                    FilmRenderManager.getInstance().updateUserData(
                            ShortFilmJsonUtil.parseJsonValue(
                                    ShortFilmJsonUtil.toJson(scenario.data)), scenarioIndex);

                    //统计
                    Map<String, String> map = new HashMap<>();
                    // The map is built after the render update, so it carries the new key, or null
                    // when position 0 cleared it.
                    map.put("transiton_id", ((VideoJSONBean) data).filter);
                    StatUtils.recordEventWithParams(20315, map);
                }
                break;
            case "photo":
                //应用滤镜效果
                data = scenario.data;
                if (data instanceof PhotoJSONBean){
                    // Same rule as the video branch: position 0 clears the filter, any other
                    // position stores its key.
                    if (index == 0){
                        ((PhotoJSONBean) data).filter = null;
                    } else {
                        ((PhotoJSONBean) data).filter = FilterPresets.filterKeys[index];
                    }
                    //更新对应的双数据
                    FilmRenderManager.getInstance().updateUserData(
                            ShortFilmJsonUtil.parseJsonValue(
                                    ShortFilmJsonUtil.toJson(scenario.data)), scenarioIndex);

                    //统计
                    Map<String, String> map = new HashMap<>();
                    map.put("transiton_id", ((PhotoJSONBean) data).filter);
                    StatUtils.recordEventWithParams(20420, map);
                }
                break;
            case "header":
                //应用滤镜效果
                data = scenario.data;
                // Header data uses the nested HeadJSONBean class rather than a top-level bean.
                if (data instanceof ScenariosJSONBean.HeadJSONBean){
                    if (index == 0){
                        ((ScenariosJSONBean.HeadJSONBean) data).filter = null;
                    } else {
                        ((ScenariosJSONBean.HeadJSONBean) data).filter = FilterPresets.filterKeys[index];
                    }
                    //更新对应的双数据
                    FilmRenderManager.getInstance().updateUserData(
                            ShortFilmJsonUtil.parseJsonValue(
                                    ShortFilmJsonUtil.toJson(scenario.data)), scenarioIndex);

                    //统计
                    Map<String, String> map = new HashMap<>();
                    map.put("transiton_id", ((ScenariosJSONBean.HeadJSONBean) data).filter);
                    StatUtils.recordEventWithParams(20615, map);
                }
                break;
            case "text":
                //应用滤镜效果
                data = scenario.data;
                if (data instanceof TextJSONBean){
                    if (index == 0){
                        ((TextJSONBean) data).filter = null;
                    } else {
                        ((TextJSONBean) data).filter = FilterPresets.filterKeys[index];
                    }
                    //更新对应的双数据
                    FilmRenderManager.getInstance().updateUserData(
                            ShortFilmJsonUtil.parseJsonValue(
                                    ShortFilmJsonUtil.toJson(scenario.data)), scenarioIndex);

                    //统计
                    Map<String, String> map = new HashMap<>();
                    map.put("transiton_id", ((TextJSONBean) data).filter);
                    StatUtils.recordEventWithParams(20513, map);
                }
                break;
        }

    }


    /**
     * One cell per entry in filterNames. getView also indexes filterKeys by the same position, so
     * filterKeys must be at least as long as filterNames.
     */
    private class FilterAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return FilterPresets.filterNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when the grid offers no recycled cell to reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_short_film, parent, false);
            }

            // A recycled cell already carries its ViewHolder in its tag, so the findViewById
            // lookups run once per inflated cell rather than on every bind.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
                holder.selectedView = convertView.findViewById(R.id.selected_view);
                holder.titleView = (TextView) convertView.findViewById(com.moxin.caipai.R.id.title_text);
                convertView.setTag(holder);
            }

            //构造图片加载路径
            if (position == 0){
                // The first cell's thumbnail comes from the "local/" folder under
                // AppConfig.rootDir, and every other cell's from "photos/". Both are named by the
                // preset key plus ".png", then center-cropped and rounded with radius 4.
                com.bumptech.glide.Glide.with(VideoDetailEditFilterFragment.this.getActivity())
                        .load(AppConfig.rootDir + "local/" + FilterPresets.filterKeys[position] + ".png")
                        .transform(new BitmapTransformation[]{
                                new CenterCrop(VideoDetailEditFilterFragment.this.getActivity()),
                                new RoundedCornersTransformation(VideoDetailEditFilterFragment.this.getActivity(), 4)
                        }).into(holder.icon);
            }else {
                com.bumptech.glide.Glide.with(VideoDetailEditFilterFragment.this.getActivity())
                        .load(AppConfig.rootDir + "photos/" + FilterPresets.filterKeys[position] + ".png")
                        .transform(new BitmapTransformation[]{
                                new CenterCrop(VideoDetailEditFilterFragment.this.getActivity()),
                                new RoundedCornersTransformation(VideoDetailEditFilterFragment.this.getActivity(), 4)
                        }).into(holder.icon);
            }

            // Every bind sets both the highlight and the text colour, since a recycled cell may
            // still show another position's selected state.
            if (scenario.filter_index == position) {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
            } else {
                holder.selectedView.setVisibility(View.GONE);
                holder.titleView.setTextColor(Color.parseColor("#FF999999"));
            }
            holder.titleView.setText(FilterPresets.filterNames[position]);

            return convertView;
        }

        /**
         * The order matters: applyFilter runs first, then filter_index is saved, then
         * notifyDataSetChanged rebinds all cells so getView moves the highlight to the new
         * position.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //应用滤镜效果
            applyFilter(position);
            scenario.filter_index = position;
            //通知数据更新UI
            filterAdapter.notifyDataSetChanged();

            //更新预览
            FragmentActivity activity = getActivity();
            // The preview refresh is skipped when the fragment is hosted by any other activity.
            if (activity instanceof VideoDetailEditActivity){
                ((VideoDetailEditActivity) activity).refreshPreview();
            }
        }

        /**
         * Caches the three child views of one grid cell; it is stored in the cell's tag.
         */
        private class ViewHolder {
            ImageView icon;
            View selectedView;
            TextView titleView;
        }
    }
}
