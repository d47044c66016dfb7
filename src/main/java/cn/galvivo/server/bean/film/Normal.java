/*
 * Shot configuration built on Conf: front and back layers, a SerRect, actor names, an import flag,
 * rotation, material id, start and end times, a VideoFrame and a vertex array. Some fields are
 * public and read directly, others go through getters and setters. Only imported is transient, and
 * isImported turns a null into false.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.util.SerObjects;

import java.io.Serializable;

/**
 *  普通分镜类
 * 普通分镜单视频
 */
public class Normal extends Conf implements Serializable{
	
	private static final long serialVersionUID = 8650605149405950314L;
	
	private ConfFront front;
	
	private ConfBack back;
	
	/**
	 * serRect 修饰面和缪斯video高宽相同，旋转为修饰面旋转角度
	 */
	public SerObjects.SerRect serRect;
	/**
	 * 缪斯角色名
	 */
	private String actorName;
	/**
	 * 缪斯角色英文名
	 */
	private String actorEnName;
	/**
	 * 是否导入
	 */
	private transient Boolean imported = false;
	/**
	 * 修饰面旋转角度
	 */
	public int rotate;
	/**
	 * 对应素材 id
	 */
	public int matrilIdInserver;
	
	/**
	 * Public with no accessors, like endTime; both floats start at 0.
	 */
	public float startTime;
	
	public float endTime;
	
	private VideoFrame videoFrame;
	/**
	 * 角色顶点数据
	 */
	private float[] vertex;	
	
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

	public String getActorName() {
		return actorName;
	}

	public void setActorName(String actorName) {
		this.actorName = actorName;
	}

	public String getActorEnName() {
		return actorEnName;
	}

	public void setActorEnName(String actorEnName) {
		this.actorEnName = actorEnName;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public float[] getVertex() {
		return vertex;
	}

	public void setVertex(float[] vertex) {
		this.vertex = vertex;
	}

	/**
	 * After Java deserialization a transient Boolean comes back null, not false, because field
	 * initializers do not run; this check stores false in that case.
	 */
	public boolean isImported() {
		if(imported==null){
			imported = false;
		}
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	public VideoFrame getVideoFrame() {
		return videoFrame;
	}

	public void setVideoFrame(VideoFrame videoFrame) {
		this.videoFrame = videoFrame;
	}
	
}
