/*
 * Shared render settings and constants: a debug switch, a default grid size, canvas sizes as Rects
 * anchored at the origin, full-screen quad and texture coordinate arrays, and enums for crop,
 * render, section, filter, fusion and text types. The static fields that are not final can be
 * changed at run time, and every user sees the change.
 */
package com.galmelix.zhang.gles20.consts;

import android.graphics.Rect;

public class RenderConst {

    public static boolean debugEnabled = true;


    public static int defaultRows = 2;
    public static int defaultCols = 2;

    public static String defaultName;

    /**
     * The canvas that SectionDataBean.init passes to TextureUtils.resize. sizeLandscapeAlt has the
     * same 1704 by 960 size but is a separate object.
     */
    public static final Rect sizeLandscape = new Rect(0, 0, 1704, 960);
    public static final Rect sizeThumb = new Rect(0, 0, 480, 480);//封面尺寸

    public static final Rect sizeSquare = new Rect(0, 0, 1704, 1704);
    public static final Rect sizeLandscapeAlt = new Rect(0, 0, 1704, 960);

    public static final Rect sizePortrait = new Rect(0, 0, 960, 1704);

    public static final Rect sizeLandscape43 = new Rect(0, 0, 1704, 1280);
    public static final Rect sizePortrait43 = new Rect(0, 0, 1280, 1704);

    public static final Rect sizeSmallPortrait = new Rect(0, 0, 426, 480);
    public static final Rect sizeSmallLandscape = new Rect(0, 0, 480, 426);
    public static final Rect sizeSmallTall = new Rect(0, 0, 426, 640);
    public static final Rect sizeSmallWide = new Rect(0, 0, 640, 426);

    /**
     * Four xyz vertices covering clip space from -1 to 1, in the order top-left, bottom-left,
     * top-right, bottom-right. RectTextureBean copies this array before using it.
     */
    public static final float[] quadVertices = {
            -1.0f,1.0f,0.0f,
            -1.0f,-1.0f,0.0f,
            1.0f,1.0f,0.0f,
            1.0f,-1.0f,0.0f
    };

    /**
     * Same vertex order as quadVertices with every coordinate doubled, so it reaches to ±2.
     */
    public static final float[] quadVerticesLarge = {
            -2.0f,2.0f,0.0f,
            -2.0f,-2.0f,0.0f,
            2.0f,2.0f,0.0f,
            2.0f,-2.0f,0.0f
    };

    /**
     * Pairs with quadVertices vertex by vertex, so top-left maps to (0,0) and bottom-left maps to
     * (0,1).
     */
    public static final float[] texCoords = {
            0.0f,0.0f,
            0.0f,1.0f,
            1.0f,0.0f,
            1.0f,1.0f,
    };

    /**
     * texCoords with v swapped at each vertex, which flips the image vertically.
     */
    public static final float[] texCoordsFlipped = {
            0.0f,1.0f,
            0.0f,0.0f,
            1.0f,1.0f,
            1.0f,0.0f,
    };


    //类型定义
    public enum CROP_TYPE{
        squre,//1:1
        rect169,//16:9横
        rect916,//9:16竖
        rect43,//4:3横
        rect34,//3:4竖
        rect89,//8:9竖
        rect98,//9:8横
        rect23,//2:3竖
        rect32,//3:2横
        none//原图
    }

    public enum RENDER_TYPE{
        colorful,//多彩模式
        stunning//炫酷模式
    }

    public enum SECTION_TYPE{
        cover,
        frame,
        normal,
        text
    }

    public enum FILTER_ID {
        Origin,//原图
        Hudson,//暗角
        Earlybird,//晨曦
        Hefe,//日系
        Sutro,//LOMO
        Brannan,//古旧
        Valencia,//西柚
        NashVille,//怀旧
        Lomo,//Lomo
        Inkwell,//黑白
        Xproll//复古
    }

    public enum FusionType{
        alpha,
        add,
        screen,
        multiply,
        overlay,
        resizeAlpha,
        resizeAlphaBlur
    }

    public enum TextType{
        fullscreen,//自适应
        partscreen,//自定义
        normal,
        videonew
    }

}
