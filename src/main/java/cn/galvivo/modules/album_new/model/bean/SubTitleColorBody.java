/*
 * Subtitle color list as a table of entries, each with ids, a cloud code, two color strings, a
 * default flag, a selection flag and an untyped json_data map.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SubTitleColorBody implements BaseBean {

    public List<SubTitleColor> table;

    public static class SubTitleColor implements BaseBean,Serializable {

        private static final long serialVersionUID = -715409786555848386L;

        public boolean _default;
        public boolean isSelect;
        public String color_id;
        public String cloud_code;
        public Map<?, ?> json_data;
        public String color1;
        public String color2;
        }
}
