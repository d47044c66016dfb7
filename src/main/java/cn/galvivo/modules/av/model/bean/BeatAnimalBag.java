/*
 * Plain data holder with type, code and description strings for a beat-animal event.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class BeatAnimalBag implements BaseBean {

    public String type;
    public String code;
    public String desc;
}
