/*
 * Serializable settings for one text area: id, font size, alignment, width and height, floor, mask
 * and font resources, a font name, a color, and one or several Position regions. Every accessor
 * reads or writes its field directly with no checks. Only floorEncode and maskEncode start with a
 * value, "png", so they stay non-null unless a setter clears them. Because Position getters
 * multiply their stored coordinates, corners read through getDistrict or getDistricts come back
 * scaled.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.io.Serializable;
import java.util.List;

public class ConfText implements Serializable{

	private static final long serialVersionUID = 575937324996261060L;

	/**
	 * A primitive int, so it reads 0 until set, while the Integer sizes below read null.
	 */
	private int id;
	
	private Integer fontSize;

	private Integer align;
	
	private Integer width;
	
	private Integer height;

	private ResourceFile writingFloor;
	
	private ResourceFile writingMask;
	
	private ResourceFile font;
	
	private String fontName;
	
	private ConfColor color;
	/**
	 * 文字响应区域
	 */
	private Position district;
	
	/**
	 * Held alongside the single district; the two are set independently and nothing here keeps
	 * them in step.
	 */
	private List<Position> districts;
	
	/**
	 * Default format name for the floor resource; setFloorEncode may overwrite it with any string,
	 * including null.
	 */
	private String floorEncode = "png";
	
	private String maskEncode = "png";
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public Integer getAlign() {
		return align;
	}

	public void setAlign(Integer align) {
		this.align = align;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public ResourceFile getWritingFloor() {
		return writingFloor;
	}

	public void setWritingFloor(ResourceFile writingFloor) {
		this.writingFloor = writingFloor;
	}

	public ResourceFile getWritingMask() {
		return writingMask;
	}

	public void setWritingMask(ResourceFile writingMask) {
		this.writingMask = writingMask;
	}

	public ResourceFile getFont() {
		return font;
	}

	public void setFont(ResourceFile font) {
		this.font = font;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public ConfColor getColor() {
		return color;
	}

	public void setColor(ConfColor color) {
		this.color = color;
	}

	public Position getDistrict() {
		return district;
	}

	public void setDistrict(Position district) {
		this.district = district;
	}

	public List<Position> getDistricts() {
		return districts;
	}

	public void setDistricts(List<Position> districts) {
		this.districts = districts;
	}

	public String getFloorEncode() {
		return floorEncode;
	}

	public void setFloorEncode(String floorEncode) {
		this.floorEncode = floorEncode;
	}

	public String getMaskEncode() {
		return maskEncode;
	}

	public void setMaskEncode(String maskEncode) {
		this.maskEncode = maskEncode;
	}

	
	
}
