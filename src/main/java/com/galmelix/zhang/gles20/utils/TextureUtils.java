/*
 * Scales a copy of the shared quad vertex array by four points within rect. Each point's distance
 * from the rect center, divided by the integer half width or height, multiplies the matching
 * vertex x or y, and every z is multiplied by 0. Example: with a rect 200 wide and aa.x 20, aax is
 * (100-20)/100 = 0.8.
 */
package com.galmelix.zhang.gles20.utils;

import android.graphics.PointF;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.consts.RenderConst;

public enum TextureUtils {
    INS;

    private float[] resize(Rect rect,PointF aa,PointF ab,PointF ba,PointF bb){
        float[] result = ArrayUtils.INS.copy(RenderConst.quadVertices);
        int x = rect.width()/2;
        int y = rect.height()/2;

        float aax = (x - aa.x)/x;
        float aay = (y - aa.y)/y;
        float abx = (x - ab.x)/x;
        float aby = (ab.y - y)/y;
        float bax = (ba.x - x)/x;
        float bay = (y - ba.y)/y;
        float bbx = (bb.x - x)/x;
        float bby = (bb.y - y)/y;

        float[] rate = new float[]{
                aax,aay,0,abx,aby,0,bax,bay,0,bbx,bby,0
        };

        for(int i = 0 ;i<result.length;i++){
            result[i] *= rate[i];
        }
        return result;
    }

    public float[] resize(Rect rect,CropParams2 params){
        return resize(rect,params.getAa(),params.getAb(),params.getBa(),params.getBb());
    }

}
