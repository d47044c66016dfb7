package cn.galvivo.server.bean.film;

import java.util.List;
import java.io.Serializable;

/**
 * A category of bundled music with its audios.
 */
public class AudioCat implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private List<ResourceAudio> audios;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ResourceAudio> getAudios() {
        return audios;
    }

    public void setAudios(List<ResourceAudio> audios) {
        this.audios = audios;
    }
}
