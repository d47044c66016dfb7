/*
 * Wraps a list of audio categories so the list can be serialized as one object.
 */
package cn.galvivo.server.bean.film;

import java.io.Serializable;
import java.util.List;

public class SerializeData implements Serializable{

	private static final long serialVersionUID = 5124548107679669694L;
	private List<AudioCat> audios;

	public List<AudioCat> getAudios() {
		return audios;
	}
	public void setAudios(List<AudioCat> audios) {
		this.audios = audios;
	}
}
