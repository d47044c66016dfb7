/*
 * Base for drawing textured quads with OpenGL ES 2.0. The constructor turns the shared quad and
 * texture-coordinate arrays into direct buffers. initShaders compiles the picture, mov, blur and
 * alpha programs and caches their locations, and it must run with a current GL context before
 * drawing. Every drawTexture overload ends in drawQuad, which picks buffers and a program, may
 * enable blending, binds a slot to unit 0, may upload a bitmap and draws a four-vertex triangle
 * strip. textureIds and textureUniforms are not assigned here and must be filled before any bind
 * or copy.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.utils.ArrayUtils;
import com.galmelix.zhang.gles20.utils.CropUtils;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.ShaderLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Describe: 纹理操作类
 */
public abstract class TextureRenderer {

    protected Context context;
    //顶点坐标字节缓冲
    protected FloatBuffer vertexBuffer;
    //较大顶点坐标字节缓冲
    protected FloatBuffer alternateVertexBuffer;
    //纹理坐标字节缓冲
    protected FloatBuffer texCoordBuffer;
    //纹理翻转坐标字节缓冲
    protected FloatBuffer flippedTexCoordBuffer;
    //视口坐标
    protected Rect viewport;
    //纹理id
    protected int[] textureIds;
    //标识
    protected boolean initialized = false;

    //图片纹理程序句柄
    protected int pictureProgram = 0;
    protected int picturePositionLoc;
    protected int pictureTexCoordLoc;


    //mov 纹理程序句柄
    protected int movProgram = 0;
    protected int movPositionLoc;
    protected int movTexCoordLoc;

    //模糊纹理程序句柄
    protected int blurProgram = 0;
    protected int blurPositionLoc;
    protected int blurTexCoordLoc;
    protected int blurTexelWidthLoc;
    protected int blurTexelHeightLoc;

    protected int spareHandle;

    //alpha因数
    protected int alphaProgram = 0;
    protected int alphaPositionLoc;
    protected int alphaTexCoordLoc;
    protected int alphaCoefficientsLoc;

    /**
     * Sampler uniform location per texture slot, indexed like textureIds; bindTextureUnit writes
     * the unit number into the entry of the slot it binds.
     */
    protected int[] textureUniforms;

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param viewport 视口坐标
     */
    public TextureRenderer(Context context, Rect viewport) {
        this.context = context;
        this.viewport = viewport;
        // Each array becomes a native-order direct buffer that lasts for the object's life and is
        // reused by draws that pass no coordinates of their own.
        this.vertexBuffer = toFloatBuffer(ArrayUtils.INS.copy(RenderConst.quadVertices));
        this.alternateVertexBuffer = toFloatBuffer(ArrayUtils.INS.copy(RenderConst.quadVerticesLarge));
        this.texCoordBuffer = toFloatBuffer(ArrayUtils.INS.copy(RenderConst.texCoords));
        this.flippedTexCoordBuffer = toFloatBuffer(ArrayUtils.INS.copy(RenderConst.texCoordsFlipped));
    }

    /**
     * 图片文本绘制接口
     *
     * @param textureIndex 纹理单元序号默认从0开始最大至纹理单元最大单元小于1
     * @param withReverse  是否翻转image
     */
    protected void drawTexture(int textureIndex, boolean withReverse) {
        // Draws whatever the slot already holds over the default quad, with no bitmap upload and
        // no blending.
        drawQuad(null, textureIndex, false, null, withReverse, false, false);
    }

    /**
     * 图片文本绘制接口
     *
     * @param textureIndex 纹理单元序号默认从0开始最大至纹理单元最大单元小于1
     * @param textureRect  纹理坐标
     * @param withReverse  是否翻转image
     */
    protected void drawTexture(int textureIndex, float[] textureRect, boolean withReverse) {
        drawQuad(null, textureIndex, false, textureRect, withReverse, false, false);
    }

    /**
     * 图片纹理绘制
     *
     * @param bitmap       设置图片
     * @param textureIndex 纹理单元序号默认从0开始最大至纹理单元最大单元小于1
     * @param textureRect  纹理坐标
     * @param load         是否加载纹理
     */
    protected void drawTexture(Object bitmap, int textureIndex, float[] textureRect, boolean load) {
        // Blending, flipping and the mov program are all off; only load decides whether the bitmap
        // is uploaded.
        drawQuad(bitmap, textureIndex, false, textureRect, false, false, load);
    }

    /**
     * 图片纹理绘制
     *
     * @param bitmap       设置图片
     * @param textureIndex 纹理单元序号默认从0开始最大至纹理单元最大单元小于1
     * @param textureRect  纹理坐标
     * @param load         是否加载纹理
     */
    protected void drawTexture(Object bitmap, int textureIndex, boolean blend, float[] textureRect, boolean load) {
        drawQuad(bitmap, textureIndex, blend, textureRect, false, false, load);
    }

    /**
     * 图片纹理绘制
     *
     * @param bitmap       设置图片
     * @param textureIndex 纹理单元序号默认从0开始最大至纹理单元最大单元小于1
     * @param textureRect  纹理坐标
     * @param load         是否加载纹理
     * @param deflate      是否使用 mov 程序绘制
     */
    protected void drawTexture(Object bitmap, int textureIndex, boolean blend, float[] textureRect, boolean deflate, boolean load) {
        drawQuad(bitmap, textureIndex, blend, textureRect, false, deflate, load);
    }

    /**
     * 绘制图片
     *
     * @param textureIndex 纹理单元序号
     * @param withReverse  是否翻转image
     * @param deflate      是否使用 mov 程序绘制
     */
    protected void drawQuad(Object bitmap, int textureIndex, boolean blend, float[] textureRect, boolean withReverse, boolean deflate, boolean load) {
        // A caller rect is copied into a fresh direct buffer on each call and is read as four
        // vertices of three floats, so it needs 12 values; with none, the default quad is used.
        FloatBuffer startVertex = null;
        if (textureRect != null) {
            startVertex = toFloatBuffer(textureRect);
        } else {
            startVertex = this.vertexBuffer;
        }

        FloatBuffer texCoords = this.texCoordBuffer;
        if (withReverse) {
            texCoords = this.flippedTexCoordBuffer;
        }

        int program;
        int positionLoc;
        int texCoordLoc;
        // deflate switches the program and its attribute locations together, so the locations
        // always belong to the program in use.
        if (deflate) {
            program = movProgram;
            positionLoc = movPositionLoc;
            texCoordLoc = movTexCoordLoc;
        } else {
            program = pictureProgram;
            positionLoc = picturePositionLoc;
            texCoordLoc = pictureTexCoordLoc;
        }

        // Standard source-over blending, src*srcAlpha + dst*(1-srcAlpha). It is turned off after
        // the draw so later unblended draws through here stay opaque.
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);

            //设置Alpha混合函数
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);
            //混合模式
            GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

        }

        // The program must be in use before bindTextureUnit, because glUniform1i sets the sampler
        // of the current program. The texture must be bound before uploadBitmap, because
        // texImage2D writes to the bound texture.
        GLES20.glUseProgram(program);
        bindTextureUnit(textureIndex, 0);
        uploadBitmap(bitmap, load);
        bindVertexAttrib3(positionLoc, startVertex);
        bindVertexAttrib2(texCoordLoc, texCoords);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * 着色器程序初始化
     */
    protected void initShaders() throws GLESException {
        // Picture and mov are built only while their handle is 0. Blur and alpha are also built
        // once, but their locations are looked up again on every call. A failed build throws and
        // the remaining programs are skipped.
        initPictureProgram();
        initMovProgram();
        initBlurProgram();
        initAlphaProgram();
    }

    /**
     * 图片纹理绘制控制器初始化
     */
    private void initPictureProgram() throws GLESException {
        if (this.pictureProgram == 0) {
            this.pictureProgram = createProgram("gl/picture/vertex_shader.glsl", "gl/picture/fragment_shader.glsl");
            this.picturePositionLoc = GLES20.glGetAttribLocation(this.pictureProgram, "aPosition");
            this.pictureTexCoordLoc = GLES20.glGetAttribLocation(this.pictureProgram, "aTextureCoord");
        }
    }

    /**
     * mov 纹理绘制控制器初始化
     */
    private void initMovProgram() throws GLESException {
        if (this.movProgram == 0) {
            this.movProgram = createProgram("gl/mov/vertex_shader.glsl", "gl/mov/fragment_shader.glsl");
            this.movPositionLoc = GLES20.glGetAttribLocation(this.movProgram, "aPosition");
            this.movTexCoordLoc = GLES20.glGetAttribLocation(this.movProgram, "aTextureCoord");
        }
    }

    /**
     * 模糊纹理绘制控制器初始化
     */
    private void initBlurProgram() throws GLESException {
        if (this.blurProgram == 0) {
            this.blurProgram = createProgram("gl/blur/vertex_shader.glsl", "gl/blur/fragment_shader.glsl");
        }

        this.blurPositionLoc = GLES20.glGetAttribLocation(this.blurProgram, "position");
        this.blurTexCoordLoc = GLES20.glGetAttribLocation(this.blurProgram, "inputTextureCoordinate");
        this.blurTexelWidthLoc = GLES20.glGetUniformLocation(this.blurProgram, "texelWidthOffset");
        this.blurTexelHeightLoc = GLES20.glGetUniformLocation(this.blurProgram, "texelHeightOffset");

    }

    private void initAlphaProgram() throws GLESException {
        if (this.alphaProgram == 0) {
            this.alphaProgram = createProgram("gl/alphaCoefficients/vertex_shader.glsl", "gl/alphaCoefficients/fragment_shader.glsl");
        }

        this.alphaPositionLoc = GLES20.glGetAttribLocation(this.alphaProgram, "aPosition");
        this.alphaTexCoordLoc = GLES20.glGetAttribLocation(this.alphaProgram, "aTextureCoord");
        this.alphaCoefficientsLoc = GLES20.glGetUniformLocation(this.alphaProgram, "alphaCoefficients");

    }

    /**
     * 图像渲染控制器注册
     *
     * @param vertexFile   顶点着色器文件名称
     * @param fragmentFile 片段着色器文件名称
     * @return 程序句柄
     * @throws GLESException 错误
     */
    protected int createProgram(String vertexFile, String fragmentFile)
            throws GLESException {
        // Both sources are read through ShaderLoader with the stored context and linked by
        // CropUtils. A zero handle signals failure and becomes a GLESException, so a returned
        // handle is nonzero.
        int program = CropUtils.createProgram(ShaderLoader.loadShaderSource(context, vertexFile),
                ShaderLoader.loadShaderSource(context, fragmentFile));
        if (program == 0) {
            throw new GLESException("failed creating program");
        }
        return program;
    }

    /**
     * @CallName: toFloatBuffer 采用NIO中ByteBuffer的allocateDirect函数为数组分配空间
     * @Return: java.nio.FloatBuffer
     */
    protected FloatBuffer toFloatBuffer(float[] array) {
        // Four bytes per float, so 12 floats take 48 bytes. GL reads client arrays in native byte
        // order, and resetting the position makes reads start at the first value.
        ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(array);
        fb.position(0);
        return fb;
    }

    /**
     * @CallName: copyFrameToTexture 纹理的复制过程：将渲染的图片数据，从原本的颜色缓冲区中拷贝到自定义的纹理中，以便之后进行其他操作。
     * @Return: void
     */
    protected void copyFrameToTexture(int index) {
        //激活纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[index]);
        // Copies a viewport-sized block from the lower-left corner of the current framebuffer into
        // slot index on unit index. It is stored as RGB, so alpha is dropped, and each call
        // redefines the texture at viewport size.
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGB, 0, 0, viewport.width(),
                viewport.height(), 0);
    }

    /**
     * @CallName: uploadBitmap 把bitmap加载到当前绑定的纹理
     * @Return: void
     */
    protected void uploadBitmap(Object bitmap, boolean load) {
        // Null, a non-Bitmap object or load false leaves the bound texture unchanged, which lets
        // callers redraw an already uploaded slot.
        if (bitmap == null) {
            return;
        }
        if (bitmap instanceof Bitmap) {
            if (load) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, (Bitmap) bitmap, 0);
            }
        }
    }

    /**
     * @CallName: bindVertexAttrib2 纹理坐标映射到程序中的locationId
     * @Return: void
     */
    protected void bindVertexAttrib2(int loc, FloatBuffer b) {
        // Two floats per vertex with an 8-byte stride; bindVertexAttrib3 uses three floats with a
        // 12-byte stride.
        GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT,
                false, 4 * 2, b);
        GLES20.glEnableVertexAttribArray(loc);
    }

    /**
     * @CallName: bindVertexAttrib3 顶点坐标映射到程序中的locationId
     * @Return: void
     */
    protected void bindVertexAttrib3(int loc, FloatBuffer b) {
        GLES20.glVertexAttribPointer(loc, 3, GLES20.GL_FLOAT, false, 4 * 3, b);
        GLES20.glEnableVertexAttribArray(loc);
    }

    /**
     * @CallName: bindTextureUnit 给每个位置中的采样器变量指定一个值，使得在每个纹理单元上加载的纹理
     * @Return: void
     */
    protected void bindTextureUnit(int textureIndex, int textureUnitIndex) {
        // Slot indexes at or past the textureIds length are skipped, so nothing is bound and the
        // unit keeps its previous texture. GLES 2.0 needs linear, non-mipmap filtering and
        // clamp-to-edge wrapping for non-power-of-two images, and these are reapplied to the bound
        // texture on each bind.
        if (textureIndex < textureIds.length) {
            // Bind texture to texture unit
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnitIndex);
            // Bind texture ID to an actual texture on GPU
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[textureIndex]);
            // Set texture to point to texture unit number
            GLES20.glUniform1i(this.textureUniforms[textureIndex], textureUnitIndex);
            //线性过滤 为了使纹理可用，我们必须使用glTexParameter()设置过滤方式
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            //设置纹理环绕方向 纹理过大时，如何显示多余的部分,生成边界
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * When initialized, captures the current framebuffer into slot 0 and draws it back over the
     * default quad without flipping or blending.
     */
    public void drawFrame() {
        if (this.initialized) {
            copyFrameToTexture(0);
            drawTexture(0, false);
        }
    }

    /**
     * 根据已给透明度通道绘制纹理alpha填充
     */
    protected void drawAlphaBitmap(Bitmap bitmap, int textureIndex, float[] textureRect, float alphaCoeff, boolean load) {

        // Follows drawQuad's steps, but with the alpha program, blending always on and unflipped
        // coordinates. alphaCoeff is set only after the program is in use, as glUniform1f
        // requires.
        FloatBuffer startVertex = null;
        if (textureRect != null) {
            startVertex = toFloatBuffer(textureRect);
        } else {
            startVertex = this.vertexBuffer;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        //设置Alpha混合函数
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        //混合模式
        GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

        GLES20.glUseProgram(alphaProgram);
        bindTextureUnit(textureIndex, 0);
        GLES20.glUniform1f(this.alphaCoefficientsLoc, alphaCoeff);

        uploadBitmap(bitmap, load);
        bindVertexAttrib3(this.alphaPositionLoc, startVertex);
        bindVertexAttrib2(this.alphaTexCoordLoc, this.texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);
    }


}
