/*
 * Adds ten image filters to TransitionRenderer, each one a shader program under gl/filter/<name>
 * plus a list of lookup images from gl/filter. drawFilter runs the matching init, which creates
 * the program once, stores its two attribute locations in shared fields, writes its sampler
 * locations into textureUniforms at the texUnit indexes and makes the program current. drawFilter
 * then binds the source on index 0, binds and uploads each lookup image on index 1 onward, sets
 * the vertex attributes and draws. Lookup images come through a bitmap cache keyed by asset name
 * that holds at most five entries.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.ShaderLoader;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class InstagramFilterRenderer extends TransitionRenderer {

    /**
     * Each of these is both an index into textureUniforms and the unit stored in a TextureSlot,
     * so the two uses must agree.
     */
    protected int texUnit2, texUnit3, texUnit4, texUnit5, texUnit6, texUnit7, texUnit8, texUnit9, texUnit10, texUnit11;


    /**
     * 0 means not yet created; each init builds its program on first use and reuses it afterwards.
     */
    private int hudsonProgram = 0;
    private int inkwellProgram = 0;
    private int earlybirdProgram = 0;
    private int hefeProgram = 0;
    private int sutroProgram = 0;
    private int brannanProgram = 0;
    private int valenciaProgram = 0;
    private int nashvilleProgram = 0;
    private int lomoProgram = 0;
    private int xprollProgram = 0;


    /**
     * Shared by all ten programs and overwritten by each init, so they hold the locations of
     * whichever filter's init ran last; drawFilter depends on running that init right before
     * binding attributes.
     */
    private int positionLocation;
    private int texCoordLocation;

    /**
     * Built once, on the first getTextureSlots call, and never rebuilt, so it keeps the texUnit
     * values read at that moment.
     */
    private Map<RenderConst.FILTER_ID, List<TextureSlot>> filterTextures;

    /**
     * Insertion-ordered, which loadBitmap uses to find the oldest entry when evicting.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache;

    /**
     * Creates the cache lazily; code that tests bitmapCache directly, like initPictureProgram,
     * sees null until this method or loadBitmap has run.
     */
    public LinkedHashMap<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new LinkedHashMap<>();
        }
        return bitmapCache;
    }

    /**
     * Recycles every cached bitmap and empties the cache, so the next loadBitmap reads each asset
     * again; does nothing if the cache was never created. loadBitmap stores only non-null bitmaps,
     * so recycle can be called on each entry.
     */
    public void initPictureProgram() {
        if (bitmapCache != null) {
            for (String key : getBitmapCache().keySet()) {
                Bitmap bitmap = bitmapCache.get(key);
                bitmap.recycle();
            }
            bitmapCache.clear();
        }
    }

    /**
     * 默认滤镜着色器
     */
    public InstagramFilterRenderer(Context instance, Rect drawRect) {
        super(instance, drawRect);
    }

    @Override
    protected void initShaders() throws GLESException {
        // super.initShaders runs first, then every filter in turn. When this returns, the xproll
        // program is current, and positionLocation, texCoordLocation and the texUnit2 to texUnit4
        // slots hold xproll's locations. The texUnit5 and texUnit6 slots keep brannan's, the last
        // init to write them.
        super.initShaders();
        initInkwell();
        initHudson();
        initEarlybird();
        initHefe();
        initSutro();
        initBrannan();
        initValencia();
        initNashville();
        initLomo();
        initXproll();
    }

    /**
     * Hudson uses three samplers, texUnit2 to texUnit4, matching the three images listed for it in
     * getTextureSlots.
     */
    private void initHudson() throws GLESException {
        if (hudsonProgram == 0) {
            hudsonProgram = createProgram("gl/filter/hudson/vertex_shader.glsl", "gl/filter/hudson/fragment_shader.glsl");
        }

        positionLocation = GLES20.glGetAttribLocation(hudsonProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(hudsonProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(hudsonProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(hudsonProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(hudsonProgram, "inputImageTexture4");
        GLES20.glUseProgram(hudsonProgram);
    }

    /**
     * Inkwell needs a single extra sampler, so only the texUnit2 slot is rewritten; higher slots
     * keep what earlier inits stored.
     */
    private void initInkwell() throws GLESException {
        if (inkwellProgram == 0) {
            inkwellProgram = createProgram("gl/filter/inkwell/vertex_shader.glsl", "gl/filter/inkwell/fragment_shader.glsl");
        }

        positionLocation = GLES20.glGetAttribLocation(inkwellProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(inkwellProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(inkwellProgram, "inputImageTexture2");
        GLES20.glUseProgram(inkwellProgram);
    }

    /**
     * Earlybird, Hefe, Sutro and Brannan each query five extra samplers, texUnit2 to texUnit6.
     */
    private void initEarlybird() throws GLESException {
        if (earlybirdProgram == 0) {
            earlybirdProgram = createProgram("gl/filter/earlybird/vertex_shader.glsl", "gl/filter/earlybird/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(earlybirdProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(earlybirdProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(earlybirdProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(earlybirdProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(earlybirdProgram, "inputImageTexture4");
        textureUniforms[texUnit5] = GLES20.glGetUniformLocation(earlybirdProgram, "inputImageTexture5");
        textureUniforms[texUnit6] = GLES20.glGetUniformLocation(earlybirdProgram, "inputImageTexture6");
        GLES20.glUseProgram(earlybirdProgram);
    }

    private void initHefe() throws GLESException {
        if (hefeProgram == 0) {
            hefeProgram = createProgram("gl/filter/hefe/vertex_shader.glsl", "gl/filter/hefe/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(hefeProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(hefeProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(hefeProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(hefeProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(hefeProgram, "inputImageTexture4");
        textureUniforms[texUnit5] = GLES20.glGetUniformLocation(hefeProgram, "inputImageTexture5");
        textureUniforms[texUnit6] = GLES20.glGetUniformLocation(hefeProgram, "inputImageTexture6");
        GLES20.glUseProgram(hefeProgram);
    }

    private void initSutro() throws GLESException {
        if (sutroProgram == 0) {
            sutroProgram = createProgram("gl/filter/sutro/vertex_shader.glsl", "gl/filter/sutro/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(sutroProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(sutroProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(sutroProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(sutroProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(sutroProgram, "inputImageTexture4");
        textureUniforms[texUnit5] = GLES20.glGetUniformLocation(sutroProgram, "inputImageTexture5");
        textureUniforms[texUnit6] = GLES20.glGetUniformLocation(sutroProgram, "inputImageTexture6");
        GLES20.glUseProgram(sutroProgram);
    }

    private void initBrannan() throws GLESException {
        if (brannanProgram == 0) {
            brannanProgram = createProgram("gl/filter/brannan/vertex_shader.glsl", "gl/filter/brannan/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(brannanProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(brannanProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(brannanProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(brannanProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(brannanProgram, "inputImageTexture4");
        textureUniforms[texUnit5] = GLES20.glGetUniformLocation(brannanProgram, "inputImageTexture5");
        textureUniforms[texUnit6] = GLES20.glGetUniformLocation(brannanProgram, "inputImageTexture6");
        GLES20.glUseProgram(brannanProgram);
    }

    /**
     * Valencia, Nashville, Lomo and Xproll each query three samplers, texUnit2 to texUnit4.
     */
    private void initValencia() throws GLESException {
        if (valenciaProgram == 0) {
            valenciaProgram = createProgram("gl/filter/valencia/vertex_shader.glsl", "gl/filter/valencia/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(valenciaProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(valenciaProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(valenciaProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(valenciaProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(valenciaProgram, "inputImageTexture4");
        GLES20.glUseProgram(valenciaProgram);
    }

    private void initNashville() throws GLESException {
        if (nashvilleProgram == 0) {
            nashvilleProgram = createProgram("gl/filter/nashville/vertex_shader.glsl", "gl/filter/nashville/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(nashvilleProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(nashvilleProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(nashvilleProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(nashvilleProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(nashvilleProgram, "inputImageTexture4");
        GLES20.glUseProgram(nashvilleProgram);
    }

    private void initLomo() throws GLESException {
        if (lomoProgram == 0) {
            lomoProgram = createProgram("gl/filter/lomo/vertex_shader.glsl", "gl/filter/lomo/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(lomoProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(lomoProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(lomoProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(lomoProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(lomoProgram, "inputImageTexture4");
        GLES20.glUseProgram(lomoProgram);
    }

    private void initXproll() throws GLESException {
        if (xprollProgram == 0) {
            xprollProgram = createProgram("gl/filter/xproll/vertex_shader.glsl", "gl/filter/xproll/fragment_shader.glsl");
        }
        positionLocation = GLES20.glGetAttribLocation(xprollProgram, "position");
        texCoordLocation = GLES20.glGetAttribLocation(xprollProgram, "inputTextureCoordinate");

        textureUniforms[texUnit2] = GLES20.glGetUniformLocation(xprollProgram, "inputImageTexture2");
        textureUniforms[texUnit3] = GLES20.glGetUniformLocation(xprollProgram, "inputImageTexture3");
        textureUniforms[texUnit4] = GLES20.glGetUniformLocation(xprollProgram, "inputImageTexture4");
        GLES20.glUseProgram(xprollProgram);
    }


    /**
     * Maps each filter to the images its shader samples, in the order they get texture indexes 1,
     * 2, 3 and so on in drawFilter. Ids with no entry get null.
     */
    private List<TextureSlot> getTextureSlots(RenderConst.FILTER_ID filterId) {
        if (filterTextures == null) {
            filterTextures = new HashMap<>();
            List<TextureSlot> list = new ArrayList<>();
            // vignette_map.png appears in four lists; since loadBitmap caches by asset name, those
            // filters share one decoded bitmap while it stays cached.
            list.add(new TextureSlot(texUnit2, "inkwell_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Inkwell, list);

            List<TextureSlot> hudson = new ArrayList<>();
            hudson.add(new TextureSlot(texUnit2, "hudson_background.jpg"));
            hudson.add(new TextureSlot(texUnit3, "overlay_map.png"));
            hudson.add(new TextureSlot(texUnit4, "hudson_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Hudson, hudson);

            List<TextureSlot> earlybird = new ArrayList<>();
            earlybird.add(new TextureSlot(texUnit2, "earlybird_curves.png"));
            earlybird.add(new TextureSlot(texUnit3, "earlybird_overlay_map.png"));
            earlybird.add(new TextureSlot(texUnit4, "vignette_map.png"));
            earlybird.add(new TextureSlot(texUnit5, "earlybird_blowout.png"));
            earlybird.add(new TextureSlot(texUnit6, "earlybird_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Earlybird, earlybird);

            List<TextureSlot> hefe = new ArrayList<>();
            hefe.add(new TextureSlot(texUnit2, "edge_burn.jpg"));
            hefe.add(new TextureSlot(texUnit3, "hefe_map.png"));
            hefe.add(new TextureSlot(texUnit4, "hefe_gradient_map.png"));
            hefe.add(new TextureSlot(texUnit5, "hefe_soft_light.png"));
            hefe.add(new TextureSlot(texUnit6, "hefe_metal.jpg"));
            filterTextures.put(RenderConst.FILTER_ID.Hefe, hefe);

            List<TextureSlot> sutro = new ArrayList<>();
            sutro.add(new TextureSlot(texUnit2, "vignette_map.png"));
            sutro.add(new TextureSlot(texUnit3, "sutro_metal.jpg"));
            sutro.add(new TextureSlot(texUnit4, "soft_light.png"));
            sutro.add(new TextureSlot(texUnit5, "sutro_edge_burn.jpg"));
            sutro.add(new TextureSlot(texUnit6, "sutro_curves.png"));
            filterTextures.put(RenderConst.FILTER_ID.Sutro, sutro);

            List<TextureSlot> brannan = new ArrayList<>();
            brannan.add(new TextureSlot(texUnit2, "brannan_process.png"));
            brannan.add(new TextureSlot(texUnit3, "brannan_blowout.png"));
            brannan.add(new TextureSlot(texUnit4, "brannan_contrast.png"));
            brannan.add(new TextureSlot(texUnit5, "brannan_luma.png"));
            brannan.add(new TextureSlot(texUnit6, "brannan_screen.png"));
            filterTextures.put(RenderConst.FILTER_ID.Brannan, brannan);

            List<TextureSlot> valencia = new ArrayList<>();
            valencia.add(new TextureSlot(texUnit2, "valencia_map.png"));
            valencia.add(new TextureSlot(texUnit3, "valencia_gradient_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Valencia, valencia);

            List<TextureSlot> nashville = new ArrayList<>();
            nashville.add(new TextureSlot(texUnit2, "nashville_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.NashVille, nashville);

            List<TextureSlot> lomo = new ArrayList<>();
            lomo.add(new TextureSlot(texUnit2, "lomo_map.png"));
            lomo.add(new TextureSlot(texUnit3, "vignette_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Lomo, lomo);

            List<TextureSlot> xproll = new ArrayList<>();
            xproll.add(new TextureSlot(texUnit2, "xpro_map.png"));
            xproll.add(new TextureSlot(texUnit3, "vignette_map.png"));
            filterTextures.put(RenderConst.FILTER_ID.Xproll, xproll);
        }
        // Lookup only; the map is never modified after being built.
        return filterTextures.get(filterId);
    }

    /**
     * bitmapOrTexture and sourceType go to uploadBitmap and to bindTextureUnit for texture index
     * 0. When mtx is not null, it replaces vertexBuffer as the position data. filterId must be one
     * of the ten ids listed in getTextureSlots, since the returned list is read directly.
     */
    protected void drawFilter(Object bitmapOrTexture,
                              int sourceType, float[] mtx, RenderConst.FILTER_ID filterId, boolean isNew) throws GLESException {
        // Converted on every call when mtx is given; with null, the shared vertexBuffer is used as
        // is.
        FloatBuffer PBuffer = mtx != null ? toFloatBuffer(mtx) : vertexBuffer;

        // The init must run before any binding below: it makes the filter's program current and
        // refreshes the shared locations and textureUniforms slots that the rest of this method
        // uses.
        switch (filterId) {
            case Inkwell:
                initInkwell();
                break;
            case Hudson:
                initHudson();
                break;
            case Earlybird:
                initEarlybird();
                break;
            case Hefe:
                initHefe();
                break;
            case Sutro:
                initSutro();
                break;
            case Brannan:
                initBrannan();
                break;
            case Valencia:
                initValencia();
                break;
            case NashVille:
                initNashville();
                break;
            case Lomo:
                initLomo();
                break;
            case Xproll:
                initXproll();
                break;
            default:
                break;
        }
        // The source image takes index 0, so lookup images start at index 1.
        bindTextureUnit(sourceType, 0);
        uploadBitmap(bitmapOrTexture, isNew);


        // Example: Hudson's three slots are bound with indexes 1, 2 and 3 and filled from
        // hudson_background.jpg, overlay_map.png and hudson_map.png, in list order.
        List<TextureSlot> slots = getTextureSlots(filterId);
        for (int i = 0, count = slots.size(); i < count; i++) {
            TextureSlot slot = slots.get(i);
            int index = i + 1;
            bindTextureUnit(slot.unit, index);
            // loadBitmap uploads to whatever texture the previous line bound, so the bind must
            // stay directly before it.
            loadBitmap(slot.assetName);
        }

        //将坐标分量位置和纹理组件关联起来
        bindVertexAttrib3(positionLocation, PBuffer);
        // Texture coordinates always come from texCoordBuffer, even when mtx replaces the
        // positions.
        bindVertexAttrib2(texCoordLocation, texCoordBuffer);

        // 绘制添加滤镜效果之后的纹理
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Gets the named image from the cache, or reads gl/filter/<name> from assets, then uploads it
     * as level 0 of the bound 2D texture. If the asset cannot be read, nothing is cached or
     * uploaded.
     */
    private void loadBitmap(String imageName) {
        Bitmap bitmap;
        // A hit does not move the entry: the LinkedHashMap keeps insertion order, so eviction
        // drops the earliest-inserted image even if it was just used.
        if (getBitmapCache().containsKey(imageName)) {
            bitmap = getBitmapCache().get(imageName);
        } else {
            bitmap = ShaderLoader.loadAssetBitmap(context, "gl/filter/" + imageName);
            if (bitmap == null) {
                return;
            }
            getBitmapCache().put(imageName, bitmap);

            // keep at most five bitmaps, dropping the oldest one
            if (getBitmapCache().size() > 5) {
                // Example: after the five Earlybird images are cached, drawing Hefe inserts
                // edge_burn.jpg as the sixth entry, so earlybird_curves.png, the first inserted,
                // is recycled and removed. The entry just added is last in order and is never the
                // one evicted.
                String firstKey = getBitmapCache().keySet().iterator().next();
                Bitmap first = getBitmapCache().get(firstKey);

                // A recycled Bitmap cannot be uploaded again, but since the entry is also removed,
                // a later request for this name reloads it from assets.
                first.recycle();
                getBitmapCache().remove(firstKey);
            }
        }
        // 绑定图片
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Pairs the index used for textureUniforms with the asset image loaded there; as an inner
     * class, each instance holds a reference to the renderer that created it.
     */
    public class TextureSlot {
        public String assetName;
        public int unit;

        public TextureSlot(int unit, String assetName) {
            this.unit = unit;
            this.assetName = assetName;
        }
    }

}
