/*
 * Photo configuration built on Conf: transient lists of PhotoFrame and PfPhoto, a frame type and
 * photo count bounds, with static codes for frame and crop types. The getters fill in defaults in
 * place: counts of zero or less become 8 and 1, and a missing or zero frame type is chosen from
 * getVersion().
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;

import java.io.Serializable;
import java.util.List;

/**
 * 拍立分 pfconf
 */
public class Pfconf extends Conf implements Serializable{

	private static final long serialVersionUID = -7291929275753325080L;
	/**
	 * 单张图片显示
	 */
	public static int FRAME_TYPE_SINGLE = 1;
	/**
	 * 多张图片同时显示
	 */
	public static int FRAME_TYPE_MULTIPLY= 2;
	/**
	 * 单张图片切换显示  阈值照片框范围
	 */
	public static int FRAME_TYPE_SINGLE_VAGUE= 3;
	/**
	 * 多张图片同时显示  阈值照片框范围
	 */
	public static int FRAME_TYPE_MULTIPLY_AS_SINGLE_VAGUE= 4;
	/**
	 * 根据修饰面均分照片
	 */
	public static int CROP_TYPE_VAGUE = 1;
	/**
	 * 根据修饰面均分照片 超出使用缩放函数
	 */
	public static int CROP_TYPE_VAGUE_COMP = 2;
	/**
	 * 裁剪
	 */
	public static int CROP_TYPE_CROP = 0;
	
	/**
	 * 拍立分帧信息
	 */
	private transient List<PhotoFrame> photoFrames;
	
	private transient List<PfPhoto> pfPhotos;
	
	private Integer frameType;
	
	/**
	 * Upper and lower photo counts default to 8 and 1; the getters restore these defaults whenever
	 * the stored value is zero or negative.
	 */
	private int pfPhotoMax = 8;
	
	private int pfPhotoMin = 1;
	
	public List<PhotoFrame> getPhotoFrames() {
		return photoFrames;
	}

	public void setPhotoFrames(List<PhotoFrame> photoFrames) {
		this.photoFrames = photoFrames;
	}

	public List<PfPhoto> getPfPhotos() {
		return pfPhotos;
	}

	public void setPfPhotos(List<PfPhoto> pfPhotos) {
		this.pfPhotos = pfPhotos;
	}

	public int getPfPhotoMax() {
		// Repairs a non-positive value in place, e.g. after setPfPhotoMax(0) the next call stores
		// and returns 8.
		if(pfPhotoMax<=0){
			pfPhotoMax = 8;
		}
		return pfPhotoMax;
	}

	public void setPfPhotoMax(int pfPhotoMax) {
		this.pfPhotoMax = pfPhotoMax;
	}

	public int getPfPhotoMin() {
		if(pfPhotoMin<=0){
			pfPhotoMin = 1;
		}
		return pfPhotoMin;
	}

	public void setPfPhotoMin(int pfPhotoMin) {
		this.pfPhotoMin = pfPhotoMin;
	}

	/**
	 * A null or 0 frame type becomes FRAME_TYPE_MULTIPLY (2) when getVersion() is 3 and
	 * FRAME_TYPE_SINGLE (1) otherwise; the choice is stored, so a later version change does not
	 * alter it.
	 */
	public Integer getFrameType() {
		if(frameType==null || frameType==0){
			if(getVersion()==3){
				frameType = FRAME_TYPE_MULTIPLY;
			}else{
				frameType = FRAME_TYPE_SINGLE;
			}
			
		}
		return frameType;
	}

	public void setFrameType(Integer frameType) {
		this.frameType = frameType;
	}
	
}
