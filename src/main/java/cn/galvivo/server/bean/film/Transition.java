/*
 * Configures the change from one scenario to the next: how the two are combined, which one is
 * drawn on top, how many frames each side provides, the mask layers and the boundary frames. Only
 * type, scenarioOrder and the two frame counts survive Java serialization. back, front, lastFrame
 * and nextFrame are transient and come back null.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;

import java.io.Serializable;

/*
 * 转场
 */
public class Transition extends Conf implements Serializable
{

	private static final long serialVersionUID = -4844793510031221181L;

	private transient ConfBack back;// 转场蒙板背景
	private transient ConfFront front;// 转场蒙板前景
	private Integer type;// int，转场类型，0 原类型，1交错出现
	private Integer scenarioOrder;// int, 1，下一场景置上/0，下一场景置下
	private Integer lastFrameCount;// int， 上一场景还有多少帧
	private Integer nextFrameCount;// int，下一场景要准备多少帧
	private transient VideoFrame lastFrame;// 转场结束帧
	private transient VideoFrame nextFrame;// 转场开始帧
	
	/**
	 * Values for type. TransInTurn shares the value 1 with TransNextAbove, but the two belong to
	 * different fields.
	 */
	public static int TransOverlay = 0;//原转场类型，直接覆盖
	public static int TransInTurn = 1;//交错类型
	
	/**
	 * Values for scenarioOrder.
	 */
	public static int TransNextAbove = 1;//下一个场景在上面
	public static int TransNextDown = 0;//下一个场景在下面
	
	/**
	 * A new transition alternates the two scenarios, puts the next one on top and starts both
	 * frame counts at 0.
	 */
	public Transition(){
		this.type = TransInTurn;
		this.scenarioOrder = TransNextAbove;
		this.lastFrameCount = 0;
		this.nextFrameCount = 0;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getScenarioOrder() {
		return scenarioOrder;
	}

	public void setScenarioOrder(Integer scenarioOrder) {
		this.scenarioOrder = scenarioOrder;
	}

	public ConfFront getFront() {
		return front;
	}

	public void setFront(ConfFront front) {
		this.front = front;
	}

	public ConfBack getBack()
	{
		return back;
	}

	public void setBack(ConfBack back)
	{
		this.back = back;
	}

	public Integer getLastFrameCount()
	{
		return lastFrameCount;
	}

	public void setLastFrameCount(Integer lastFrameCount)
	{
		this.lastFrameCount = lastFrameCount;
	}

	public Integer getNextFrameCount()
	{
		return nextFrameCount;
	}

	public void setNextFrameCount(Integer nextFrameCount)
	{
		this.nextFrameCount = nextFrameCount;
	}

	public VideoFrame getLastFrame()
	{
		return lastFrame;
	}

	public void setLastFrame(VideoFrame lastFrame)
	{
		this.lastFrame = lastFrame;
	}

	public VideoFrame getNextFrame()
	{
		return nextFrame;
	}

	public void setNextFrame(VideoFrame nextFrame)
	{
		this.nextFrame = nextFrame;
	}

}
