/*
 * Serializable holder for a front layer: an integer type plus a video and a mask resource, exposed
 * through plain getters and setters that do no checking.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.io.Serializable;

public class ConfFront implements Serializable{

	private static final long serialVersionUID = 7353688541603772316L;
	
	/**
	 * Kept as Integer, so it reads null until setType is called.
	 */
	private Integer type;

	private ResourceFile video;
	
	private ResourceFile mask;

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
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
	
	
}
