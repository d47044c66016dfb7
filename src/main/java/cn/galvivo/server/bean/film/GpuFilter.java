/*
 * Conf subtype that adds a single gpuFilterID string and no accessors of its own.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;

import java.io.Serializable;

/**
 * 简单滤镜
 */
public class GpuFilter extends Conf implements Serializable{

	private static final long serialVersionUID = -8113368546008574128L;
	/**
	 *  滤镜id
	 */
	private String gpuFilterID;

}
