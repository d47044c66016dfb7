package cn.galvivo.server.bean.film.parent;

import java.io.Serializable;

/**
 * A configuration that others refer to by version (a drama); the subclass keeps the version.
 */
public abstract class CommonRefer extends Conf implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract Integer getVersion();

    @Override
    public abstract void setVersion(Integer version);
}
