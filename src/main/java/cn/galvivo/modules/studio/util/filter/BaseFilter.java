/*
 * Base for the filters: a subclass supplies its ShaderProgram through createProgram, and
 * initialize builds and initializes it on the GL thread. A subclass's draw then binds attributes
 * and uniforms and calls drawElements, which draws one quad as two triangles.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 滤镜基类
 */
public abstract class BaseFilter {
    protected ShaderProgram program;
    /**
     * Shared by all filters and filled from indices on the first draw only, so later edits to the
     * array are not seen.
     */
    private static ShortBuffer indexBuffer;
    public static short[] indices = new short[]{0, 1, 2, 2, 3, 0};

    public BaseFilter(Context context) {
        this.context = context;
    }

    protected Context context;

    protected abstract ShaderProgram createProgram();

    protected void drawElements() {
        if (indexBuffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
            byteBuffer.order(ByteOrder.nativeOrder());
            indexBuffer = byteBuffer.asShortBuffer();
            indexBuffer.put(indices);
        }
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * 在GL线程中初始化一些参数
     */
    public void initialize() {
        if (this.program == null) {
            this.program = this.createProgram();
        }
        if (!this.program.isInitialized()) {
            this.program.initialize();
        }
    }

    /**
     * 清除
     */
    public void release() {
        program.release();
        program = null;
    }
}
