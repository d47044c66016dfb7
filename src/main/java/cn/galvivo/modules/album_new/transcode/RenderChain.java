/*
 * Wraps a GlQuad as one stage of a linked chain of render stages, forwarding init and setSize to
 * the next stage. A chain is built from its last stage backwards. When a next stage exists, draw
 * renders into a texture and hands that texture on; otherwise it draws the input texture directly.
 * release frees the downstream stage before this quad.
 */
package cn.galvivo.modules.album_new.transcode;

public class RenderChain implements RenderStage {
    private RenderStage next;
    private GlQuad quad;

    public RenderChain(RenderStage next) {
        this.next = next;
        quad = new GlQuad();
        setOrientation(0);
    }

    /**
     * Orientation 0 and 1 give the quad different corner orders; any other value leaves the
     * previous vertices in place.
     */
    public void setOrientation(int orientation) {
        if (orientation == 0) {
            quad.setVertices(new float[]{
                    -1.0f, 1.0f,
                    -1.0f, -1.0f,
                    1.0f, 1.0f,
                    1.0f, -1.0f,
            });
        } else if (orientation == 1) {
            quad.setVertices(new float[]{
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f,
            });
        }
    }

    public float[] getMatrix() {
        return quad.getTransformMatrix();
    }

    @Override
    public void init() {
        quad.init();
        if (next != null) {
            next.init();
        }
    }

    @Override
    public void setSize(int width, int height) {
        quad.setSize(width, height);
        if (next != null) {
            next.setSize(width, height);
        }
    }

    @Override
    public void draw(int textureId) {
        // 有下一级时先绘制到纹理，再交给下一级
        if (next != null) {
            next.draw(quad.drawToTexture(textureId));
        } else {
            quad.draw(textureId);
        }
    }

    @Override
    public void release() {
        if (next != null) {
            next.release();
        }
        quad.release();
    }
}
