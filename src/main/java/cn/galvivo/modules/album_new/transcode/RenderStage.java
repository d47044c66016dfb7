package cn.galvivo.modules.album_new.transcode;

/**
 * One step of a GL render chain: set up on the GL thread, sized to the output, drawing a texture,
 * released on the same thread.
 */
public interface RenderStage {
    void init();

    void setSize(int width, int height);

    void draw(int textureId);

    void release();
}
