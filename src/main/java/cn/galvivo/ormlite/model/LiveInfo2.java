/*
 * Holds one live-stream entry read from a JSON object and hands it to the slide adapter as a
 * selectable item. parse fills the fields from fixed snake_case keys, and the SlideItem getters
 * read them back; selection lives only in memory.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.v4.SlideAdapter;

import org.json.JSONObject;

public class LiveInfo2 implements SlideAdapter.SlideItem {
    public String liveName;
    public String status;
    public String date;
    public String time;
    public int watchedCount;
    public String countIconUrl;//直播图标
    public String logoPath;
    public String logoEtag;
    public String route;
    private Boolean selected = false;

    /**
     * Each call overwrites every parsed field from the same keys, so an instance can be refilled;
     * the JSON name key lands in liveName, and selected is left as it was.
     */
    public void parse(JSONObject json) {
        this.liveName = JsonFieldUtils.getString(json, "name");
        this.status = JsonFieldUtils.getString(json, "status");
        this.date = JsonFieldUtils.getString(json, "date");
        this.time = JsonFieldUtils.getString(json, "time");
        this.watchedCount = JsonFieldUtils.getInteger(json, "watched_count");
        this.countIconUrl = JsonFieldUtils.getString(json, "count_icon_url");
        this.logoPath = JsonFieldUtils.getString(json, "logo_path");
        this.logoEtag = JsonFieldUtils.getString(json, "logo_etag");
        this.route = JsonFieldUtils.getString(json, "route");
    }

    @Override
    public String getLogoPath() {
        return logoPath;
    }

    @Override
    public String getName() {
        return liveName;
    }

    @Override
    public String getSeq() {
        // Live entries keep no sequence value, so this always returns null.
        return null;
    }

    @Override
    public Boolean getSelected() {
        // A null stored through setSelected reads as false and is written back.
        if (selected == null) {
            selected = false;
        }
        return selected;
    }

    @Override
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
