/*
 * Plain data holder wrapping a list of EffectBeanItem entries for recording effects.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.av.model.bean.EffectBeanItem;

import java.util.List;

public class RecordEffectBean  implements BaseBean {

    public List<EffectBeanItem> items;
}
