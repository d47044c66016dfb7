/*
 * Serializable holder for a back layer: a frame count, a video and a mask resource, and a list of
 * ToneImg entries, each read and replaced through plain getters and setters with no checks.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfBack implements Serializable{

	private static final long serialVersionUID = -1925533913196777391L;
	
	private Integer frameCount;
	
	private ResourceFile video;
	
	private ResourceFile mask;
	
	/**
	 * Starts as an empty list, so getImgs returns a usable list until setImgs replaces it,
	 * possibly with null.
	 */
	private List<ToneImg> imgs = new ArrayList<ToneImg>();
	
	public Integer getFrameCount() {
		return frameCount;
	}
	public void setFrameCount(Integer frameCount) {
		this.frameCount = frameCount;
	}
	public ResourceFile getVideo() {
		return video;
	}
	public void setVideo(ResourceFile video) {
		this.video = video;
	}
	public ResourceFile getMask() {
		return mask;
	}
	public void setMask(ResourceFile mask) {
		this.mask = mask;
	}
	public List<ToneImg> getImgs() {
		return imgs;
	}
	public void setImgs(List<ToneImg> imgs) {
		this.imgs = imgs;
	}
	
	
}
