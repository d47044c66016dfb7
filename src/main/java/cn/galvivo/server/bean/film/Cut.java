/*
 * Serializable record of a cut: a start time, a duration and a vertical zhemuPy offset, all
 * floats.
 */
package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * 剪辑系统相关转换功能bean
 */
public class Cut implements Serializable{
	
	private static final long serialVersionUID = -3081916335825032934L;
	/**
	 * 视频截取开始时间
	 */
	private float startTime;
	/**
	 * 时间截取长度
	 */
	private float duringTime;
	/**
	 * 字幕平移位置 纵向填充百分比 正负之间
	 */
	private float zhemuPy;
	
	/**
	 * Zeroes all three explicitly, matching the float default, so a new Cut starts at 0 with zero
	 * length and no shift.
	 */
	public Cut(){
		startTime = 0;
		duringTime = 0;
		zhemuPy = 0;
	}

	public float getStartTime() {
		return startTime;
	}

	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}

	public float getDuringTime() {
		return duringTime;
	}

	public void setDuringTime(float duringTime) {
		this.duringTime = duringTime;
	}

	public float getZhemuPy() {
		return zhemuPy;
	}

	public void setZhemuPy(float zhemuPy) {
		this.zhemuPy = zhemuPy;
	}

	
}
