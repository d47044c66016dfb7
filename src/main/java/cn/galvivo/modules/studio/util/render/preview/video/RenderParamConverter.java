/*
 * Converts film-template beans (alignment codes, scenarios, corner positions, shadows) into the
 * parameter objects the GLES renderer takes for preview and preview composition. Each method is a
 * standalone mapping, and only applyScenario writes into a bean it is given.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.Shadow;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.ThumbnailBounds;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览和预览合成参数转换
 */
public class RenderParamConverter {
    /**
     * Rect arguments are left, top, right, bottom, so this area spans 1300 by 158 pixels.
     */
    protected Rect defaultArea = new Rect(200, 800, 1500, 958);

    /**
     * Compares the code with enum ordinals, so an unmatched code keeps the CENTER default. The
     * Integer is unboxed for each comparison, so null throws NullPointerException.
     */
    protected Paint.Align toAlign(Integer WrittingAlign){
        Paint.Align align=Paint.Align.CENTER;
        if (WrittingAlign == TemplateConst.WrittingAlign.left.ordinal()) {
            align = Paint.Align.LEFT;
        } else if (WrittingAlign == TemplateConst.WrittingAlign.center.ordinal()) {
            align = Paint.Align.CENTER;
        } else if (WrittingAlign == TemplateConst.WrittingAlign.right.ordinal()) {
            align = Paint.Align.RIGHT;
        }
        return align;
    }


    /**
     * The filter is derived from the scenario's GPU filter, and the scenario itself is also
     * kept on the bean.
     */
    protected void applyScenario(Scenario s, SectionDataBean b) {
        //设置风格
        b.setFilterId(RenderAdapter.INS.convert(s.getGpuFilter()));
        b.setScenario(s);
    }

    /**
     * Maps each position, in order, to a quad; an empty list gives an empty list.
     */
    public static List<CropParams2> toQuads(List<Position> positions) {
        List<CropParams2>quads=new ArrayList<>();
        for (Position p : positions) {
            quads.add(toQuad(p));
        }
        return quads;
    }

    /**
     * Corners are passed in top-left, bottom-left, top-right, bottom-right order, and
     * toAlternateQuad uses the same order.
     */
    public static CropParams2 toQuad(Position p) {
        CropParams2 clip = new CropParams2(
                new PointF(p.getTopLeftX().floatValue(), p.getTopLeftY().floatValue()),
                new PointF(p.getBottomLeftX().floatValue(), p.getBottomLeftY().floatValue()),
                new PointF(p.getTopRightX().floatValue(), p.getTopRightY().floatValue()),
                new PointF(p.getBottomRightX().floatValue(), p.getBottomRightY().floatValue())
        );
        return clip;
    }

    /**
     * 生成剪辑矩形
     */
    protected CropParams2 toAlternateQuad(Position p) {
        // Only the top-left and bottom-right corners are read, which gives an axis-aligned
        // rectangle: top-left (10,20) and bottom-right (110,220) yield (10,20), (10,220),
        // (110,20), (110,220).
        CropParams2 clip = new CropParams2(
                new PointF(p.getTopLeftX().floatValue(), p.getTopLeftY().floatValue()),
                new PointF(p.getTopLeftX().floatValue(), p.getBottomRightY().floatValue()),
                new PointF(p.getBottomRightX().floatValue(), p.getTopLeftY().floatValue()),
                new PointF(p.getBottomRightX().floatValue(), p.getBottomRightY().floatValue())
        );
        return clip;
    }



    /***
     * 转换阴影
     */
    protected ThumbnailBounds toShadow(Shadow shadow) {
        // The four bounds fields carry the shadow: left holds the parsed colour int, top dx, right
        // dy, bottom radio. Color.parseColor throws IllegalArgumentException on a colour string it
        // cannot parse.
        ThumbnailBounds t = new ThumbnailBounds();
        t.setLeft(Color.parseColor(shadow.getColor()));//阴影颜色
        t.setTop(shadow.getDx());
        t.setRight(shadow.getDy());
        t.setBottom(shadow.getRadio());
        return t;
    }
}
