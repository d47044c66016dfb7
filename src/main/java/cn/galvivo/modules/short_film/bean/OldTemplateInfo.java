/*
 * Lists scenarios that point to their template and transition by path strings rather than by
 * template beans.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class OldTemplateInfo implements BaseBean {
    public List<OldScenarios> scenarios;

    public static class OldScenarios implements BaseBean {
        public String type;
        public String path;
        public String transition_path;
    }
}
