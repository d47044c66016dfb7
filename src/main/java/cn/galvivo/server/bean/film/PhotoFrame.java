/*
 * Serializable description of one photo frame: front and back layers, a text area, a frame type,
 * photo references, video frames, a photo type and a crop type. All accessors read and write
 * fields directly with no defaults, so each list and Integer is null until set.
 */
package cn.galvivo.server.bean.film;

import java.io.Serializable;
import java.util.List;

/**
 * 拍立分帧信息
 */
public class PhotoFrame implements Serializable{

	private static final long serialVersionUID = 1922163948297555234L;
	
	private ConfFront front;
	
	private ConfBack back;
	
	private ConfText text;
	/**
	 * 文字,照片和类型
	 */
	private Integer frameType;
	/**
	 * 照片引用
	 */
	private List<PhotoReference> photoReferences;
	
	private List<VideoFrame> videoFrames;
	/**
	 * 照片类型 自定义和拍照
	 */
	private Integer photoType;
	/**
	 * 图片裁剪方式
	 */
	private Integer cropType;
	
	public ConfFront getFront() {
		return front;
	}

	public void setFront(ConfFront front) {
		this.front = front;
	}

	public ConfBack getBack() {
		return back;
	}

	public void setBack(ConfBack back) {
		this.back = back;
	}

	public ConfText getText() {
		return text;
	}

	public void setText(ConfText text) {
		this.text = text;
	}

	/**
	 * Returns null until set; unlike Pfconf.getFrameType, no default is filled in here.
	 */
	public Integer getFrameType() {
		return frameType;
	}

	public void setFrameType(Integer frameType) {
		this.frameType = frameType;
	}

	public List<PhotoReference> getPhotoReferences() {
		return photoReferences;
	}

	public void setPhotoReferences(List<PhotoReference> photoReferences) {
		this.photoReferences = photoReferences;
	}

	public List<VideoFrame> getVideoFrames() {
		return videoFrames;
	}

	public void setVideoFrames(List<VideoFrame> videoFrames) {
		this.videoFrames = videoFrames;
	}

	public Integer getPhotoType() {
		return photoType;
	}

	public void setPhotoType(Integer photoType) {
		this.photoType = photoType;
	}

	/**
	 * Returns the code exactly as set; Pfconf defines crop codes 0 for crop and 1 and 2 for the
	 * even-split modes, but nothing here checks the value.
	 */
	public Integer getCropType() {
		return cropType;
	}

	public void setCropType(Integer cropType) {
		this.cropType = cropType;
	}

	
	
}
