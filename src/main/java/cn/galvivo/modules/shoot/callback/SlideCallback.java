/*
 * Callback contract for selecting a position or Slide, reporting a result with its source, and
 * loading.
 */
package cn.galvivo.modules.shoot.callback;

import cn.galvivo.ormlite.model.Slide;

public interface SlideCallback {

    void onPositionSelected(int position);

    void onSlideSelected(Slide slide);

    void onResult(boolean done,boolean resethint,String from);

    void onLoaded();
}
