/*
 * Frame item grouping a section's crop parameters, text styles and playback speed, typed by the
 * content class it carries.
 */
package com.galmelix.zhang.gles20.shader;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.parent.FrameContent;

import java.util.List;

public class FrameSection<Content extends FrameContent> extends FrameItem<Content> {
    /**
     * Crop parameter list, stored and returned by reference with no copy.
     */
    private List<CropParams> items;
    /**
     * Text style list, also kept and returned by reference.
     */
    private List<TextStyle2> extras;
    private float speed;

    public List<CropParams> getItems() {
        return items;
    }

    public void setItems(List<CropParams> items) {
        this.items = items;
    }

    public List<TextStyle2> getExtras() {
        return extras;
    }

    public void setExtras(List<TextStyle2> extras) {
        this.extras = extras;
    }

    /**
     * Playback speed of the section's label video; 0 shows a still frame.
     */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
