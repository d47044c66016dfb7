/*
 * Request body carrying a single id string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveBeatAnimalRequest implements BaseBean {

    public String id;
}
