/*
 * Collects what the user entered for one scenario: vertex data, text content and styling, header
 * strings, photos, GIF info, crop and other settings, backgrounds, a placement rectangle with an
 * angle, playback speed and volume. Scenario owns one instance and, when cloned, replaces it with
 * a deep copy. getCut and getPfInfo create and store an empty object on first access, and
 * getPlaySpeed corrects a bad speed in the field itself. Volume is kept in inverted form as
 * closeVoice.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.bean.Font;
import cn.galvivo.bean.Photo;
import cn.galvivo.server.bean.film.parent.GifInfo;
import cn.galvivo.util.SerObjects;

import java.io.Serializable;
import java.util.List;

public class UserInput implements Serializable {
	
	private static final long serialVersionUID = -4658059514850212152L;
	
	private float[] vertex;
	private List<String> textContents;
	private List<UserText> userTexts;
	private String textColor;
	private Font textFont;
	private Integer textSize;
	private SelfBackground textBackground;
	
	private GifInfo gifInfo;
	private String headTitle;
	private String headSubTitle;
	private String headStar;
	private String headAuthor;
	private String bubbleTextContent;
	private String scenarioTextContent;
	
	/**
	 * Public and read or written directly, with no accessors.
	 */
	public SerObjects.SerRect serRect;
	public int degree;
	
	private List<Photo> photos;
	
	private Cut cut;
	private PfInfo pfInfo;
	private SelfBackground selfBackground;
	
	public UserNewVideoText userNewVideoText;
	
	private float playSpeed = 1f;//播放速度
	
	private float closeVoice = 0f;//音量等于1减去此值
	
	/**
	 * Volume is derived from closeVoice: the default closeVoice of 0 gives volume 1.
	 * setAudioVolume(0.8f) stores about 0.2, and reading it back gives about 0.8 after float
	 * rounding. Inside setAudioVolume the parameter degree hides the field degree, so the field is
	 * left unchanged.
	 */
	public float getAudioVolume(){return 1-closeVoice;}
	public void setAudioVolume(float degree){
		setCloseVoice(1-degree);
	}
	
	//非正的播放速度按1处理
	public float getPlaySpeed() {
		// Writes 1 back into the field, so a stored 0 or a negative speed is replaced permanently,
		// not only in the value returned.
		if (playSpeed <= 0) {
			playSpeed = 1;
		}
		return playSpeed;
	}

	public void setPlaySpeed(float playSpeed) {
		this.playSpeed = playSpeed;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public float[] getVertex() {
		return vertex;
	}

	public void setVertex(float[] vertex) {
		this.vertex = vertex;
	}

	public Font getTextFont() {
		return textFont;
	}

	public void setTextFont(Font textFont) {
		this.textFont = textFont;
	}

	public Integer getTextSize() {
		return textSize;
	}

	public void setTextSize(Integer textSize) {
		this.textSize = textSize;
	}

	public List<UserText> getUserTexts() {
		return userTexts;
	}

	public void setUserTexts(List<UserText> userTexts) {
		this.userTexts = userTexts;
	}

	/**
	 * Backed by textShowTimes, which is declared below its accessors.
	 */
	public List<Float> getTextShowTimes() {
		return textShowTimes;
	}

	public void setTextShowTimes(List<Float> textShowTimes) {
		this.textShowTimes = textShowTimes;
	}

	private List<Float> textShowTimes;//每个文字显示的时间

	public SelfBackground getTextBackground() {
		return textBackground;
	}

	public void setTextBackground(SelfBackground selfTextBackground) {
		this.textBackground = selfTextBackground;
	}

	public SelfBackground getSelfBackground() {
		return selfBackground;
	}

	public void setSelfBackground(SelfBackground selfBackground) {
		this.selfBackground = selfBackground;
	}

	public String getScenarioTextContent() {
		return scenarioTextContent;
	}

	public void setScenarioTextContent(String scenarioTextContent) {
		this.scenarioTextContent = scenarioTextContent;
	}

	public List<String> getTextContents() {
		return textContents;
	}

	public void setTextContents(List<String> textContents) {
		this.textContents = textContents;
	}

	public String getHeadTitle() {
		return headTitle;
	}

	public void setHeadTitle(String headTitle) {
		this.headTitle = headTitle;
	}

	/**
	 * Returns a stored Cut that is created on first access, so settings made through the returned
	 * object stick.
	 */
	public Cut getCut() {
		if (cut == null) {
			cut = new Cut();
		}
		return cut;
	}

	public void setCut(Cut cut) {
		this.cut = cut;
	}
	
	public String getHeadAuthor() {
		return headAuthor;
	}

	public void setHeadAuthor(String headAuthor) {
		this.headAuthor = headAuthor;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	public String getBubbleTextContent() {
		return bubbleTextContent;
	}

	public void setBubbleTextContent(String bubbleTextContent) {
		this.bubbleTextContent = bubbleTextContent;
	}

	public float getCloseVoice() {
		return closeVoice;
	}

	public void setCloseVoice(float closeVoice) {
		this.closeVoice = closeVoice;
	}

	public GifInfo getGifInfo() {
		return gifInfo;
	}

	public void setGifInfo(GifInfo gifInfo) {
		this.gifInfo = gifInfo;
	}

	public String getHeadSubTitle() {
		return headSubTitle;
	}

	public void setHeadSubTitle(String headSubTitle) {
		this.headSubTitle = headSubTitle;
	}

	/**
	 * Creates and stores a PfInfo on first access, in the same way as getCut.
	 */
	public PfInfo getPfInfo() {
		if (pfInfo == null) {
			pfInfo = new PfInfo();
		}
		return pfInfo;
	}

	public void setPfInfo(PfInfo pfInfo) {
		this.pfInfo = pfInfo;
	}

	public String getHeadStar() {
		return headStar;
	}

	public void setHeadStar(String headStar) {
		this.headStar = headStar;
	}
}
