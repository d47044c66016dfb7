/*
 * Pairs a photo effect kind with its parameter so the pair can be serialized. The parameter field
 * is typed by the empty PhotoEffectParam interface, so any of the four parameter enums fits any
 * effect id. Nothing here checks that, say, a rotate id gets a PhotoEffectParamRotate value.
 */
package cn.galvivo.bean.config;

import java.io.Serializable;

public class PhotoEffectConfig implements Serializable {

    private static final long serialVersionUID = 3804943646388572051L;

    private PhotoEffectID effectId;
    private PhotoEffectParam effectParam;

    /**
     * The no-arg constructor leaves both fields null until the setters run.
     */
    public PhotoEffectConfig() {}

    public PhotoEffectConfig(PhotoEffectID effectId, PhotoEffectParam effectParam) {
        this.effectId = effectId;
        this.effectParam = effectParam;
    }

    public PhotoEffectID getEffectId() {
        return effectId;
    }

    public void setEffectId(PhotoEffectID effectId) {
        this.effectId = effectId;
    }

    public PhotoEffectParam getEffectParam() {
        return effectParam;
    }

    public void setEffectParam(PhotoEffectParam effectParam) {
        this.effectParam = effectParam;
    }

    public enum PhotoEffectID {
        zoom, fastzoom, move, rotate
    }

    /**
     * Empty marker interface that lets the effectParam field hold whichever parameter enum suits
     * the effect.
     */
    public interface PhotoEffectParam {}

    public enum PhotoEffectParamZoom implements PhotoEffectParam {
        zoomIn, zoomOut
    }

    public enum PhotoEffectParamFastZoom implements PhotoEffectParam {
        fromUpLeft, fromUpRight, fromDownLeft, fromDownRight, fromCenter
    }

    public enum PhotoEffectMoveParam implements PhotoEffectParam {
        toRight, toLeft, toUp, toDown, toUpRight, toUpLeft, toDownRight, toDownLeft
    }

    public enum PhotoEffectParamRotate implements PhotoEffectParam {
        clockwise, counterclockwise
    }
}
