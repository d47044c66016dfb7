package cn.galvivo.bean.help;

import cn.galvivo.bean.BaseBean;

/**
 * A help topic: its title and the page that answers it.
 */
public class Question implements BaseBean {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
