package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * What every album template has: id, name and icon, whether it is for VIP users only, and the
 * state of its local resources (checked, complete, in use).
 */
public class TemplateBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String iconPath;
    private boolean vipTemplate;
    private boolean valid;
    private boolean validated;
    private boolean anyed;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean isVipTemplate() {
        return vipTemplate;
    }

    /**
     * Its resources are all on the device.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Its resources have been checked.
     */
    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * It may be picked at random.
     */
    public void setAnyed(boolean anyed) {
        this.anyed = anyed;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateBase && id != null && id.equals(((TemplateBase) o).id);
    }
}
