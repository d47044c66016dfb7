/*
 * Serializable info holding one Boolean, move; getMove turns a missing value into false and stores
 * it, so it never returns null.
 */
package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * 影片信息
 */
public class PfInfo implements Serializable{

	private static final long serialVersionUID = -2300447861451477343L;
	/**
	 * 匹配照片转场动画与视频时，照片是否移动 默认没有移动
	 */
	private Boolean move;

	public Boolean getMove() {
		if(move==null){
			move = false;
		}
		return move;
	}

	public void setMove(Boolean move) {
		this.move = move;
	}
	
}
