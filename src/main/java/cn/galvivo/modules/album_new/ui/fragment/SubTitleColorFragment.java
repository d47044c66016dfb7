/*
 * Shows a six-column grid of subtitle colors, each drawn as a two-color gradient, plus a tile that
 * resets to the default color. The chosen color is stored in MediaSingleInstance.colorId and
 * colorCloudCode and announced with TextColorEvent. The list is filled first from a Gson cache in
 * MyPreference, then replaced from the server when loadData runs; a non-empty response also
 * rewrites the cache. selectedIndex follows the current pick. savedIndex holds a committed pick,
 * recorded by buildSelectedJson(true) and returned to by restoreSelection, which lets a previewed
 * color be undone.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.SubTitleColorBody;
import cn.galvivo.modules.album_new.model.bean.TextColorEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubTitleColorFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout defaultColorLayout;
    private GridView colorGrid;
    private List<SubTitleColorBody.SubTitleColor> colorList = new ArrayList<>();
    private ColorAdapter colorAdapter;
    /**
     * Position of the current pick, or -1 when nothing is picked.
     */
    private int selectedIndex = -1;
    /**
     * Position of the last committed pick, or -1. It is set when the list loads and when a preview
     * is confirmed, and restoreSelection falls back to it.
     */
    private int savedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subtitle_color, container, false);

        defaultColorLayout = (RelativeLayout) rootView.findViewById(R.id.rl_defult_color);
        defaultColorLayout.setOnClickListener(this);

        colorGrid = (GridView) rootView.findViewById(R.id.gv_colorlist);
        colorGrid.setNumColumns(6);

        // loadCachedColors returns null unless the cache holds at least one color, so the list
        // stays empty until the network responds.
        List<SubTitleColorBody.SubTitleColor> cacheList = loadCachedColors();
        if (cacheList != null && EmptyCheckUtil.hasCollectionItems(cacheList)) {
            // Selection flags are computed before the items join colorList, so savedIndex comes
            // from the same positions the grid will show.
            markSelected(cacheList);

            colorList.addAll(cacheList);
        }
        colorAdapter = new ColorAdapter();
        colorGrid.setAdapter(colorAdapter);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void markSelected(List<SubTitleColorBody.SubTitleColor> list) {
        for (SubTitleColorBody.SubTitleColor color : list) {
            // Matching by color_id requires each entry's id to be non-null. When the shared
            // colorId is null, no entry is flagged and both indices keep their earlier values.
            if (color.color_id.equals(MediaSingleInstance.INSTANCE.colorId)) {
                color.isSelect = true;
                selectedIndex = list.indexOf(color);
                savedIndex = selectedIndex;
            } else {
                color.isSelect = false;
            }
        }
    }

    @Override
    protected void loadData(ResultCallback callback, boolean showLoading, boolean setDefault) {
        super.loadData(callback, showLoading, setDefault);

        // The server request runs after the base class handles loading, on every loadData call.
        requestColors();
    }

    private void requestColors() {
        RetrofitManager.getInstance().getApi()
                .getSubTitleColors(1, AlbumRenderContext.getRenererVersion())
                .enqueue(new Callback<BaseResponse<SubTitleColorBody>>() {
                    @Override
                    public void onResponse(
                            Call<BaseResponse<SubTitleColorBody>> call,
                            Response<BaseResponse<SubTitleColorBody>> response) {

                        // Only a non-empty table replaces the list. A failed or empty response
                        // keeps the cached colors on screen.
                        if (response.body() != null &&
                                response.body().data != null &&
                                EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {

                            // Clearing first makes positions in the response table equal grid
                            // positions, so the savedIndex set by markSelected stays valid.
                            colorList.clear();
                            markSelected(response.body().data.table);
                            colorList.addAll(response.body().data.table);
                            colorAdapter.notifyDataSetChanged();

                            // The whole response body is cached, not just the table, so
                            // loadCachedColors can parse it back into a SubTitleColorBody.
                            cacheColors(response.body().data);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<SubTitleColorBody>> call, Throwable t) {

                    }
                });

    }

    //保存颜色列表到本地缓存
    public void cacheColors(SubTitleColorBody sizeBody) {
        // A null body leaves the existing cache unchanged.
        if (sizeBody == null) return;

        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString("v1_subtitlecolor",
                gson.toJson(sizeBody));
    }

    //加载本地缓存的颜色列表
    private List<SubTitleColorBody.SubTitleColor> loadCachedColors() {
        List<SubTitleColorBody.SubTitleColor> colors = null;
        // A null default means nothing has been cached yet, in which case the method returns null.
        String json = MyPreference.INSTANCE.getAttributeString("v1_subtitlecolor",
                null);
        if (json != null) {
            Gson gson = new Gson();
            // Gson returns null for an empty JSON string, which the check below treats the same as
            // an empty table.
            SubTitleColorBody body = gson.fromJson(json, SubTitleColorBody.class);
            if (body != null &&
                    EmptyCheckUtil.hasCollectionItems(body.table)) {

                colors = body.table;
            }
        }
        return colors;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();
        if (vId == R.id.rl_defult_color) {

            // Flags the entries whose _default field is true.
            for (SubTitleColorBody.SubTitleColor color : colorList) {
                if (color._default)
                    color.isSelect = true;
                else
                    color.isSelect = false;
            }

            // Clears the shared id and cloud code and posts TextColorEvent, so listeners drop the
            // custom color.
            MediaSingleInstance.INSTANCE.colorId = null;
            MediaSingleInstance.INSTANCE.colorCloudCode = null;

            colorAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new TextColorEvent(""));
        }
    }

    //isPreview为true时记录当前选中项，否则返回上次记录的选中项
    public JSONObject buildSelectedJson(boolean isPreview) {
        // With isPreview true, the first selected entry becomes savedIndex and color_data, and its
        // JSON is returned. With isPreview false, the saved entry's JSON is returned, but only
        // while some entry is currently selected. For example, if the selection is at 3 and
        // savedIndex is 1, a false call returns entry 1. With no selection, or an empty list, the
        // result is null.
        if (EmptyCheckUtil.hasCollectionItems(colorList)) {
            for (SubTitleColorBody.SubTitleColor color : colorList) {
                if (color.isSelect) {
                    if (isPreview) {
                        savedIndex = colorList.indexOf(color);
                        MediaSingleInstance.INSTANCE.color_data = color;
                        return JsonUtils.toJsonObject(color.json_data);
                    } else {
                        if (savedIndex >= 0)
                            return JsonUtils.toJsonObject(colorList.get(savedIndex).json_data);
                    }
                }
            }
        }
        return null;
    }

    //获取当前选择的json
    public JSONObject getSelectedJson() {
        // Same lookup as the preview branch above, but savedIndex is left alone, so the choice is
        // not committed. color_data is still updated.
        if (EmptyCheckUtil.hasCollectionItems(colorList)) {
            for (SubTitleColorBody.SubTitleColor color : colorList) {
                if (color.isSelect) {
                    MediaSingleInstance.INSTANCE.color_data = color;
                    return JsonUtils.toJsonObject(color.json_data);
                }
            }
        }
        return null;
    }

    private void selectColor(int index) {
        // All flags are cleared first so that exactly one entry is selected afterwards. The index
        // comes from a grid position and must be within colorList.
        for (SubTitleColorBody.SubTitleColor color : colorList) {
            color.isSelect = false;
        }
        colorList.get(index).isSelect = true;
        selectedIndex = index;

        colorAdapter.notifyDataSetChanged();

        // The event is posted before colorId and colorCloudCode are written below.
        EventBus.getDefault().post(new TextColorEvent(""));

        MediaSingleInstance.INSTANCE.colorId = colorList.get(index).color_id;
        MediaSingleInstance.INSTANCE.colorCloudCode = colorList.get(index).cloud_code;
    }

    //恢复选择状态
    public void restoreSelection(boolean defaultSelect) {
        // An empty list makes this a no-op, leaving the shared ids untouched. If defaultSelect is
        // true or nothing was committed, the selection and shared ids are cleared. Otherwise the
        // entry at savedIndex is selected again and becomes the shared color.
        if (EmptyCheckUtil.hasCollectionItems(colorList)) {
            for (SubTitleColorBody.SubTitleColor color : colorList) {
                color.isSelect = false;
            }
            if (savedIndex >= 0 && !defaultSelect) {
                selectedIndex = savedIndex;
                colorList.get(savedIndex).isSelect = true;
                MediaSingleInstance.INSTANCE.colorId = colorList.get(savedIndex).color_id;
                MediaSingleInstance.INSTANCE.colorCloudCode = colorList.get(savedIndex).cloud_code;
            } else {
                selectedIndex = -1;
                MediaSingleInstance.INSTANCE.colorId = null;
                MediaSingleInstance.INSTANCE.colorCloudCode = null;
            }
            // Null-checked because this method can be called before onCreateView has created the
            // adapter.
            if (colorAdapter != null) colorAdapter.notifyDataSetChanged();
        }
    }

    class ColorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return colorList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the color; callers read colorList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SubTitleColorBody.SubTitleColor color = colorList.get(position);
            ColorItemHolder holder;

            // Views are recycled through the tag holder, so the child lookups happen only once for
            // each new row view.
            if (convertView == null) {
                View rootView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_subtitle_color, parent, false);
                holder = new ColorItemHolder();

                holder.bgLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bg);
                holder.colorView = rootView.findViewById(R.id.v_color);

                rootView.setTag(holder);
                convertView = rootView;
            } else {
                holder = (ColorItemHolder) convertView.getTag();
            }

            // The highlight comes from the shared colorId on every draw, which overwrites any
            // isSelect flag set elsewhere for this entry.
            if (color.color_id.equals(MediaSingleInstance.INSTANCE.colorId)) {
                color.isSelect = true;
            } else {
                color.isSelect = false;
            }

            GradientDrawable bg = new GradientDrawable();
            // Color.parseColor throws IllegalArgumentException if color1 or color2 is not a valid
            // color string.
            int[] colors = {Color.parseColor(color.color1), Color.parseColor(color.color2)};
            bg.setColors(colors);
            bg.setCornerRadius(AppUtil.dp2px(5.0F));
            holder.colorView.setBackground(bg);

            if (color.isSelect) {
                holder.bgLayout.setBackgroundResource(R.drawable.shape_gray_red_stroke_5roundrect);
            } else {
                holder.bgLayout.setBackground(null);
            }

            // A new listener is set on every bind so that it captures this row's current position,
            // since recycled views change position.
            holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectColor(position);
                }
            });

            return convertView;
        }
    }

    /**
     * Kept as the row view's tag to cache its two child views.
     */
    class ColorItemHolder {
        public RelativeLayout bgLayout;
        public View colorView;
    }

}
