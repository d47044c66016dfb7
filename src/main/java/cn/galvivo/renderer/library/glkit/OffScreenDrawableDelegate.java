package cn.galvivo.renderer.library.glkit;

/**
 * Receiver of an OffScreenDrawable's callbacks; the app calls none of its own.
 */
public interface OffScreenDrawableDelegate {
}
