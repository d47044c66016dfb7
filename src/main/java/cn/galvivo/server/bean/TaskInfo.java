/*
 * Plain holder for a task's id, test case count and state, all filled once by the constructor.
 */
package cn.galvivo.server.bean;

public class TaskInfo {
	/**
	 * 任务id
	 */
	public String id;
	/**
	 * 测试用例个数
	 */
	public int size; 
	/**
	 * 测试状态
	 */
	public String state;

	public TaskInfo(String id, Integer size,String state) {
		this.id = id;
		this.size = size;
		this.state = state;
	}
}
