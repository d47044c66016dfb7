package cn.galvivo.renderer.library.glkit;

/**
 * Something the renderer draws into; bind() makes it the current draw target.
 */
public interface GLDrawable {
    void bind();
}
