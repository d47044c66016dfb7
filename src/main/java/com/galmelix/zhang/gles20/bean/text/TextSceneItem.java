/*
 * Section type for a text scene that adds crop parameters, a text style, an enabled flag, a blank
 * flag and a background bitmap to what FrameSection already holds. Both flags start false and the
 * other fields start null, and the setters store values without checks or copies.
 */
package com.galmelix.zhang.gles20.bean.text;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.shader.FrameSection;

/**
 * 选中文字时的缩略图过渡
 */
public class TextSceneItem<Content extends FrameContent> extends FrameSection<Content>  {

    //当前内容占画布的尺寸（包括背景）
    private CropParams cropParams;
    //文字尺寸
    private TextStyle2 textStyle;

    private boolean enabled = false;
    //空白页，以纯黑背景代替内容
    private boolean blank = false;
    //背景图
    private Bitmap background;

    public TextStyle2 getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(TextStyle2 textStyle) {
        this.textStyle = textStyle;
    }

    public CropParams getCropParams() {
        return cropParams;
    }

    /**
     * Holds the CropParams reference itself, so edits made to it elsewhere change this item's
     * crop.
     */
    public void setCropParams(CropParams cropParams) {
        this.cropParams = cropParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isBlank() {
        return blank;
    }

    /**
     * Blank and background are independent: setting one does not clear or change the other.
     */
    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    public Bitmap getBackground() {
        return background;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }
}
