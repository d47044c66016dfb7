/*
 * Holds a video path and the clips it serves. A muted VideoController is created when decoding
 * starts on the list's first clip, and release stops it.
 */
package com.galmelix.zhang.gles20.bean.section;

import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

public class ClipDecoder {

    private String path;

    private VideoController decoder;

    public List<SectionDataBean> clips;

    public void setPath(String path){
        this.path = path;
    }

    public void startDecoding(SectionDataBean clip){
        // The clip is compared by reference, so only the exact object at index 0 creates a
        // decoder; an empty clip list or path skips creation.
        if(CollectionUtil.isNotEmpty(clips) && CollectionUtil.isNotEmpty(path) && clips.get(0) == clip){//首个开始解码
            decoder = new VideoController(path);
            decoder.setMuted(true);
        }
    }

    public void release(){
        if(decoder != null){
            decoder.stop();
        }
    }
}
