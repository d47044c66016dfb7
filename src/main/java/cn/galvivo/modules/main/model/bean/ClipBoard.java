/*
 * Holds a private list of entries, each pairing an id string with a platform string.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class ClipBoard implements BaseBean {

    private List<ClipBoardItem> users;

    private class ClipBoardItem implements BaseBean {
        private String id;
        private String platform;
    }

}
