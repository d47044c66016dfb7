/*
 * Per-section state for a FrameLayout2 render: source and overlay crops, layer state, type enums,
 * text fields, playback flags and a texture coordinate matrix. Most members are plain accessors.
 * Several setters forward to another slot: setQuad writes the source, while setCrops,
 * setTextStyles and setTransation go to the inherited items, extras and transition. Only init
 * fills the matrix, which needs source set first, and the matrix stays null until then.
 */
package com.galmelix.zhang.gles20.bean.section;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.render.FrameLayout2;
import com.galmelix.zhang.gles20.shader.FrameSection;
import com.galmelix.zhang.gles20.utils.TextureUtils;

import java.util.ArrayList;
import java.util.List;

public class SectionDataBean extends FrameSection<FrameLayout2> {

    private CropParams2 source;//资源

    private CropParams2 overlay;//叠加元素

    public RenderConfig info;

    private CropParams layer;//图层状态

    private RenderConst.SECTION_TYPE sectionType;//效果类型

    private RenderConst.FusionType fusionType;//融合类型

    private RenderConst.TextType textType;//文本类型

    private String name;//名称

    public boolean reversed = false;//正反向

    public boolean locked = false;//是否锁定效果

    public int index2 = 0;//逻辑顺序

    /**
     * This is a boxed Boolean, so after setFlag(null) getFlag returns null, and a caller that
     * unboxes it would throw.
     */
    private Boolean flag = false;//是否已经打过标记

    private String title;

    private String subtitle;

    private String caption;

    private List<String> keywords;

    private List<String> tags;

    private boolean enabled = false;

    private boolean muted = false;

    /**
     * Stays null until init runs; getMatrix returns the field as it is and never computes it.
     */
    private float[] matrix;//纹理坐标矩阵

    private Object scenario;//模板场景
    private float startTime;//视频起始秒数
    private boolean completeImport = false;
    private boolean keepRatio = false;
    private Bitmap overlayBitmap;
    //标记完全准备好
    private boolean ready = false;

    public RenderConst.SECTION_TYPE getSectionType() {
        return sectionType;
    }

    public void setSectionType(RenderConst.SECTION_TYPE sectionType) {
        this.sectionType = sectionType;
    }

    public void setFusionType(RenderConst.FusionType fusionType) {
        this.fusionType = fusionType;
    }

    public RenderConst.TextType getTextType() {
        return textType;
    }

    public void setTextType(RenderConst.TextType textType) {
        this.textType = textType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CropParams getLayer() {
        return layer;
    }

    public void setLayer(CropParams layer) {
        this.layer = layer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Replaces the list with a new one holding only this keyword, so each call drops earlier
     * keywords; getKeywords returns null before the first call.
     */
    public void setKeywords(String keyword){
        keywords = new ArrayList<>();
        keywords.add(keyword);
    }

    /**
     * Each call replaces tags in the same way as setKeywords, leaving a one-element list.
     */
    public void setTags(String tag){
        tags = new ArrayList<>();
        tags.add(tag);
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getTags() {
        return tags;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public void setSource(CropParams2 source) {
        this.source = source;
    }

    public float[] getMatrix() {
        return matrix;
    }


    /**
     * 按默认画布尺寸计算纹理坐标矩阵，只计算一次
     */
    public void init(){
        // Later changes to source through setSource or setQuad do not refresh a matrix that
        // already exists. Set source before the first call, because it goes straight to resize
        // together with the 1704 by 960 sizeLandscape canvas.
        if(matrix == null){
            matrix = TextureUtils.INS.resize(RenderConst.sizeLandscape, source);
        }
    }

    /**
     * False until setReady changes it; nothing else in this class sets it.
     */
    public boolean getReady(){
        return ready;
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }

    public void setOverlay(CropParams2 overlay) {
        this.overlay = overlay;
    }

    public void setCrops(List<CropParams> crops) {
        // Forwarded to the inherited item storage; this class keeps no copy of its own.
        setItems(crops);
    }

    public void setTextStyles(List<TextStyle2> textStyles) {
        setExtras(textStyles);
    }

    public void setQuad(CropParams2 quad) {
        // setQuad and setSource write the same field, so whichever is called later wins.
        setSource(quad);
    }

    public void setTransation(Transation transation) {
        setTransition(transation);
    }

    public void setScenario(Object scenario) {
        this.scenario = scenario;
    }

    /**
     * The template scenario the section was built from.
     */
    public Object getData() {
        return scenario;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public boolean isCompleteImport() {
        return completeImport;
    }

    public void setCompleteImport(boolean completeImport) {
        this.completeImport = completeImport;
    }

    public boolean isKeepRatio() {
        return keepRatio;
    }

    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }
}
