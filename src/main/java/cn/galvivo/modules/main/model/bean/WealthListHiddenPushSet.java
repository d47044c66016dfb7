/*
 * Holds a list of key and push pairs; the list starts empty rather than null, so entries can be
 * appended at once.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class WealthListHiddenPushSet implements BaseBean {
    public List<PushMessage> message = new ArrayList();

    public static class PushMessage implements BaseBean {
        public String key;
        public int push;
    }
}
