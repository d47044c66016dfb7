/*
 * Event carrying a ResourceAudio along with its tag. The field starts null with the tag-only
 * constructor and stays mutable through setResourceAudio, so it can be filled in or replaced after
 * construction.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.server.bean.film.ResourceAudio;

public class ResourceAudioEvent extends EventBusMessage {

    private ResourceAudio resourceAudio;

    public ResourceAudioEvent(String tag) {
        super(tag);
    }

    public ResourceAudioEvent(String tag, ResourceAudio resourceAudio) {
        super(tag);
        this.resourceAudio = resourceAudio;
    }

    public ResourceAudio getResourceAudio() {
        return resourceAudio;
    }

    public void setResourceAudio(ResourceAudio resourceAudio) {
        this.resourceAudio = resourceAudio;
    }
}
