package com.galmelix.zhang.gles20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.PointF;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.text.TextRegion;
import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.transition.TransitionFrame;
import com.galmelix.zhang.gles20.utils.CropUtils;
import com.galmelix.zhang.gles20.utils.PositionUtils;
import com.galmelix.zhang.gles20.utils.TextureUtils;

import cn.galvivo.modules.studio.util.geometry.Rect2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine's geometry: canvas quads become clip-space vertices, per-frame position lists hold
 * their last quad, transitions move frames by their quads, and text boxes are laid out on the
 * thumbnail canvas; a mirrored rectangle quad keeps its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineGeometryTest {

    private static CropParams2 quad(float left, float top, float right, float bottom) {
        return new CropParams2(new PointF(left, top), new PointF(left, bottom),
                new PointF(right, top), new PointF(right, bottom));
    }

    @Test
    public void canvasQuadsMapToClipSpace() {
        Rect canvas = new Rect(0, 0, 200, 100);
        assertArrayEquals(RenderConst.quadVertices, TextureUtils.INS.resize(canvas, quad(0, 0, 200, 100)), 1e-6f);
        // the centre half of the canvas
        assertArrayEquals(new float[]{-0.5f, 0.5f, 0, -0.5f, -0.5f, 0, 0.5f, 0.5f, 0, 0.5f, -0.5f, 0},
                TextureUtils.INS.resize(canvas, quad(50, 25, 150, 75)), 1e-6f);
        // the top-left quarter
        assertArrayEquals(new float[]{-1, 1, 0, -1, 0, 0, 0, 1, 0, 0, 0, 0},
                TextureUtils.INS.resize(canvas, quad(0, 0, 100, 50)), 1e-6f);
    }

    @Test
    public void positionListsHoldTheirLastQuad() {
        CropParams2 first = quad(0, 0, 10, 10);
        CropParams2 last = quad(0, 0, 20, 20);
        List<CropParams2> positions = Arrays.asList(first, last);
        assertSame(first, PositionUtils.INS.get(positions, 0));
        assertSame(last, PositionUtils.INS.get(positions, 7));
        assertNull(PositionUtils.INS.get(Collections.<CropParams2>emptyList(), 0));

        LayerInfo layer = new LayerInfo();
        layer.setRegion(new Rect(0, 0, 20, 20));
        layer.setFrames(positions);
        assertArrayEquals(RenderConst.quadVertices, layer.getFrameVertices(5), 1e-6f);
        assertEquals(0f, layer.getFrameVertices(0)[6], 1e-6f);
    }

    @Test
    public void transitionFramesFollowTheTransitionQuads() {
        Transation slide = new Transation();
        // the outgoing picture slides one full width to the left over two frames
        slide.setInputs(Arrays.asList(quad(0, 0, 100, 100), quad(-50, 0, 50, 100), quad(-100, 0, 0, 100)));
        slide.setOutputs(Arrays.asList(quad(100, 0, 200, 100), quad(50, 0, 150, 100), quad(0, 0, 100, 100)));
        TransitionFrame frame = new TransitionFrame(new Rect(0, 0, 100, 100));

        frame.loadStartCoords(slide, 1);
        frame.loadEndCoords(slide, 1);
        assertEquals(-2f, frame.startCoords[0], 1e-6f);
        assertEquals(0f, frame.startCoords[6], 1e-6f);
        assertEquals(0f, frame.endCoords[0], 1e-6f);
        assertEquals(2f, frame.endCoords[6], 1e-6f);

        frame.loadEndCoords(slide, 2);
        assertArrayEquals(RenderConst.quadVertices, frame.endCoords, 1e-6f);
    }

    @Test
    public void textBoxesAreCentredOnTheThumbnail() {
        TextStyle2 style = new TextStyle2();
        style.setOffsetX(200);
        style.setOffsetY(40);
        TextRegion region = new TextRegion();

        // 480 wide: left at (480 - 200) / 2 = 140, top 5 px above the bounds' top
        region.layoutText(quad(0, 105, 480, 200), style);
        assertArrayEquals(TextureUtils.INS.resize(RenderConst.sizeThumb, quad(140, 100, 340, 140)),
                region.textVertices, 1e-6f);

        style.setBold(true);
        region.layoutText(quad(0, 105, 480, 200), style);
        assertArrayEquals(TextureUtils.INS.resize(RenderConst.sizeThumb, quad(140, 220, 340, 260)),
                region.textVertices, 1e-6f);
    }

    @Test
    public void aMirroredRectQuadSwapsLeftAndRight() {
        // the slots hold top-right, bottom-right, bottom-left, top-left; mirrored, they
        // hold top-left, bottom-left, bottom-right, top-right
        assertArrayEquals(new float[]{0, 100, 0, 0, 50, 0, 50, 100},
                new Rect2(0, 0, 50, 100).toQuad().mirrorHorizontal().toFloatArray(), 0f);
    }

    @Test
    public void cropRatiosPickTheirCanvas() {
        assertEquals(RenderConst.sizeSquare, CropUtils.toRect(RenderConst.CROP_TYPE.squre));
        assertEquals(RenderConst.sizePortrait43, CropUtils.toRect(RenderConst.CROP_TYPE.rect34));
        assertEquals(RenderConst.sizeSmallWide, CropUtils.toRect(RenderConst.CROP_TYPE.rect32));
        assertNull(CropUtils.toRect(RenderConst.CROP_TYPE.none));
    }
}
