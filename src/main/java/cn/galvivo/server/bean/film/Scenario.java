/*
 * Holds one scenario of a film: its order index, type, name, conf, filters, transition, text,
 * photos and the user's edits in a UserInput. The getters for userInput, photos and completeImport
 * create a default and store it when the field is null, so callers can read those values or add to
 * them without a null check. clone copies the object field by field and then gives the copy its
 * own UserInput. The copy and the original still share conf, transition, the photos list and the
 * other references.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.SerializeUtil;
import cn.galvivo.server.bean.film.parent.Conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Scenario implements Serializable,Cloneable{

	private static final long serialVersionUID = -5698260691662748441L;
	
	private Integer index;
	private Integer type;
	private String name;
	private UserInput userInput;
	private Conf conf;
	private Normal filter;
	/**
	 * Stays -1 until setDuration is called.
	 */
	private float duration = -1;
	private Boolean hasVoice;
	private String id;
	private List<StudioPhoto> photos;

	private Transition transition;//用来实现场景切换的转场
	
	private GpuFilter gpuFilter;
	
	private ConfText scenarioText;//场景的文字
	
	//确定哪些场景已经被导入过
	private Boolean completeImport;
	
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Creates and keeps an empty UserInput on first access, so edits made through the returned
	 * object persist in this scenario.
	 */
	public UserInput getUserInput() {
		if (userInput == null) {
			userInput = new UserInput();
		}
		return userInput;
	}

	public void setUserInput(UserInput userInput) {
		this.userInput = userInput;
	}

	public Conf getConf() {
		return conf;
	}

	public void setConf(Conf conf) {
		this.conf = conf;
	}

	public Normal getFilter() {
		return filter;
	}

	public void setFilter(Normal filter) {
		this.filter = filter;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public Boolean getHasVoice() {
		return hasVoice;
	}

	public void setHasVoice(Boolean hasVoice) {
		this.hasVoice = hasVoice;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the same stored list on every call, so adding to it changes this scenario's photos.
	 */
	public List<StudioPhoto> getPhotos() {
		if (photos == null) {
			photos = new ArrayList<StudioPhoto>();
		}
		return photos;
	}

	public void setPhotos(List<StudioPhoto> photos) {
		this.photos = photos;
	}

	public Transition getTransition() {
		return this.transition;
	}

	public void setTransition(Transition transition) {
		this.transition = transition;
	}
	
	public GpuFilter getGpuFilter() {
		return this.gpuFilter;
	}
	
	public void setGpuFilter(GpuFilter gpuFilter) {
		this.gpuFilter = gpuFilter;
	}
	
	public ConfText getScenarioText(){
		return this.scenarioText;
	}
	
	public void setScenarioText(ConfText scenarioText){
		this.scenarioText = scenarioText;
	}

	/**
	 * Treats an unset flag as false and stores it.
	 */
	public Boolean getCompleteImport() {
		if (completeImport == null) {
			completeImport = false;
		}
		return completeImport;
	}

	public void setCompleteImport(Boolean completeImport) {
		this.completeImport = completeImport;
	}

	@Override
	public Scenario clone() {
		Scenario sc = null;
		try {
			sc = (Scenario) super.clone();
			//解决对象内部属性浅拷贝的问题
			sc.setUserInput((UserInput) SerializeUtil.deepCopy(this.getUserInput()));
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return sc;
	}
}
