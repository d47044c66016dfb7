/*
 * Cover configuration built on Conf, adding front and back layers, a writing mask, a ceilType
 * string, a list of Writting entries, a mask encode and a Shadow. Every added field is transient,
 * so Java serialization of a Cover carries only what Conf itself holds, and these fields come back
 * null after deserialization.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.io.Serializable;
import java.util.List;

/**
 * 电影开头封面 module
 */
public class Cover extends Conf implements Serializable{
	
	private static final long serialVersionUID = -3522211489499433583L;

	/**
	 * Transient like every field below, so code that restores a Cover through Java serialization
	 * must set these again before reading them.
	 */
	private transient ConfFront front;
	
	private transient ConfBack back;
	
	private transient ResourceFile writingMask; 
	
	private transient String ceilType;
	
	private transient List<Writting> writtings;
	
	/**
	 * Unlike ConfText, no default encode is given here, so this reads null until setMaskEncode is
	 * called.
	 */
	private transient String  maskEncode;
	
	private transient Shadow shadow;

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

	public ResourceFile getWritingMask() {
		return writingMask;
	}

	public void setWritingMask(ResourceFile writingMask) {
		this.writingMask = writingMask;
	}

	public String getCeilType() {
		return ceilType;
	}

	public void setCeilType(String ceilType) {
		this.ceilType = ceilType;
	}

	public List<Writting> getWrittings() {
		return writtings;
	}

	public void setWrittings(List<Writting> writtings) {
		this.writtings = writtings;
	}

	public String getMaskEncode() {
		return maskEncode;
	}

	public void setMaskEncode(String maskEncode) {
		this.maskEncode = maskEncode;
	}

	public Shadow getShadow() {
		return shadow;
	}

	public void setShadow(Shadow shadow) {
		this.shadow = shadow;
	}
	
	
}
