/*
 * Holds the four corner points of a quadrilateral. adjust() enlarges that quad outward by a fixed
 * fraction of its edge lengths. Each corner moves away from its neighbours along both axes. The
 * setters replace points wholesale, and dScale sets the growth ratio.
 */
package cn.galvivo.bean.config;

import java.io.Serializable;

public class PositionConfig implements Serializable{

	private static final long serialVersionUID = -6493274438732727013L;
	private PointConfig topLeft;
	private PointConfig topRight;
	private PointConfig bottomLeft;
	private PointConfig bottomRight;
	/**
	 * Fraction of an edge's length added on each side. It is package-private, so code in the same
	 * package can change it before adjust runs.
	 */
	float dScale = 0.03f;
	
	public PositionConfig(){
		
	}
	
	public PointConfig getTopLeft() {
		return topLeft;
	}
	public void setTopLeft(PointConfig topLeft) {
		this.topLeft = topLeft;
	}
	public PointConfig getTopRight() {
		return topRight;
	}
	public void setTopRight(PointConfig topRight) {
		this.topRight = topRight;
	}
	public PointConfig getBottomLeft() {
		return bottomLeft;
	}
	public void setBottomLeft(PointConfig bottomLeft) {
		this.bottomLeft = bottomLeft;
	}
	public PointConfig getBottomRight() {
		return bottomRight;
	}
	public void setBottomRight(PointConfig bottomRight) {
		this.bottomRight = bottomRight;
	}

	public void adjust() {
		// Does nothing unless all four corners are set, so a partly filled config is left
		// unchanged.
		if(topLeft == null || topRight == null || bottomLeft == null || bottomRight == null){
            return;
        }
        // 按 dScale 将四个角点向外扩大
		float newTopLeftX =  topLeft.getX() - (topRight.getX() - topLeft.getX()) * dScale;
		// Worked example with topLeft (100,200), topRight (300,200) and bottomLeft (100,400): X is
		// 100 - 200*0.03 = 94, and this Y is 200 - 200*0.03 = 194.
		float newTopLeftY = topLeft.getY() - (bottomLeft.getY() - topLeft.getY()) * dScale;
		PointConfig newTopLeft = new PointConfig(newTopLeftX, newTopLeftY);
		
		float newTopRightX = topRight.getX() + (topRight.getX() - topLeft.getX()) * dScale;
		float newTopRightY = topRight.getY() - (bottomRight.getY() - topRight.getY()) * dScale;
		PointConfig newTopRight = new PointConfig(newTopRightX, newTopRightY);
		
		float newBottomLeftX = bottomLeft.getX() - (bottomRight.getX() - bottomLeft.getX()) * dScale;
		float newBottomLeftY = bottomLeft.getY() + (bottomLeft.getY() - topLeft.getY()) * dScale;
		PointConfig newBottomLeft = new PointConfig(newBottomLeftX, newBottomLeftY);
		
		float newBottomRightX = bottomRight.getX() + (bottomRight.getX() - bottomLeft.getX()) * dScale;
		float newBottomRightY = bottomRight.getY() + (bottomRight.getY() - topRight.getY()) * dScale;
		PointConfig newBottomRight = new PointConfig(newBottomRightX, newBottomRightY);
		
		// The corners are replaced only after all four are computed, because each new corner is
		// derived from the old ones; setting earlier would mix moved and unmoved points. Each call
		// enlarges again, so two calls grow the quad twice.
		setTopLeft(newTopLeft);
		setTopRight(newTopRight);
		setBottomLeft(newBottomLeft);
		setBottomRight(newBottomRight);
	}

}
