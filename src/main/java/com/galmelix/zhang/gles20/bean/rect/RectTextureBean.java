/*
 * One named rectangular region of a FrameData frame, with its start frame in the source video and
 * a vertex array built lazily from the region.
 */
package com.galmelix.zhang.gles20.bean.rect;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.shader.FrameSection;
import com.galmelix.zhang.gles20.utils.ArrayUtils;
import com.galmelix.zhang.gles20.utils.TextureUtils;
import com.galmelix.zhang.gles20.videodecode.FrameData;

public class RectTextureBean extends FrameSection<FrameData> {

    private String name;

    private Rect rect;

    private CropParams2 transform;

    private float[] matrix;

    //在源视频中的起始帧
    private int start;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(Rect rect,CropParams2 cropParams){
        this.rect = rect;
        this.transform = cropParams;
    }

    /**
     * Built on the first call and then cached. With a transform it comes from
     * TextureUtils.resize(rect, transform); otherwise it is a private copy of quadVertices, so
     * edits never touch the shared constant. A setRegion call made after the first call leaves the
     * cached array as it was.
     */
    public float[] getMatrix(){
        if(matrix == null){
            if(transform != null){
                matrix = TextureUtils.INS.resize(rect,transform);
            }else{
                matrix = ArrayUtils.INS.copy(RenderConst.quadVertices);
            }
        }
        return matrix;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
