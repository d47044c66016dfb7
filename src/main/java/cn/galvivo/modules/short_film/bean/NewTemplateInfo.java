/*
 * Lists scenarios that each reference full template beans for the scene and its transition.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class NewTemplateInfo implements BaseBean {
    public List<NewScenarios> scenarios;

    /**
     * A non-static inner class, so each instance needs an enclosing NewTemplateInfo.
     */
    public class NewScenarios implements BaseBean {
        public String type;
        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean template;
        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean transition_template;
    }
}
