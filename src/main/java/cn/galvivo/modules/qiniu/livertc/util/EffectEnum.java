package cn.galvivo.modules.qiniu.livertc.util;

/**
 * The face effects a BeautyProcessor can start with; each names its effect bundle, "none" for no
 * effect.
 */
public enum EffectEnum {
    EffectNone("none");

    private final String bundle;

    EffectEnum(String bundle) {
        this.bundle = bundle;
    }

    public String effect() {
        return bundle;
    }
}
