/*
 * Sets up the shared quan item adapter for the quan page. The constructor fixes the comment kind,
 * the source page and the follow flag. Quan details are loaded only for five target types, likes
 * go through ServerApi, the settings menu does nothing, and the follow control is turned off for
 * each user.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.galvivo.bean.QuanData;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.consts.TargetType;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

public class QuanAdapter extends QuanAdapter2 {

    public QuanAdapter(Context context) {
        super(context);
        this.commentKind = "quan";
        this.sourcePage = ColorvPlace.quan.name();
        this.showFollow = true;
    }

    @Override
    protected QuanData loadQuan(Integer quanId) {
        return ServerApi.getQuanDetail(quanId, new TargetType[]{TargetType.video, TargetType.album, TargetType.photos, TargetType.shoot, TargetType.content});
    }

    @Override
    protected Boolean requestLike(Integer quanId, boolean isLiked, String trace_id) {
        // Sends sourcePage and the inherited traceId and sceneId fields, together with the
        // trace_id argument.
        return ServerApi.likeQuan(quanId, isLiked, sourcePage, traceId, sceneId, trace_id);
    }

    @Override
    protected void showSettingMenu(View v, QuanData quanDetail) {
    }

    @Override
    protected boolean shouldShowFollow(User user) {
        return false;
    }

}
