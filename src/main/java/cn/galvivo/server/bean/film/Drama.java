/*
 * Drama description built on CommonRefer: a list of Scenario items, a main ResourceAudio plus a
 * list of further audios, studio and post ids, a version, and flags for download, video type,
 * subtitles and MV mode. The two list getters create and keep an empty list on first use, and
 * getHasZhemu and getMvMode turn a null into false and store it. Callers can therefore iterate the
 * lists or test those two flags without null checks, even after a setter passed null.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.CommonRefer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Drama extends CommonRefer implements Serializable{

	private static final long serialVersionUID = 547133059268377494L;
	
	private List<Scenario> scenarios;
	/**
	 * 缪斯音频
	 */
	private ResourceAudio audio;
	
	private List<ResourceAudio> audios;
	/**
	 * 缪斯工作室id
	 */
	private String studioId;
	/**
	 * 缪斯帖子id
	 */
	private String postId;
	
	private Integer version;
	/**
	 * 是否下载模板 测试用
	 */
	private Boolean download = false;
	/**
	 * 视频形式 (video | audio | y| p ）
	 */
	private String videoType = "video";
	/**
	 * 是否有字幕
	 */
	private Boolean hasZhemu = false;
	
	private Boolean mvMode = false;
	
	/**
	 * Lazily creates and stores the list, so the returned list is this object's own and items
	 * added to it persist.
	 */
	public List<Scenario> getScenarios() {
		if(scenarios==null){
			scenarios = new ArrayList<Scenario>();
		}
		return scenarios;
	}

	public void setScenarios(List<Scenario> scenarios) {
		this.scenarios = scenarios;
	}

	public ResourceAudio getAudio() {
		return audio;
	}

	public void setAudio(ResourceAudio audio) {
		this.audio = audio;
	}

	public List<ResourceAudio> getAudios() {
		if(audios==null){
			audios = new ArrayList<ResourceAudio>();
		}
		return audios;
	}

	public void setAudios(List<ResourceAudio> audios) {
		this.audios = audios;
	}

	/**
	 * Unlike getHasZhemu and getMvMode, this returns null if setDownload(null) was called.
	 */
	public Boolean getDownload() {
		return download;
	}

	public void setDownload(Boolean download) {
		this.download = download;
	}

	/**
	 * Overrides the CommonRefer version accessors, keeping the value in this class's own field.
	 */
	@Override
	public Integer getVersion() {
		return version;
	}

	@Override
	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getStudioId() {
		return studioId;
	}

	public void setStudioId(String studioId) {
		this.studioId = studioId;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	/**
	 * A null from setHasZhemu(null) is replaced by false and stored, so this never returns null.
	 */
	public Boolean getHasZhemu() {
		if(hasZhemu==null){
			hasZhemu = false;
		}
		return hasZhemu;
	}

	public void setHasZhemu(Boolean hasZhemu) {
		this.hasZhemu = hasZhemu;
	}

	public Boolean getMvMode() {
		if(mvMode==null){
			mvMode=false;
		}
		return mvMode;
	}

	public void setMvMode(Boolean mvMode) {
		this.mvMode = mvMode;
	}
	
	
}
