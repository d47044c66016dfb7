/*
 * Quadrilateral given by four corner points, stored raw and read back through getters that
 * multiply each coordinate by hd_scale, 2 by default. adjust() pushes every corner outward by
 * dScale, 1%, of the matching edge length. It works on the raw stored values and writes them back
 * through the setters, so the scaling is applied once, on read.
 */
package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * 非结构化坐标
 */
public class Position implements Serializable{
	
	private static final long serialVersionUID = -1635618055159927393L;
	/**
	 * 缩放系数
	 */
	private Float hd_scale = 2f;
	
	/**
	 * Package-private fraction used by adjust(); 0.01 moves each corner outward by 1% of the edge
	 * it is measured along.
	 */
	float dScale = 0.01f;

	private Float topLeftX;
	
	private Float topLeftY;
	
	private Float topRightX;
	
	private Float topRightY;
	
	private Float bottomLeftX;
	
	private Float bottomLeftY;
	
	private Float bottomRightX;
	
	private Float bottomRightY;
	
	public Position() {
		super();
	}
	
	/**
	 * Each coordinate is stored as given, like the setters; the getters apply hd_scale, so an
	 * input of 10 reads back as 20.
	 */
	public Position(Float topLeftX, Float topLeftY, Float topRightX,
			Float topRightY, Float bottomLeftX, Float bottomLeftY,
			Float bottomRightX, Float bottomRightY) {
		super();
		this.topLeftX = topLeftX;
		this.topLeftY = topLeftY;
		this.topRightX = topRightX;
		this.topRightY = topRightY;
		this.bottomLeftX = bottomLeftX;
		this.bottomLeftY = bottomLeftY;
		this.bottomRightX = bottomRightX;
		this.bottomRightY = bottomRightY;
	}

	/**
	 * Scales on read: a stored 10 returns 20 with the default hd_scale of 2; a null coordinate
	 * throws NullPointerException when unboxed.
	 */
	public Float getTopLeftX() {
		return topLeftX*hd_scale;
	}

	public void setTopLeftX(Float topLeftX) {
		this.topLeftX = topLeftX;
	}

	public Float getTopLeftY() {
		return topLeftY*hd_scale;
	}

	public void setTopLeftY(Float topLeftY) {
		this.topLeftY = topLeftY;
	}

	public Float getTopRightX() {
		return topRightX*hd_scale;
	}

	public void setTopRightX(Float topRightX) {
		this.topRightX = topRightX;
	}

	public Float getTopRightY() {
		return topRightY*hd_scale;
	}

	public void setTopRightY(Float topRightY) {
		this.topRightY = topRightY;
	}

	public Float getBottomLeftX() {
		return bottomLeftX*hd_scale;
	}

	public void setBottomLeftX(Float bottomLeftX) {
		this.bottomLeftX = bottomLeftX;
	}

	public Float getBottomLeftY() {
		return bottomLeftY*hd_scale;
	}

	public void setBottomLeftY(Float bottomLeftY) {
		this.bottomLeftY = bottomLeftY;
	}

	public Float getBottomRightX() {
		return bottomRightX*hd_scale;
	}

	public void setBottomRightX(Float bottomRightX) {
		this.bottomRightX = bottomRightX;
	}

	public Float getBottomRightY() {
		return bottomRightY*hd_scale;
	}

	public void setBottomRightY(Float bottomRightY) {
		this.bottomRightY = bottomRightY;
	}

	/**
	 * Does nothing unless all eight coordinates are set. With dScale 0.01, top-left x 100 and
	 * top-right x 300 give a width of 200, so top-left x becomes 98 and top-right x 302. The y
	 * values move the same way against the left or right edge height, and each call widens the
	 * shape again.
	 */
	public void adjust(){
		if(topLeftX!=null && topLeftY !=null  && topRightX!=null  && topRightY!=null && bottomLeftX!=null && bottomLeftY!=null && bottomRightX !=null  && bottomRightY!=null){
			// Every new value is computed from the old raw values before any setter runs, so no
			// corner is shifted using one that has already moved.
			float nTopLeftX = topLeftX - dScale*(topRightX-topLeftX);
			float nTopLeftY = topLeftY - dScale*(bottomLeftY-topLeftY);
			float nTopRightX = topRightX + dScale*(topRightX-topLeftX);
			float nTopRightY = topRightY - dScale*(bottomRightY-topRightY);
			float nBottomLeftX = bottomLeftX - dScale*(bottomRightX-bottomLeftX);
			float nBottomLeftY = bottomLeftY + dScale*(bottomLeftY-topLeftY);
			float nBottomRightX = bottomRightX+dScale*(bottomRightX-bottomLeftX);
			float nBottomRightY = bottomRightY+dScale*(bottomRightY-topRightY);
			//重新赋值
			setTopLeftX(nTopLeftX);
			setTopLeftY(nTopLeftY);
			setTopRightX(nTopRightX);
			setTopRightY(nTopRightY);
			setBottomLeftX(nBottomLeftX);
			setBottomLeftY(nBottomLeftY);
			setBottomRightX(nBottomRightX);
			setBottomRightY(nBottomRightY);
		}
		
	}
}
