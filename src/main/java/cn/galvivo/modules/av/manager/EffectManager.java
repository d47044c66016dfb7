package cn.galvivo.modules.av.manager;

import cn.galvivo.modules.av.media.BeautyRendererBase;

import java.util.Map;

/**
 * The camera effects (stickers) the host picks in the gesture dialog, handed to the beauty
 * renderer by slot; a null path empties the slot.
 */
public class EffectManager {

    private final BeautyRendererBase<?> renderer;

    public EffectManager(BeautyRendererBase<?> renderer) {
        this.renderer = renderer;
    }

    public void setEffect(int index, String path) {
        renderer.setStickerAt(index, path);
    }

    public void setEffects(int count, Map<Integer, String> paths) {
        renderer.setStickers(count, paths);
    }

    public void resetEffects() {
        renderer.clearStickers();
    }
}
