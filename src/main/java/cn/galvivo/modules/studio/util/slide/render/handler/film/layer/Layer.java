/*
 * Base for layers, holding an enabled flag that subclasses check on their next draw.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

public abstract class Layer {
    protected boolean enabled;
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
