/*
 * Extends BitmapTextureRenderer with five more shader programs, loaded from the gl/screen, gl/add,
 * gl/multiply, gl/overlay and gl/alpha2 asset folders. Each init method creates its program once
 * and keeps that program's attribute locations in fields of its own. It then writes the sampler
 * uniform locations into the shared textureUniforms array, at indexes the subclass picks through
 * the three abstract unit methods, and makes the program current. Because those array slots and
 * the current program are shared, the program the slots describe is the one whose init ran most
 * recently.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.utils.GLESException;

public abstract class BlendRenderer extends BitmapTextureRenderer {

    public BlendRenderer(Context instance, Rect drawRect) {
        super(instance, drawRect);
    }


    // ---------------- 滤镜着色器

    protected int overlayPosLocation;
    /**
     * Attribute locations are refreshed on every init call; glGetAttribLocation gives -1 for a
     * name the linked program does not use as an active attribute.
     */
    protected int overlayTexCoordLocation;
    protected int overlayBTexCoordLocation;

    protected int screenPosLocation;
    protected int screenTexCoordLocation;
    protected int screenBTexCoordLocation;

    protected int addPosLocation;
    protected int addTexCoordLocation;
    protected int addBTexCoordLocation;

    protected int multiplyPosLocation;
    protected int multiplyTexCoordLocation;
    protected int multiplyBTexCoordLocation;

    protected int alpha2PosLocation;
    protected int alpha2TexCoordLocation;


    /**
     * 0 means not yet created: each init tests its field against 0, so a program is built on the
     * first call and reused on every later one.
     */
    protected int screenProgram = 0;
    protected int addProgram = 0;
    protected int multiplyProgram = 0;
    protected int overlayProgram = 0;
    protected int alpha2Program = 0;


    @Override
    protected void initShaders() throws GLESException {
        // Runs in this order, so when it returns the alpha2 program is current. Assuming the three
        // units are distinct, the front and front-mask slots hold alpha2's locations and the
        // background slot holds the screen program's.
        super.initShaders();
        initAdd();
        initMultiply();
        initOverlay();
        initScreen();
        initAlpha2();
    }

    /**
     * Compiles once, then re-queries locations and overwrites the shared textureUniforms slots on
     * every call. Run the init for the blend about to be drawn so the slots belong to its program.
     */
    protected void initScreen() throws GLESException {
        if (screenProgram == 0) {
            screenProgram = createProgram("gl/screen/vertex_shader.glsl", "gl/screen/fragment_shader.glsl");
        }

        screenPosLocation = GLES20.glGetAttribLocation(screenProgram, "aPosition");
        screenTexCoordLocation = GLES20.glGetAttribLocation(screenProgram, "aTextureCoord");
        screenBTexCoordLocation = GLES20.glGetAttribLocation(screenProgram, "bTextureCoord");

        textureUniforms[bgTextureUnit()] = GLES20.glGetUniformLocation(screenProgram, "bgTexture");
        textureUniforms[frontTextureUnit()] = GLES20.glGetUniformLocation(screenProgram, "frontTexture");
        GLES20.glUseProgram(screenProgram);
    }

    /**
     * Follows initScreen's steps for the add program; it rewrites the same two textureUniforms
     * slots, so it replaces whatever initScreen stored there.
     */
    protected void initAdd() throws GLESException {
        if (addProgram == 0) {
            addProgram = createProgram("gl/add/vertex_shader.glsl", "gl/add/fragment_shader.glsl");
        }


        addPosLocation = GLES20.glGetAttribLocation(addProgram, "aPosition");
        addTexCoordLocation = GLES20.glGetAttribLocation(addProgram, "aTextureCoord");
        addBTexCoordLocation = GLES20.glGetAttribLocation(addProgram, "bTextureCoord");

        textureUniforms[bgTextureUnit()] = GLES20.glGetUniformLocation(addProgram, "bgTexture");
        textureUniforms[frontTextureUnit()] = GLES20.glGetUniformLocation(addProgram, "frontTexture");

        GLES20.glUseProgram(addProgram);
    }

    /**
     * After this runs, the background and front slots point into multiplyProgram.
     */
    protected void initMultiply() throws GLESException {
        if (multiplyProgram == 0) {
            multiplyProgram = createProgram("gl/multiply/vertex_shader.glsl", "gl/multiply/fragment_shader.glsl");
        }


        multiplyPosLocation = GLES20.glGetAttribLocation(multiplyProgram, "aPosition");
        multiplyTexCoordLocation = GLES20.glGetAttribLocation(multiplyProgram, "aTextureCoord");
        multiplyBTexCoordLocation = GLES20.glGetAttribLocation(multiplyProgram, "bTextureCoord");

        textureUniforms[bgTextureUnit()] = GLES20.glGetUniformLocation(multiplyProgram, "bgTexture");
        textureUniforms[frontTextureUnit()] = GLES20.glGetUniformLocation(multiplyProgram, "frontTexture");

        GLES20.glUseProgram(multiplyProgram);
    }

    protected void initOverlay() throws GLESException {
        if (overlayProgram == 0) {
            overlayProgram = createProgram("gl/overlay/vertex_shader.glsl", "gl/overlay/fragment_shader.glsl");
        }


        overlayPosLocation = GLES20.glGetAttribLocation(overlayProgram, "aPosition");
        overlayTexCoordLocation = GLES20.glGetAttribLocation(overlayProgram, "aTextureCoord");
        overlayBTexCoordLocation = GLES20.glGetAttribLocation(overlayProgram, "bTextureCoord");

        textureUniforms[bgTextureUnit()] = GLES20.glGetUniformLocation(overlayProgram, "bgTexture");
        textureUniforms[frontTextureUnit()] = GLES20.glGetUniformLocation(overlayProgram, "frontTexture");

        GLES20.glUseProgram(overlayProgram);
    }

    /**
     * Unlike the other four, this program has no bTextureCoord attribute and no background
     * sampler: it fills the front and front-mask slots and leaves the background slot with
     * whatever it last held.
     */
    protected void initAlpha2() throws GLESException {
        if (alpha2Program == 0) {
            alpha2Program = createProgram("gl/alpha2/vertex_shader.glsl", "gl/alpha2/fragment_shader.glsl");
        }
        alpha2PosLocation = GLES20.glGetAttribLocation(alpha2Program, "aPosition");
        alpha2TexCoordLocation = GLES20.glGetAttribLocation(alpha2Program, "aTextureCoord");


        textureUniforms[frontTextureUnit()] = GLES20.glGetUniformLocation(alpha2Program, "frontTexture");
        textureUniforms[frontMaskTextureUnit()] = GLES20.glGetUniformLocation(alpha2Program, "frontMaskTexture");

        GLES20.glUseProgram(alpha2Program);
    }


    /**
     * These values index textureUniforms, so they must be within its length. If two are equal,
     * the later write in an init replaces the earlier one.
     */
    protected abstract int frontTextureUnit();

    /**
     * Read only by initAlpha2.
     */
    protected abstract int frontMaskTextureUnit();

    /**
     * Read by the screen, add, multiply and overlay inits, not by initAlpha2.
     */
    protected abstract int bgTextureUnit();
}
