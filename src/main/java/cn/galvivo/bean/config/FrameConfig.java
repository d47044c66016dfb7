/*
 * Serializable holder for a frame's settings: a list of position quads, a default image string and
 * a type string. Each is exposed by plain getters and setters that store the given reference with
 * no checks.
 */
package cn.galvivo.bean.config;

import java.io.Serializable;
import java.util.List;

public class FrameConfig implements Serializable{

	private static final long serialVersionUID = 8103707856866892268L;
	
	private List<PositionConfig> positions;
	private String defaultImg;
	private String type;
	
	public List<PositionConfig> getPositions() {
		return positions;
	}

	public void setPositions(List<PositionConfig> positions) {
		this.positions = positions;
	}

	public String getDefaultImg() {
		return defaultImg;
	}

	public void setDefaultImg(String defaultImg) {
		this.defaultImg = defaultImg;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
