package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a quiz answer.
 */
public class QuizAnswer implements BaseBean {
    public String answer;
}
