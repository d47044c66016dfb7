/*
 * Builds the renderer's layer description for a shoot preview from a SlideShootCache. convert
 * makes one texture per recorded video, placed by that video's vertex array, and gives every
 * texture the cache's single filter. When a logo is requested, it also adds a logo movie layer.
 * That layer gets an "@"-prefixed caption only when the cache's user name has text. The caption's
 * styling comes from the constant fields of the INS singleton, which setLogoText reads to lay out
 * the text and its scale-in frames.
 */
package cn.galvivo.modules.studio.util.render.preview.shoot;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

import cn.galvivo.bean.ShootVideo;
import cn.galvivo.cache.SlideShootCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.util.EmptyCheckUtil;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.StateFlags;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.bean.rect.RectTextureBean;

import java.util.ArrayList;
import java.util.List;

public enum ShootAdapter {
    INS;

    private int textSize = 22;
    private int textColor = Color.parseColor("#ffffff");
    private int shadowColor = Color.parseColor("#90000000");
    private int textDx = 100;
    private int textDy = 19;
    private int scaleFrame = 15;

    public RectLayerBean convert(SlideShootCache cache, boolean hasLogo) {
        RectLayerBean rectLayerBean = new RectLayerBean();
        List<ShootVideo> shootVideos = cache.getShootVideoList();
        List<RectTextureBean> textures = new ArrayList<>();
        for (int i = 0; i < shootVideos.size(); i++) {
            ShootVideo item = shootVideos.get(i);
            RectTextureBean texture = new RectTextureBean();
            texture.setName(item.getOrigPath());
            // The vertex array must hold at least eight floats, read as four x,y pairs (0,1),
            // (2,3), (4,5), (6,7), passed to CropParams2 in the same corner order that setLogoText
            // uses for its frames.
            float[] vertex = item.getVertex();
            CropParams2 corners = new CropParams2(new PointF(vertex[0], vertex[1])
                    , new PointF(vertex[2], vertex[3])
                    , new PointF(vertex[4], vertex[5])
                    , new PointF(vertex[6], vertex[7]));
            texture.setRegion(cache.getRenderSize(), corners);
            texture.setFrameCount(item.getFrameCount());
            texture.setStart(item.getStart());
            // The cache-wide filter is converted again for each texture, so all textures carry the
            // same filter id.
            texture.setFilterId(RenderAdapter.INS.convert(cache.getGpuFilter()));
            // The tag keeps the source ShootVideo reachable from its texture.
            texture.setTag(item);
            textures.add(texture);
        }
        rectLayerBean.setTextures(textures);
        if (hasLogo) {
            LayerInfo layer = new LayerInfo();
            layer.setWidth(0);
            layer.setHeight(Integer.MAX_VALUE);
            layer.setName(AppConfig.rootDir + "inner/shoot_logo.mov");
            layer.setRegion(cache.getRenderSize());
            // The logo occupies a fixed 104 by 65 quad anchored at the origin of the render
            // region.
            layer.setQuad(new CropParams2(new PointF(0, 0)
                    , new PointF(0, 65)
                    , new PointF(104, 0)
                    , new PointF(104, 65)));
            // With an empty user name the logo layer is still added, just without any text style
            // or frames.
            if (EmptyCheckUtil.hasText(cache.getUserName())) {
                setLogoText(layer, "@" + cache.getUserName());
            }
            rectLayerBean.setLayer(layer);
        }
        return rectLayerBean;
    }

    private void setLogoText(LayerInfo layer, String userName) {
        TextStyle2 style = new TextStyle2();
        style.setText(userName);
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        // The caption width is the measured text width, plus spacingScale for each gap including
        // both ends, plus one per character, plus one, then rounded up. For "@ab" measured at 30.0
        // with a spacing scale of 0 this gives 30 + 0 + 3 + 1 = 34.
        style.setMarginLeft((int) Math.ceil(paint.measureText(style.getText())
                + (style.getText().length() + 1) * style.getSpacingScale() + style.getText().length()
                + 1.0F));
        // The caption box height is taken as the text size itself, 22.
        style.setMarginTop(textSize);
        style.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        style.setBold(true);
        style.setTextSize(textSize);
        style.setTextColor(textColor);
        style.setTypeface(RenderAdapter.INS.getFont("resources/express_font/fzhejt.ttf"));
        StateFlags effect = new StateFlags();
        effect.setEnabled(true);
        effect.setLocked(true);
        effect.setIndex(shadowColor);
        style.setEffect(effect);
        layer.setStyle(style);
        // Quads growing from the text centre, one per frame of the scale-in animation
        List<CropParams2> frame = new ArrayList<>();
        // The centre sits at the text offset plus half the caption box. For a box of 34 by 22 this
        // is (100 + 17, 19 + 11) = (117, 30).
        PointF center = new PointF(textDx + style.getMarginLeft() / 2, textDy + style.getMarginTop() / 2);
        // Frame i is the box shrunk around the centre by i/15 of its half-size. Frame 0 is
        // therefore a single point, and frame 14 stops one step short of the full box. With
        // half-sizes 17 and 11, frame 14 spans x 117 ± 15.87 and y 30 ± 10.27.
        for (int i = 0; i < scaleFrame; i++) {
            float dx = (style.getMarginLeft() / 2f) / scaleFrame;
            float dy = (style.getMarginTop() / 2f) / scaleFrame;
            float top = center.y - dy * i;
            float left = center.x - dx * i;
            float bot = center.y + dy * i;
            float right = center.x + dx * i;
            frame.add(new CropParams2(
                    new PointF(left, top),
                    new PointF(left, bot),
                    new PointF(right, top),
                    new PointF(right, bot)
            ));
        }
        layer.setFrames(frame);
    }
}
