package cn.galvivo.modules.av.model.bean;

/**
 * 飞翔
 */
public interface FlyBean {
}
