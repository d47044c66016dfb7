/*
 * Draws an OpenGL texture over a full-screen rectangle through a Texture2dProgram, using the
 * identity matrix for the model-view-projection matrix and a caller-supplied matrix for texture
 * coordinates. After release clears the program reference, draw returns at once.
 */
package cn.galvivo.modules.av.gles;

public class TextureDrawer {
    private Texture2dProgram texProgram;
    private final Drawable2d fullRectangle = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);

    public TextureDrawer(Texture2dProgram texProgram) {
        this.texProgram = texProgram;
    }

    /**
     * Passing false only detaches the program, leaving its GL resources to any other holder; in
     * both cases this drawer stops drawing afterwards.
     */
    public void release(boolean releaseProgram) {
        if (texProgram != null) {
            if (releaseProgram) {
                texProgram.release();
            }
            texProgram = null;
        }
    }

    public void draw(int textureId, float[] texMatrix) {
        if (texProgram == null) {
            return;
        }
        // Draws every vertex of the rectangle from offset 0 with the identity MVP matrix, so the
        // only transform applied is texMatrix on the texture coordinates; GL calls need the
        // context current on the calling thread.
        texProgram.draw(
                GlUtil.IDENTITY_MATRIX,
                fullRectangle.getVertexArray(),
                0,
                fullRectangle.getVertexCount(),
                fullRectangle.getCoordsPerVertex(),
                fullRectangle.getVertexStride(),
                texMatrix,
                fullRectangle.getTexCoordArray(),
                textureId,
                fullRectangle.getTexCoordStride()
        );
    }
}
