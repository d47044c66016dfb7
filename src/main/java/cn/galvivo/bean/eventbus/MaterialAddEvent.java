package cn.galvivo.bean.eventbus;

import cn.galvivo.server.bean.film.parent.Conf;

/**
 * A downloaded material was added; conf is its configuration.
 */
public class MaterialAddEvent extends EventBusMessage {
    public Conf conf;

    public MaterialAddEvent(String msg, Conf conf) {
        super(msg);
        this.conf = conf;
    }
}
