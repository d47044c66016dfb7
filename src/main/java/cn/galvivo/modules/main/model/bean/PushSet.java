/*
 * Holds push setting changes as key and push pairs; message starts as an empty list so entries can
 * be added directly.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class PushSet implements BaseBean{
    public List<PushMessage> message = new ArrayList<>();


    public static class PushMessage implements BaseBean{
        public String key;
        public String push;

        public PushMessage(String key,String push){
            this.key = key;
            this.push = push;
        }
    }
}
