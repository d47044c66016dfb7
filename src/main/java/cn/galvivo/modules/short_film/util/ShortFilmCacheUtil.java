/*
 * Reads summary data out of short-film draft data. getDescription returns the title of the first
 * header scene. resolveVistaPath picks a work's cover image, copying a local cover of the first
 * scene into the work's own image path. Both read the scenarios list without a null check.
 */
package cn.galvivo.modules.short_film.util;

import android.text.TextUtils;

import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.ui.activity.hanlder.MediaPaths;

import java.util.List;

public class ShortFilmCacheUtil {

    /**
     * 取片头场景的标题作为描述
     */
    public static String getDescription(ShortFilmCache shortFilmCache) {
        // This default is kept when no scene has type header, while a header with a null title
        // yields null.
        String description = "暂无描述";
        ShortFilmJSONBean shortFilmJSON = shortFilmCache.mShortFilmJSON;
        List<ScenariosJSONBean> scenarios = shortFilmJSON.scenarios;
        for (ScenariosJSONBean scenario : scenarios) {
            if (scenario.type.equals("header")) {
                // The cast assumes header scenes carry HeadJSONBean data, and any other data class
                // throws ClassCastException.
                ScenariosJSONBean.HeadJSONBean data = (ScenariosJSONBean.HeadJSONBean) scenario.data;
                description = data.title;
                break;
            }
        }
        return description;
    }

    /**
     * 网络封面直接返回，否则将第一个场景的封面复制到作品封面路径
     */
    public static String resolveVistaPath(ShortFilmJSONBean json, String shortFilmUUID) {
        // A work made only of a single tail scene gets no cover, while an empty scenarios list
        // throws on get(0).
        if (json.scenarios.size() == 1 && json.scenarios.get(0).type.equals("tail"))
            return "";

        String path = json.scenarios.get(0).vista_path;
        if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
            return path;
        }
        // For a local or empty cover the file is copied to image index 0 of this work. The
        // returned path is the relative target, not the absolute one the copy used.
        String target = MediaPaths.buildVideoImagePath(shortFilmUUID, 0);

        com.blankj.utilcode.util.FileUtils.copyFile(path, DraftPathUtil.toAbsolutePath(target));
        return target;
    }


}
