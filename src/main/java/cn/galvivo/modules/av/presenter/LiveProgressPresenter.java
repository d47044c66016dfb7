/*
 * Links the heat progress view to the diamond progress view at construction, then forwards heat
 * updates to the heat view.
 */
package cn.galvivo.modules.av.presenter;

import cn.galvivo.modules.av.ui.views.LiveDiamondProgressView;
import cn.galvivo.modules.av.ui.views.LiveHotProgressView;

public class LiveProgressPresenter {
    private LiveDiamondProgressView diamondView;
    private LiveHotProgressView hotView;
    private boolean isHot;

    public LiveProgressPresenter(LiveDiamondProgressView diamondView,
                                 LiveHotProgressView hotView, boolean isHot) {
        this.isHot = isHot;
        this.diamondView = diamondView;
        this.hotView = hotView;
        // The isHot flag is stored on the heat view as isQnLive.
        hotView.isQnLive = isHot;
        this.diamondView.setLiveHotProgressView(hotView);
    }

    /**
     * Passes heat and score unchanged to the heat view.
     */
    public void updateProgress(int heat, String score) {
        if (hotView != null) {
            hotView.updateHeat(heat, score);
        }
    }
}
